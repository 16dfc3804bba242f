/*
 * Keeps one shared holder for three lists of InfoRow entries: news, disruptions and maintenance.
 * getInstance creates the instance on its first call and returns that same instance afterwards.
 * Each list stays null until its setter runs, and setters replace the stored reference without
 * copying it.
 */
package com.drarimex.contact.models;

import java.util.List;

public class TabSingleton {
	private static TabSingleton tabSingleton;
	private List<InfoRow> newsList;
	private List<InfoRow> disruptionsList;
	private List<InfoRow> maintenanceList;
	
	public static TabSingleton getInstance() {
		if (tabSingleton == null) {
			tabSingleton = new TabSingleton();
		}
		return tabSingleton;
	}

	public List<InfoRow> getDisruptionsList() {
		return disruptionsList;
	}

	public List<InfoRow> getMaintenanceList() {
		return maintenanceList;
	}

	public List<InfoRow> getNewsList() {
		return newsList;
	}

	public void setDisruptionsList(List<InfoRow> disruptionsList) {
		this.disruptionsList = disruptionsList;
	}

	public void setMaintenanceList(List<InfoRow> maintenanceList) {
		this.maintenanceList = maintenanceList;
	}

	public void setNewsList(List<InfoRow> newsList) {
		this.newsList = newsList;
	}
	 
}

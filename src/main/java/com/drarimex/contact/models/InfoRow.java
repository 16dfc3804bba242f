/*
 * Mutable feed item with date, description, id, title and URL strings and a feedNew flag. Each
 * value has a getter and a setter.
 */
package com.drarimex.contact.models;

public class InfoRow {
    private String date;
    private String description;
    /**
     * False until setFeedNew sets it, or until it is filled by reflection.
     */
    private boolean feedNew;
    private String id;
    private String title;
    private String url;

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFeedNew() {
        return feedNew;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFeedNew(boolean feedNew) {
        this.feedNew = feedNew;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Describes one home menu tab with display strings, a boxed selection flag and a notification
 * count. It also carries one class-wide last menu id that all instances share, so setting it from
 * any caller changes the value every caller reads.
 */
package com.drarimex.contact.models;

public class HomeTab {
    /**
     * This field is static, so it belongs to no single tab. It reads 0 until setLastMenuId is
     * called.
     */
    private static int lastMenuId;
    private String fontawesomeicon;
    private String label;
    /**
     * isSelected is a boxed Boolean that stays null until set. Unboxing getSelected() in a
     * condition therefore throws NullPointerException for a tab that was never marked.
     */
    private Boolean isSelected;
    private String link;
    private String name;
    /**
     * numNotif starts at 0, and nothing here keeps it from going negative.
     */
    private int numNotif = 0;
    private String screenTitle;
    private String type;

    public static int getLastMenuId() {
        return lastMenuId;
    }

    public static void setLastMenuId(int lastMenuId) {
        HomeTab.lastMenuId = lastMenuId;
    }

    public String getFontawesomeicon() {
        return fontawesomeicon;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public int getNumNotif() {
        return numNotif;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public String getType() {
        return type;
    }

    public void setFontawesomeicon(String fontawesomeicon) {
        this.fontawesomeicon = fontawesomeicon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumNotif(int numNotif) {
        this.numNotif = numNotif;
    }

    public void setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public void setType(String type) {
        this.type = type;
    }
}

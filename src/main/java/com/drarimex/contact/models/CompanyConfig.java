/*
 * Mutable bean of twenty-two string settings. By name they group into button, history, home, icon,
 * status and top bar appearance values, plus a last-update stamp and a company selector. Every
 * value is a plain String with no parsing or validation, so any color or URL format is stored
 * exactly as supplied, and an unset value reads as null. Each field has one getter and one setter
 * that pass the reference straight through.
 */
package com.drarimex.contact.models;

public class CompanyConfig {
    /**
     * The four button values form background-and-text pairs: the plain pair comes first and the
     * Unselected pair after it. Nothing links the pairs, so each value must be set on its own.
     */
    private String buttonBackgroundColor;
    private String buttonTextColor;
    private String buttonUnselectedBackgroundColor;
    private String buttonUnselectedTextColor;
    /**
     * The history group has six independent values. The icon background field is spelled
     * historyIconbgColor, and its getter and setter follow that spelling exactly.
     */
    private String historyActionButtonBackgroundColor;
    private String historyActionButtonColor;
    private String historyContentBackgroundColor;
    private String historyContentTextColor;
    private String historyIconColor;
    private String historyIconbgColor;
    /**
     * homeBackgroundImageUrl is a plain string, not a URL object, so nothing checks that it is
     * well formed.
     */
    private String homeBackgroundImageUrl;
    private String homeButtonBackgroundColor;
    private String homeButtonTextColor;
    private String iconBackgroundColor;
    private String iconTextColor;
    /**
     * lastUpdate is a String rather than a date type. Nothing here parses or orders it, so any
     * comparison depends on the format the caller supplies.
     */
    private String lastUpdate;
    /**
     * select_Company keeps its underscore, and the accessors getSelect_Company and
     * setSelect_Company match it exactly.
     */
    private String select_Company;
    /**
     * The two status values are stored independently, and nothing in this class chooses between
     * them.
     */
    private String statusNOKColor;
    private String statusOKColor;
    /**
     * The top bar names mix their casing: background and logo use topBar, while text uses topbar.
     * Each accessor follows its field's spelling as written.
     */
    private String topBarBackgroundColor;
    private String topBarLogoUrl;
    private String topbarTextColor;

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public String getButtonUnselectedBackgroundColor() {
        return buttonUnselectedBackgroundColor;
    }

    public String getButtonUnselectedTextColor() {
        return buttonUnselectedTextColor;
    }

    public String getHistoryActionButtonBackgroundColor() {
        return historyActionButtonBackgroundColor;
    }

    public String getHistoryActionButtonColor() {
        return historyActionButtonColor;
    }

    public String getHistoryContentBackgroundColor() {
        return historyContentBackgroundColor;
    }

    public String getHistoryContentTextColor() {
        return historyContentTextColor;
    }

    public String getHistoryIconColor() {
        return historyIconColor;
    }

    public String getHistoryIconbgColor() {
        return historyIconbgColor;
    }

    public String getHomeBackgroundImageUrl() {
        return homeBackgroundImageUrl;
    }

    public String getHomeButtonBackgroundColor() {
        return homeButtonBackgroundColor;
    }

    public String getHomeButtonTextColor() {
        return homeButtonTextColor;
    }

    public String getIconBackgroundColor() {
        return iconBackgroundColor;
    }

    public String getIconTextColor() {
        return iconTextColor;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getSelect_Company() {
        return select_Company;
    }

    public String getStatusNOKColor() {
        return statusNOKColor;
    }

    public String getStatusOKColor() {
        return statusOKColor;
    }

    public String getTopBarBackgroundColor() {
        return topBarBackgroundColor;
    }

    public String getTopBarLogoUrl() {
        return topBarLogoUrl;
    }

    public String getTopbarTextColor() {
        return topbarTextColor;
    }

    /**
     * Each setter accepts null and overwrites its value without checks, so updating one value
     * leaves all the others unchanged.
     */
    public void setButtonBackgroundColor(String buttonBackgroundColor) {
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public void setButtonUnselectedBackgroundColor(String buttonUnselectedBackgroundColor) {
        this.buttonUnselectedBackgroundColor = buttonUnselectedBackgroundColor;
    }

    public void setButtonUnselectedTextColor(String buttonUnselectedTextColor) {
        this.buttonUnselectedTextColor = buttonUnselectedTextColor;
    }

    public void setHistoryActionButtonBackgroundColor(String historyActionButtonBackgroundColor) {
        this.historyActionButtonBackgroundColor = historyActionButtonBackgroundColor;
    }

    public void setHistoryActionButtonColor(String historyActionButtonColor) {
        this.historyActionButtonColor = historyActionButtonColor;
    }

    public void setHistoryContentBackgroundColor(String historyContentBackgroundColor) {
        this.historyContentBackgroundColor = historyContentBackgroundColor;
    }

    public void setHistoryContentTextColor(String historyContentTextColor) {
        this.historyContentTextColor = historyContentTextColor;
    }

    public void setHistoryIconColor(String historyIconColor) {
        this.historyIconColor = historyIconColor;
    }

    public void setHistoryIconbgColor(String historyIconbgColor) {
        this.historyIconbgColor = historyIconbgColor;
    }

    public void setHomeBackgroundImageUrl(String homeBackgroundImageUrl) {
        this.homeBackgroundImageUrl = homeBackgroundImageUrl;
    }

    public void setHomeButtonBackgroundColor(String homeButtonBackgroundColor) {
        this.homeButtonBackgroundColor = homeButtonBackgroundColor;
    }

    public void setHomeButtonTextColor(String homeButtonTextColor) {
        this.homeButtonTextColor = homeButtonTextColor;
    }

    public void setIconBackgroundColor(String iconBackgroundColor) {
        this.iconBackgroundColor = iconBackgroundColor;
    }

    public void setIconTextColor(String iconTextColor) {
        this.iconTextColor = iconTextColor;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setSelect_Company(String select_Company) {
        this.select_Company = select_Company;
    }

    public void setStatusNOKColor(String statusNOKColor) {
        this.statusNOKColor = statusNOKColor;
    }

    public void setStatusOKColor(String statusOKColor) {
        this.statusOKColor = statusOKColor;
    }

    public void setTopBarBackgroundColor(String topBarBackgroundColor) {
        this.topBarBackgroundColor = topBarBackgroundColor;
    }

    public void setTopBarLogoUrl(String topBarLogoUrl) {
        this.topBarLogoUrl = topBarLogoUrl;
    }

    public void setTopbarTextColor(String topbarTextColor) {
        this.topbarTextColor = topbarTextColor;
    }
}

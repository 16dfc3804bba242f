/*
 * Mutable bean for one feed item: a string id, title, content, image URL and category selector,
 * plus a java.util.Date for the displayed date.
 */
package com.drarimex.contact.models;

import java.util.Date;

public class Feed {
    /**
     * Content and Title are capitalised fields while their setters take lower-case parameters, so
     * those setters can assign without this.
     */
    private String Content;
    /**
     * displayedDate is a mutable Date that is stored and returned by reference, so changing the
     * returned object also changes this item.
     */
    private Date displayedDate;
    private String id;
    private String imgUrl;
    private String select_FeedCategory;
    private String Title;

    public String getContent() {
        return Content;
    }

    public Date getDisplayedDate() {
        return displayedDate;
    }

    public String getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getSelect_FeedCategory() {
        return select_FeedCategory;
    }

    public String getTitle() {
        return Title;
    }

    public void setContent(String content) {
        Content = content;
    }

    public void setDisplayedDate(Date displayedDate) {
        this.displayedDate = displayedDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setSelect_FeedCategory(String select_FeedCategory) {
        this.select_FeedCategory = select_FeedCategory;
    }

    public void setTitle(String title) {
        Title = title;
    }
}

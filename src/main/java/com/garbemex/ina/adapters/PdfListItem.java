/*
 * Mutable holder for one PDF list entry's title, URL, type and update date, all strings. The
 * no-argument constructor leaves every field null, and the list adapters pass getUrl() to new
 * File, so any item they show needs a non-null URL.
 */
package com.garbemex.ina.adapters;

public class PdfListItem {

    private String mTitle;
    private String mUrl;
    private String mType;
    private String mUpdateDate;

    public PdfListItem() {
        mTitle = null;
        mUrl = null;
        mType = null;
        mUpdateDate = null;
    }

    public PdfListItem(String title, String url, String type, String updateDate) {
        mTitle = title;
        mUrl = url;
        mType = type;
        mUpdateDate = updateDate;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setUpdateDate(String updateDate) {
        mUpdateDate = updateDate;
    }

    public String getUpdateDate() {
        return mUpdateDate;
    }
}

/*
 * A plain mutable holder: setters fill the six text fields one at a time and getters return them
 * as stored. Nothing is set on construction, so each getter gives null until its setter has run,
 * and no value is checked or trimmed.
 */
package com.brameza.subpages;

// One news card: the feed's header (category, first card of a feed only), the item's source,
// date, headline, body and link.
public class NewsCard {
    /**
     * All six are free text. The date is kept as a string and is never parsed here.
     */
    private String category;
    private String source;
    private String lastUpdate;
    private String newsHeadline;
    private String bodyInfo;
    private String refUrl;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getNewsHeadline() {
        return newsHeadline;
    }

    public void setNewsHeadline(String newsHeadline) {
        this.newsHeadline = newsHeadline;
    }

    public String getBodyInfo() {
        return bodyInfo;
    }

    public void setBodyInfo(String bodyInfo) {
        this.bodyInfo = bodyInfo;
    }

    public String getRefUrl() {
        return refUrl;
    }

    public void setRefUrl(String refUrl) {
        this.refUrl = refUrl;
    }
}

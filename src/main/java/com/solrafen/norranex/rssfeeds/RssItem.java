package com.solrafen.norranex.rssfeeds;

import java.io.Serializable;

/**
 * An item of an RSS feed. Missing parts are "".
 */
public class RssItem implements Serializable {

    private String title = "";
    private String link = "";
    private String description = "";
    private String pubDate = "";
    private String mediaContent = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @return the description, which is HTML
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the publication date as the feed wrote it
     */
    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * @return the URL of the item's image (media:content, media:thumbnail or an image enclosure), or ""
     */
    public String getMediaContent() {
        return mediaContent;
    }

    public void setMediaContent(String mediaContent) {
        this.mediaContent = mediaContent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RssItem that = (RssItem) o;
        return title.equals(that.title) && link.equals(that.link) && description.equals(that.description)
                && pubDate.equals(that.pubDate) && mediaContent.equals(that.mediaContent);
    }

    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + link.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + pubDate.hashCode();
        result = 31 * result + mediaContent.hashCode();
        return result;
    }
}

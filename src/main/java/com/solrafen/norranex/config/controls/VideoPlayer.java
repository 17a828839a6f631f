/*
 * Configures a video-playback control that holds a media URL and media field id plus a thumbnail
 * URL and thumbnail field id. All four values start as null and are stored as given, and the copy
 * constructor only passes the other button to the superclass.
 */
package com.solrafen.norranex.config.controls;

public class VideoPlayer extends NorranexButton {

	private String mediaUrl;
	private String mediaFieldId;
	private String thumbnailUrl;
	private String thumbnailFieldId;

	public VideoPlayer() {}

	public VideoPlayer(NorranexButton other) {
		super(other);
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaFieldId() {
        return mediaFieldId;
    }

    public void setMediaFieldId(String mediaFieldId) {
        this.mediaFieldId = mediaFieldId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }
    public void setThumbnailFieldId(String thumbnailFieldId) {
        this.thumbnailFieldId = thumbnailFieldId;
    }
}

/*
 * Configures a control that shows a YouTube video, keeping the configured URL, the id extracted
 * from it, and a field id that also serves as the control's field id. setVideoUrl derives the id
 * as soon as the URL is set, so getYoutubeId matches the last URL set.
 */
package com.solrafen.norranex.config.controls;

import android.net.Uri;
import android.util.Log;

import com.solrafen.norranex.config.FieldId;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VideoButton extends NorranexButton { 
	private static final String TAG = VideoButton.class.getName();

	private FieldId urlFieldId = FieldId.EMPTY;
	private String urlFieldValue = null;
	private String videoUrl = "";
	private String videoId = "";

	public VideoButton(String controlId) {
		setControlId(controlId);
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
		this.videoId = getVideoIdFromUrl(this.videoUrl);
	}

	public String getYoutubeId() {
		return videoId;
	}
	
	public void setUrlFieldId(FieldId urlFieldId) {
		this.urlFieldId = urlFieldId;
	}


	public FieldId getUrlFieldId() {
		return urlFieldId;
	}

	public FieldId getFieldId() {
		return getUrlFieldId();
	}


	
	public static String getVideoIdFromUrl(String videoUrl) {
		String videoId = null;
		if (!StringUtils.isBlank(videoUrl)) {
			Uri uri = Uri.parse(videoUrl);
			try {
				String host = uri.getHost().toLowerCase();
				if (host.endsWith("youtu.be")) {
					List<String> path = uri.getPathSegments();
					if (!path.isEmpty()) {
						videoId = path.get(0);
					}
				}
				if (host.endsWith("youtube.com")) { 
					videoId = uri.getQueryParameter("v");
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		} else {
			Log.e(TAG, "Youtube video url is NULL");
		}
		return videoId;		
	}
	
	

}

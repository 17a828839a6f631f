/*
 * Immutable pair of a playback URL and an id; AudioController compares ids to decide whether play
 * resumes or restarts.
 */
package com.solrafen.norranex.audio;

import org.apache.commons.lang3.StringUtils;

public class AudioTrack {

    private String url;
    private String id;

    public AudioTrack(String url, String id) {
        // StringUtils.isEmpty rejects both null and "".
        if (StringUtils.isEmpty(url)) throw new IllegalArgumentException("url must not be empty");
        if (StringUtils.isEmpty(id)) throw new IllegalArgumentException("id must not be empty");
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}

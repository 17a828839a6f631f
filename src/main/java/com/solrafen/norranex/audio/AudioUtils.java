/*
 * Builds audio ids from hash codes.
 */
package com.solrafen.norranex.audio;

import android.view.View;

import com.solrafen.norranex.config.controls.Control;

public class AudioUtils {

    public static String createAudioId(String url, Control control, View playerView) {
        // The id joins the hash codes of the URL, the control and the view's tag, leaving the
        // tag's part out when the tag is null. For example, "123" and "-45" give "123-45".
        return String.valueOf(url.hashCode()) +
                String.valueOf(control.hashCode()) +
                (playerView.getTag() != null ? playerView.getTag().hashCode() : "");
    }
}

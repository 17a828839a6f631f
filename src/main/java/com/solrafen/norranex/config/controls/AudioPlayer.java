/*
 * Audio player control. The JSON constructor copies the button through the superclass, then reads
 * three visibility flags and a colour theme. Media URL and media field are set only through their
 * setters.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.ControlTheme;

public class AudioPlayer extends NorranexButton {
    private String mediaUrl;
    private String mediaFieldId;
    /**
     * All three flags default to true and change only when their JSON key is present.
     */
    private boolean showStopButton = true;
    private boolean showSeekBar = true;
    private boolean showElapsedTime = true;
    private ControlTheme colorTheme;


    public AudioPlayer() {
    }

    public AudioPlayer(NorranexButton button, JsonObject ctrlObj) {
        super(button);
        parse(ctrlObj);
    }

    private void parse(JsonObject ctrlObj) {
        if (ctrlObj.has("showStopButton")) {
            // Only the integer 1 turns a flag on; any other number turns it off, and a non-numeric
            // value makes getAsInt throw.
            setShowStopButton(1 == ctrlObj.get("showStopButton").getAsInt());
        }

        if (ctrlObj.has("showSeekBar")) {
            setShowSeekBar(1 == ctrlObj.get("showSeekBar").getAsInt());
        }

        if (ctrlObj.has("showElapsedTime")) {
            setShowElapsedTime(1 == ctrlObj.get("showElapsedTime").getAsInt());
        }

        // Runs on every JSON parse; the no-argument constructor leaves colorTheme null.
        parseColorTheme(ctrlObj);
    }

    private void parseColorTheme(JsonObject ctrlObj) {
        colorTheme = new ControlTheme();
        colorTheme.setBackgroundColor(Config.jsonToColor(ctrlObj.getAsJsonObject("backgroundColor")));
        colorTheme.setTextColor(Config.jsonToColor(ctrlObj.getAsJsonObject("foregroundColor")));
        // "transparentBackground" is required: when absent, get returns null and the call throws.
        // Translucency is true only for value 1.
        colorTheme.setTranslucent(ctrlObj.get("transparentBackground").getAsInt() == 1);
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

    public boolean isShowStopButton() {
        return showStopButton;
    }

    public void setShowStopButton(boolean showStopButton) {
        this.showStopButton = showStopButton;
    }

    public boolean isShowSeekBar() {
        return showSeekBar;
    }

    public void setShowSeekBar(boolean showSeekBar) {
        this.showSeekBar = showSeekBar;
    }

    public boolean isShowElapsedTime() {
        return showElapsedTime;
    }

    public void setShowElapsedTime(boolean showElapsedTime) {
        this.showElapsedTime = showElapsedTime;
    }

    public ControlTheme getColorTheme() {
        return colorTheme;
    }

    public void setColorTheme(ControlTheme colorTheme) {
        this.colorTheme = colorTheme;
    }
}

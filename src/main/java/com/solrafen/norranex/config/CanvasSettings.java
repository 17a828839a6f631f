package com.solrafen.norranex.config;

/**
 * Size of the canvas the app (or a PDF page) was designed on. Control frames in the config are given
 * in canvas units: the screen width divided by the canvas width is the scale of the config.
 */
public class CanvasSettings {
    private double width;
    private double height;
    private NavigationSettings navigationSettings;

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public NavigationSettings getNavigationSettings() {
        return navigationSettings;
    }

    public void setNavigationSettings(NavigationSettings navigationSettings) {
        this.navigationSettings = navigationSettings;
    }
}

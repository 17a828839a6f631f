package com.solrafen.norranex.config.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads all rows of the given datasources into the local cache for offline use.
 */
public class DataPreloadButton extends NorranexButton {

    private List<Integer> dataSources = new ArrayList<>();
    // set while a preload runs, so that a second click does not start another one
    private final AtomicBoolean inProgress = new AtomicBoolean(false);

    public DataPreloadButton(NorranexButton button) {
        super(button);
    }

    public List<Integer> getDataSources() {
        return dataSources;
    }

    public void setDataSources(List<Integer> dataSources) {
        this.dataSources = dataSources;
    }

    public AtomicBoolean getInProgress() {
        return inProgress;
    }
}

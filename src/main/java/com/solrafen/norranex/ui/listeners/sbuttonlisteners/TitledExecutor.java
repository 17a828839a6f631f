package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

/**
 * An Executor that also supplies a display title through getTitle.
 */
public interface TitledExecutor extends Executor {
    String getTitle();
}

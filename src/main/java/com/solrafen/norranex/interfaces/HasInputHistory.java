package com.solrafen.norranex.interfaces;

import java.util.List;

/**
 * An input that offers the values entered before into the same control.
 */
public interface HasInputHistory {

    boolean isHistoryEnabled();

    void setHistoryEnabled(boolean historyEnabled);

    /**
     * @param history the values entered before, the latest first
     */
    void setInputHistory(List<String> history);

    /**
     * @return the text that is in the input now
     */
    CharSequence getText();
}

package com.solrafen.norranex.utils;

import com.solrafen.norranex.interfaces.HasInputHistory;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The values entered before into each input, kept in the app's preferences by control id:
 * the latest first, without repeats, at most {@link #MAX_HISTORY_SIZE}.
 */
public class InputHistoryManager {

    static final int MAX_HISTORY_SIZE = 10;

    private InputHistoryManager() {
    }

    /**
     * Gives the input the values kept for the control.
     */
    public static void setInputHistory(String controlId, HasInputHistory input) {
        input.setInputHistory(getHistory(controlId));
    }

    /**
     * Keeps the text that is in the input now and gives the input the new history.
     */
    public static void addInputHistory(String controlId, HasInputHistory input) {
        CharSequence text = input.getText();
        if (text != null) {
            addToHistory(controlId, text.toString());
        }
        setInputHistory(controlId, input);
    }

    /**
     * Keeps the value as the latest one of the control.
     */
    public static void addToHistory(String controlId, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        String entry = value.trim();
        List<String> history = new ArrayList<>(getHistory(controlId));
        history.remove(entry);
        history.add(0, entry);
        while (history.size() > MAX_HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
        PreferenceManager.getAppPrefs().setHistoryForControl(controlId, history);
    }

    private static List<String> getHistory(String controlId) {
        AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        List<String> history = appPrefs.getHistoryForControl(controlId);
        return history != null ? history : new ArrayList<String>();
    }
}

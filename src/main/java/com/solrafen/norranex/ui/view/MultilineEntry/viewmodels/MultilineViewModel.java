/*
 * Holds a list of text lines together with an icon URL. getValue returns the same list reference
 * that the constructor received, not a copy.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.viewmodels;

import java.util.List;

public class MultilineViewModel {

    private final List<String> texts;
    private final String iconUrl;

    public MultilineViewModel(final List<String> texts, final String iconUrl) {
        this.texts = texts;
        this.iconUrl = iconUrl;
    }

    public List<String> getValue() {
        return texts;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}

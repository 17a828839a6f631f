package com.solrafen.norranex.ui.view.MultilineEntry.factories;

import android.view.ViewGroup;

import com.solrafen.norranex.ui.view.MultilineEntry.presenters.ItemPresenter;

/**
 * Makes the presenter (and so the view) of one entry of a multiline entry input.
 */
public interface ItemFactory {

    ItemPresenter createPresenter(ViewGroup parent);
}

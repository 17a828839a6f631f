package com.solrafen.norranex.ui.view.MultilineEntry.factories;

import android.view.ViewGroup;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.view.MultilineEntry.presenters.DefaultItemPresenter;
import com.solrafen.norranex.ui.view.MultilineEntry.presenters.ItemPresenter;

import java.util.List;

/**
 * Entries shown with the default layout: the texts of the entry's inputs, its first photo and a
 * remove button.
 */
public class DefaultItemFactory implements ItemFactory {

    private final List<Control> controls;

    /**
     * @param controls the controls of the form an entry is filled in with
     */
    public DefaultItemFactory(List<Control> controls) {
        this.controls = controls;
    }

    @Override
    public ItemPresenter createPresenter(ViewGroup parent) {
        return new DefaultItemPresenter(parent.getContext(), controls);
    }
}

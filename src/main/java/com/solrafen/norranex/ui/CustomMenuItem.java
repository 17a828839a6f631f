package com.solrafen.norranex.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An item that a view adds to the action bar menu of its form (see WantToAppMenu and FormFragment):
 * a title and/or an icon, the action to run when it is chosen, or a sub menu of further items.
 */
public class CustomMenuItem {
    public String title;
    public Drawable icon;
    public Runnable action;
    public final List<CustomMenuItem> subMenu = new ArrayList<>();

    public CustomMenuItem() {
    }

    public CustomMenuItem(String title, Runnable action) {
        this.title = title;
        this.action = action;
    }
}

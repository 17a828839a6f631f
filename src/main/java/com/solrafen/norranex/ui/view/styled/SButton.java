/*
 * An abstract Button whose three constructors all call setTheme, so every subclass styles itself
 * as soon as it is created.
 */
package com.solrafen.norranex.ui.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

abstract public class SButton extends Button {

    @SuppressWarnings("unused")
    private static final String TAG = SButton.class.getSimpleName();

    public SButton(Context context) {
        super(context);
        setTheme();
    }

    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTheme();
    }

    public SButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTheme();
    }

    /**
     * Runs during superclass construction, before the subclass's field initialisers have run.
     */
    public abstract void setTheme();
}

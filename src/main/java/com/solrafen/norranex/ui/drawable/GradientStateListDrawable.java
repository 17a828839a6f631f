/*
 * Builds one top-to-bottom gradient background whose border colour follows the view state. The
 * constructor creates a stroked GradientDrawable and registers it for every state through the
 * wildcard entry. onStateChange then only recolours that single stroke before passing the states
 * on to StateListDrawable. The disabled and required colours are optional and return this for
 * chaining, so set them before the first state change.
 */
package com.solrafen.norranex.ui.drawable;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.norranex_corp.time_reporting.R;

public class GradientStateListDrawable extends StateListDrawable {

    private final int borderWidth;
    private final GradientDrawable gradientDrawable;
    /**
     * Zero means "not set" for all three colours, so a colour value of 0 can never be chosen for
     * the disabled or required border.
     */
    private int disableColor = 0;
    private int requiredColor = 0;
    private int normalColor = 0;

    public GradientStateListDrawable(final int[] backgroundColor,
                                     final int borderWidth,
                                     final int normalBorderColor) {
        super();
        this.borderWidth = borderWidth;
        normalColor = normalBorderColor;
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColor);
        gradientDrawable.setStroke(borderWidth, normalBorderColor);

        // Adding the default appearance state
        this.addState(StateSet.WILD_CARD, gradientDrawable);
    }


    @Override
    protected boolean onStateChange(int[] states) {
        // Assumes disabled until state_enabled is seen, so an empty state array picks the disabled
        // colour when one is set.
        boolean isStateDisableInArray = true;
        boolean isStateRequiredInArray = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                isStateDisableInArray = false;
            }
            if (state == R.attr.state_required) {
                isStateRequiredInArray = true;
            }
        }
        // Required wins over disabled: states {state_required} without state_enabled, with both
        // colours set, give requiredColor.
        if (isStateRequiredInArray && requiredColor != 0) {
            setBorderColor(requiredColor);
        } else if (isStateDisableInArray && disableColor != 0) {
            setBorderColor(disableColor);
        } else {
            setBorderColor(normalColor);
        }
        return super.onStateChange(states);
    }

    /**
     * Reports stateful even though only a wildcard state is added, so the framework still delivers
     * state changes to onStateChange.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    private void setBorderColor(int color) {
        if (gradientDrawable != null) {
            gradientDrawable.setStroke(borderWidth, color);
        }
    }

    public GradientStateListDrawable setCornerRadius(float radius) {
        gradientDrawable.setCornerRadius(radius);
        return this;
    }

    public GradientStateListDrawable setBorderDisableColor(int disableColor) {
        this.disableColor = disableColor;
        return this;
    }

    public GradientStateListDrawable setBorderRequiredColor(int requiredColor) {
        this.requiredColor = requiredColor;
        return this;
    }
}

package com.solrafen.norranex.ui.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

/**
 * A state list whose drawables are tinted with a color while pressed (and with the normal color,
 * when one is set, otherwise), using the given blending mode.
 */
public class CustomStateListDrawable extends StateListDrawable {

    private final PorterDuff.Mode mode;
    private Integer pressColor;
    private Integer normalColor;

    public CustomStateListDrawable(PorterDuff.Mode mode) {
        this.mode = mode;
    }

    public void setPressColor(int pressColor) {
        this.pressColor = pressColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        boolean pressed = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }
        if (pressed && pressColor != null) {
            setColorFilter(pressColor, mode);
        } else if (normalColor != null) {
            setColorFilter(normalColor, mode);
        } else {
            clearColorFilter();
        }
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}

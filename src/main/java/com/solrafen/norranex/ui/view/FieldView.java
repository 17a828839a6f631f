/*
 * Draws the input background and adds the required and enabled custom states to the view's
 * drawable state, so the background drawable can style itself from them. setRequired and
 * setEnabled both refresh the drawable state so a change shows at once.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norranex_corp.time_reporting.R;

/**
 * An empty input field (the header of a table input, next to its add icon): the input background,
 * outlined as required or disabled through the custom drawable states.
 */
public class FieldView extends View {

    private boolean required;

    public FieldView(Context context) {
        super(context);
        init();
    }

    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.image_input_background);
    }

    public void setRequired(boolean required) {
        this.required = required;
        // Makes onCreateDrawableState run again with the new flag.
        refreshDrawableState();
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for two extra slots, one for each custom state merged below; without them
        // mergeDrawableStates would have no room to write into the array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (required) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        if (isEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
        }
        return drawableState;
    }
}

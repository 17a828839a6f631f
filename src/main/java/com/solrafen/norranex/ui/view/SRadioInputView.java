/*
 * A radio-style input that user taps can check but never uncheck. createView sets the control, id,
 * typeface and frame, and loads the yes and no images. setValue ignores null, passes the value to
 * the parent, stores a clone tied to this view's id and sets the checked state from it. Every
 * setChecked call notifies the listener, and onCheckedChanged copies a newly checked state into
 * the stored value.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.widget.CompoundButton;

import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SRadioInputValue;

public class SRadioInputView extends TwoStateInputView<SRadioInputValue> {

    private static final String TAG = SRadioInputView.class.getName();

    private SRadioInputValue value;
    private RadioInput control;

    public SRadioInputView(Context context) {
        super(context);
    }

    public static SView createView(final Context context, RadioInput radioInput) {
        SRadioInputView view = new SRadioInputView(context);

        view.setControl(radioInput);
        view.setControlId(radioInput.getControlId());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(radioInput.getCustomFontName()),
                StylingUtils.getStyleByName(radioInput.getCustomFontStyle()));

        view.setFrame(radioInput.getFrame());

        view.load(radioInput.getYesImage(), radioInput.getNoImage());

        return view;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public SRadioInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(SRadioInputValue sFormValue) {
        if (sFormValue != null) {
            super.setValue(sFormValue);
            this.value = sFormValue.clone(getControlId());
            // An empty value unchecks the view even if it is flagged as checked; for example,
            // checked=true with an empty value gives setChecked(false).
            setChecked(this.value.isChecked() && !this.value.isEmpty());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);

        // Only an unchecked-to-checked change is written to the value; unchecking leaves
        // value.isChecked() true.
        if (isChecked && !value.isChecked()) {
            value.setChecked(isChecked);
        }
    }

    @Override
    public void toggle() {
        // Toggling works only from the unchecked state, so tapping a checked radio keeps it
        // checked.
        if (!isChecked()) {
            super.toggle();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The listener is notified on every call, even if the checked state is unchanged.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    public RadioInput getControl() {
        return control;
    }

    public void setControl(RadioInput control) {
        this.control = control;
    }
}

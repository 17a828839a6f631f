/*
 * Shows an address input as a single-line text field that cannot take focus; tapping it asks the
 * presenter to handle selection instead of typing. The value lives in the presenter. getValue and
 * setValue delegate to it, and setValue also notifies the SViewListener when that listener wants
 * updates.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SAddressInputValue;

import org.apache.commons.lang3.StringUtils;

public class SAddressInputView extends SEditTextView implements View.OnClickListener, SCanBeCleared, SView<SAddressInputValue> {

    private final String TAG = SAddressInputView.class.getSimpleName();

    private AddressInputPresenter presenter;
    private UserInputListener userInputListener;
    /**
     * Starts as DUMMY, so setValue can call it without a null check unless setSViewListener is
     * given null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Passes itself to the presenter's setView, so the presenter holds a reference to this view
     * from construction on.
     */
    public SAddressInputView(Context context, AddressInputPresenter presenter, String style) {
        super(context, style);
        this.presenter = presenter;
        this.presenter.setView(this);
    }

    /**
     * Font size in pixels is the configured initial text size times the scale, for example 16 ×
     * 1.5 = 24 px. The field is made non-focusable so it cannot be typed into, and it is its own
     * click listener. A hint is set only for a non-blank placeholder.
     */
    public static SAddressInputView createView(Context context, AddressInput control, AddressInputPresenter presenter) {
        float fontSize = (float) (NorranexApplication.getConfig().getInitTextSize() * NorranexApplication.getConfig().getScale());

        SAddressInputView view = new SAddressInputView(context, presenter, control.getInputThemeName());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()), StylingUtils.getStyleByName(control.getCustomFontStyle()));
        view.setControlId(control.getControlId());
        view.setRequired(control.isRequired());
        view.setFrame(control.getFrame());
        view.setOnClickListener(view);
        view.setSingleLine();
        view.setFocusable(false);

        if (StringUtils.isNotBlank(control.getPlaceholder())) {
            view.setHint(control.getPlaceholder());
        }

        return view;
    }

    /**
     * Ignored while the view is disabled or has no presenter.
     */
    @Override
    public void onClick(View v) {
        if (isViewEnabled() && presenter != null) {
            presenter.listInputClick();
        }
    }

    /**
     * Clears by setting a new value that carries only the control id, which also notifies the
     * listener.
     */
    @Override
    public void clear() {
        SAddressInputValue value = new SAddressInputValue(controlId);
        setValue(value);
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    /**
     * Returns null when there is no presenter.
     */
    @Override
    public SAddressInputValue getValue() {
        return presenter != null ? presenter.getValue() : null;
    }

    /**
     * The listener is still notified when there is no presenter, as long as wantReceive() is true.
     */
    @Override
    public void setValue(SAddressInputValue value) {
        if (presenter != null) {
            presenter.setValue(value);
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }


    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
    }

    @Override
    public boolean isVisible() {

        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }
}

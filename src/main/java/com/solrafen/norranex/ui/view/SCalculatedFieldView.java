/*
 * A read-only text field that shows a calculated value and lets other code read, set and clear it.
 * The static factory builds the view, sets its control id and only then calls init, which looks
 * the control up in the application config by that id to apply alignment, frame, placeholder, font
 * and visibility. Each setValue stores a clone tagged with the control id, updates the shown text
 * and may notify the listener.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SCalculatedFieldView extends SEditTextView implements SCanBeCleared, SView<SValue> {


    private static final String TAG = SCalculatedFieldView.class.getName();
    private SValue value;
    private SValue defaultValue;
    /**
     * A theme name that, like a null name, makes init apply the control's own font size and color.
     */
    private final String NO_THEME_NAME = "None";

    /**
     * Starts as the DUMMY listener so setValue can call it before any listener is set.
     */
    protected SViewListener sViewListener = SViewListener.DUMMY;

    public SCalculatedFieldView(Context context, String inputThemeName) {
        super(context, inputThemeName);
    }

    public static SView createView(Context context, CalculatedField calculatedField) {
        SCalculatedFieldView sCalculatedFieldView = new SCalculatedFieldView(context, calculatedField.getInputThemeName());
        sCalculatedFieldView.setControlId(calculatedField.getControlId());
        // Must come after setControlId, because init finds its CalculatedField by getControlId.
        sCalculatedFieldView.init();
        return sCalculatedFieldView;
    }

    protected void init() {
        CalculatedField calculatedField = (CalculatedField) NorranexApplication.getConfig().getControlById(getControlId());
        int horizontalGravity;
        switch (calculatedField.getAlignment()) {
            case RIGHT:
                horizontalGravity = Gravity.RIGHT;
                break;
            case CENTER:
                horizontalGravity = Gravity.CENTER;
                break;
            default:
                horizontalGravity = Gravity.LEFT;
        }
        // For example, CENTER alignment gives CENTER_VERTICAL | CENTER; any alignment other than
        // RIGHT or CENTER falls back to LEFT.
        int gravity = Gravity.CENTER_VERTICAL | horizontalGravity;
        setGravity(gravity);
        if (!calculatedField.isShowFrame()) {
            setShowBackground(false);
            setBackgroundColor(Color.TRANSPARENT);
        }
        if (StringUtils.isNotBlank(calculatedField.getPlaceHolder())) {
            setHint(calculatedField.getPlaceHolder());
        }
        if (calculatedField.getInputThemeName() == null || NO_THEME_NAME.equals(calculatedField.getInputThemeName())) {
            float fontSize = (float) calculatedField.getFontSize();
            // A size of zero or less falls back to the config's initial text size times its scale,
            // e.g. 14 * 1.5 = 21; the size is applied in pixels.
            if (fontSize <= 0) {
                Config config = NorranexApplication.getConfig();
                fontSize = (float) (config.getInitTextSize() * config.getScale());
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            if (calculatedField.getFontColor() != null) {
                setTextColor(calculatedField.getFontColor());
            }
        }
        // Focus, clicks, long presses and the cursor are all turned off, so the user cannot edit
        // the text and it changes only through setValue.
        setInputType(InputType.TYPE_CLASS_TEXT);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setLongClickable(false);
        setClickable(false);
        setCursorVisible(false);
        setTypeface(StylingUtils.getTypeFaceOneOf(calculatedField.getCustomFontName()), StylingUtils.getStyleByName(calculatedField.getCustomFontStyle()));

        if (!calculatedField.isVisible()) {
            // INVISIBLE hides the field but keeps its space in the layout.
            setVisibility(View.INVISIBLE);
        }
        setFrame(calculatedField.getFrame());
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public SValue getValue() {
        // Hands out value.clone with this control id rather than the stored object, or null when
        // no value has been set.
        return value == null ? null : value.clone(getControlId());
    }

    public void setValue(SValue value) {
        // A null argument throws NullPointerException here, before the text or listener is
        // touched.
        this.value = value.clone(getControlId());
        setText(this.value.getTextValue());
        // The listener hears about the change only when wantReceive returns true.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    /**
     * Stored as given, without the clone that setValue applies.
     */
    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void clear() {
        // Marks the current value empty and passes it back through setValue, so the text refreshes
        // and the listener is notified; with no value set, clear does nothing.
        SValue v = getValue();
        if (v == null) {
            return;
        }
        v.setEmpty(true);
        setValue(v);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

}

/*
 * Presents a plain label configured entirely in its constructor. Alignment strings become gravity,
 * the font size is capped by the frame height, and the typeface falls back to the app theme's
 * global font. The label either grows with its text or is limited to the lines that fit its frame.
 * setValue stores a copy of the value under the control's id and shows its text; the attach and
 * detach hooks do nothing.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.ui.mvpView.SimpleLabelViewContract;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SimpleLabelPresenter implements LabelPresenter {

    private Label control;
    private SValue value;
    private SimpleLabelViewContract viewContract;

    public SimpleLabelPresenter(Label control, boolean isDialog, SimpleLabelViewContract viewContract) {
        viewContract.setPresenter(this);
        this.viewContract = viewContract;
        this.control = control;

        init(isDialog);
    }

    private void init(boolean isDialog) {
        int gravity;
        // Horizontal alignment; any unlisted string falls back to left.
        String alignment = control.getTextAlignment();
        switch (alignment) {
            case "right":
                gravity = Gravity.RIGHT;
                break;
            case "center":
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case "left":
            default:
                gravity = Gravity.LEFT;
                break;
        }

        String vAlignment = control.getVerticalAlign();
        // Vertical bits are ORed into the horizontal gravity; any unlisted string falls back to
        // top.
        switch (vAlignment) {
            case "middle":
                gravity |= Gravity.FILL_VERTICAL;
                break;
            case "bottom":
                gravity |= Gravity.BOTTOM;
                break;
            case "top":
            default:
                gravity |= Gravity.TOP;
                break;
        }

        viewContract.setGravity(gravity);

        NorranexFrame frame = control.getFrame();
        // Keep the font size below the frame height.
        double controlFontSize = control.getFontSize();
        float fontSize;
        // Example: font 40 in a 30-high frame becomes 27, which is 90 percent of the height; font
        // 20 in the same frame stays 20.
        if (controlFontSize < frame.getHeight())  {
            fontSize = (float) controlFontSize;
        } else {
            fontSize = (float) ( frame.getHeight() * .9f );
        }
        viewContract.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        viewContract.setTextColor(control.getColor());

        String fontName = control.getCustomFontName();
        // StringUtils.isEmpty is true for both null and "", so either falls back to the app
        // theme's global font.
        if (StringUtils.isEmpty(fontName)) {
            fontName = NorranexApplication.getAppTheme().getGlobalFont();
        }

        Typeface typeface = StylingUtils.getTypeFaceOneOf(fontName, "Verdana");
        viewContract.setTypeface(typeface);

        // Labels in dialogs or on buttons keep a fixed height; all others may grow.
        boolean resizable = !isDialog && !control.isForButton();

        if (resizable) {
            int height = (int) control.getFrame().getHeight();
            // The frame height becomes the minimum, so the label can grow past it but not shrink
            // below it.
            viewContract.setMinHeight(height);
            viewContract.setAutoHeight(true);
        } else {
            double labelHeight = control.getFrame().getHeight();
            double viewHeight = viewContract.getLineHeight();
            // Example: a 50-high label with 18-pixel lines fits floor(2.78) = 2 lines; a 10-high
            // label gives 0, which is raised to 1 below.
            int maxLines = (int) Math.floor(labelHeight / viewHeight);
            if (maxLines <= 0) {
                maxLines = 1;
            }
            viewContract.setMaxLines(maxLines);
            // Text beyond the last allowed line is cut with an ellipsis at its end.
            viewContract.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    public void setValue(SValue sValue) {
        if (sValue != null) {
            // Copy under this control's id, or a new SValue with just the id when null.
            value = sValue.clone(getControlId());
        } else {
            value = new SValue(getControlId());
        }

        viewContract.setTextValue(value.getTextValue());
    }

    @Override
    public SValue getValue() {
        return value;
    }


    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public NorranexFrame getFrame() {
        return control.getFrame();
    }


    @Override
    public void onAttachedView() {
    }

    @Override
    public void onDetachedView() {
    }
}

/*
 * Presents a configurable label. init scales the control's frame by kScale and sets line and
 * shrink behaviour, gravity, alpha, links and selection. It then applies the text and background
 * themes, falling back to the app theme's ones when the control has none. setValue stores a copy
 * of the value under this control's id and shows its text, parsed as HTML when the control asks
 * for it. init must run before getFrame, which returns null until then; the attach and detach
 * hooks do nothing.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;

import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.BackgroundLabelTheme;
import com.solrafen.norranex.config.themes.TextLabelTheme;
import com.solrafen.norranex.config.themes.common.Border;
import com.solrafen.norranex.config.themes.common.Padding;
import com.solrafen.norranex.config.themes.common.Shadow;
import com.solrafen.norranex.ui.mvpView.AdvancedLabelViewContract;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.values.SValue;

public class AdvancedLabelPresenter implements LabelPresenter {

    private AdvancedLabel control;
    private AdvancedLabelViewContract viewContract;
    private SValue value;
    private NorranexFrame frame;

    public AdvancedLabelPresenter(AdvancedLabel control, AdvancedLabelViewContract viewContract) {
        viewContract.setPresenter(this);
        this.control = control;
        this.viewContract = viewContract;
    }

    @Override
    public void onAttachedView() {
    }

    @Override
    public void onDetachedView() {
    }

    public void init(AppTheme appTheme, double kScale) {
        frame = createNorranexFrame(kScale);

        boolean isTransformText = true;
        if (control.isAutoHeight()) {
            viewContract.setAutoHeight(true);
            int maxLines = control.getLines();
            if (maxLines != 0) {
                viewContract.setMaxLines(maxLines);
            } else {
                isTransformText = false;
            }
        } else if (control.isAutoShrink()) {
            viewContract.setAutoShrink(true);
        }

        // Any one of the three conditions turns transformation off.
        isTransformText = isTransformText & !control.isHtml() & !control.isAutoLink();
        viewContract.setTransformationText(isTransformText);

        int gravity = getGravity();
        viewContract.setGravity(gravity);
        double alpha = control.getAlpha();
        viewContract.setAlpha((float) alpha);

        if (control.isAutoLink()) {
            viewContract.setAutoLink(Linkify.ALL);
        }

        if (control.isSharingEnabled()) {
            viewContract.setTextIsSelectable(true);
        }

        applyTextLabelTheme(appTheme, kScale);
        applyBackgroundLabelTheme(appTheme, kScale);
    }

    private void applyTextLabelTheme(AppTheme appTheme, double kScale) {
        TextLabelTheme textLabelTheme = control.getTextLabelTheme();
        if (textLabelTheme == null) {
            textLabelTheme = appTheme.getTextLabelTheme();
        }

        // Theme sizes are unscaled and the result is passed in raw pixels: size 14 at kScale 1.5
        // gives 21 px.
        float fontSize = (float) textLabelTheme.getFontSize() * (float) kScale;
        viewContract.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        String fontName = textLabelTheme.getFontName();
        // The theme's font name is passed with "Verdana" as the other choice.
        Typeface typeface = StylingUtils.getTypeFaceOneOf(fontName, "Verdana");
        viewContract.setTypeface(typeface);


        int fontColor = textLabelTheme.getColor().getValue();
        viewContract.setTextColor(fontColor);

        Shadow shadow = textLabelTheme.getShadow();
        if (shadow != null) {
            // The shadow blur radius stays 1 while its offsets are scaled by kScale.
            viewContract.setShadowLayer(1, (float)(shadow.getDx()*kScale), (float)(shadow.getDy()*kScale), shadow.getColor().getValue());
        }
    }

    private void applyBackgroundLabelTheme(AppTheme appTheme, double kScale) {
        BackgroundLabelTheme backgroundLabelTheme = control.getBackgroundLabelTheme();
        if (backgroundLabelTheme == null) {
            backgroundLabelTheme = appTheme.getBackgroundLabelTheme();
        }

        Drawable drawable = backgroundLabelTheme.getDrawable(kScale);
        viewContract.setBackground(drawable);

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        // Padding is the scaled border width plus the scaled theme padding, so text sits inside
        // the border.
        Border border = backgroundLabelTheme.getBorder();
        if (border != null) {
            left = top = right = bottom = (int) (border.getWidth() * kScale);
        }
        Padding padding = backgroundLabelTheme.getPadding();
        if (padding != null) {
            // Each term is truncated on its own: border 2 and left padding 5 at kScale 1.5 give 3
            // + 7 = 10 px.
            left += (int) (padding.getLeft() * kScale);
            top += (int) (padding.getTop() * kScale);
            right += (int) (padding.getRight() * kScale);
            bottom += (int) (padding.getBottom() * kScale);
        }

        viewContract.setPadding(left, top, right, bottom);
    }

    @Override
    public void setValue(SValue sValue) {
        if (sValue != null) {
            // The stored value is a copy under this control's id, or a new SValue carrying only
            // the id when none is given.
            value = sValue.clone(getControlId());
        } else {
            value = new SValue(getControlId());
        }

        CharSequence text = value.getTextValue();
        if (control.isHtml()) {
            // Html.fromHtml turns the markup into styled text for display.
            text = Html.fromHtml(text.toString());
        }

        this.viewContract.setTextValue(text);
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
        return frame;
    }

    private int getGravity() {

        int gravity;

        int align =  control.getAlignment();
        // Alignment 1 centres horizontally, 2 maps to END, and any other value, 0 included, maps
        // to START.
        switch (align) {
            case 1: // center
                gravity = Gravity.CENTER_HORIZONTAL;break;
            case 2: // right
                gravity = Gravity.END; break;
            default:
                gravity = Gravity.START; break;
        }

        return gravity;
    }

    /**
     * Builds a new frame with all four values scaled by kScale, so a frame 100 wide at kScale 2
     * becomes 200 wide; note the constructor order is top, left, width, height.
     */
    private NorranexFrame createNorranexFrame(double kScale) {
        NorranexFrame oldFrame = control.getFrame();
        double height = oldFrame.getHeight() * kScale;
        double width = oldFrame.getWidth() * kScale;
        double left = oldFrame.getLeft() * kScale;
        double top = oldFrame.getTop() * kScale;


        return new NorranexFrame(top, left, width, height);
    }

}

package com.solrafen.norranex.ui.mvpView;

import android.graphics.drawable.Drawable;

/**
 * The view side of an advanced label: what {@link com.solrafen.norranex.ui.mvpPresenters.AdvancedLabelPresenter}
 * sets on it besides the simple label's settings.
 */
public interface AdvancedLabelViewContract extends SimpleLabelViewContract {

    /**
     * Shrink the text size until the text fits the label.
     */
    void setAutoShrink(boolean enable);

    /**
     * Cut the text with "..." when it does not fit.
     */
    void setTransformationText(boolean enable);

    /**
     * @param mask a {@link android.text.util.Linkify} mask
     */
    void setAutoLink(int mask);

    void setAlpha(float alpha);

    void setTextIsSelectable(boolean selectable);

    void setShadowLayer(float radius, float dx, float dy, int color);

    void setBackground(Drawable background);

    void setPadding(int left, int top, int right, int bottom);
}

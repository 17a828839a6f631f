package com.solrafen.norranex.ui.mvpView;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.solrafen.norranex.ui.mvpPresenters.LabelPresenter;

/**
 * The view side of a label: what {@link com.solrafen.norranex.ui.mvpPresenters.SimpleLabelPresenter} sets on it.
 * The styling methods are those of {@link android.widget.TextView}.
 */
public interface SimpleLabelViewContract {

    void setPresenter(LabelPresenter presenter);

    void setAutoHeight(boolean autoHeight);

    boolean isAutoHeight();

    void setTextValue(CharSequence text);

    void setGravity(int gravity);

    void setTextSize(int unit, float size);

    void setTextColor(int color);

    void setTypeface(Typeface typeface);

    void setMinHeight(int minHeight);

    int getLineHeight();

    void setMaxLines(int maxLines);

    void setEllipsize(TextUtils.TruncateAt where);
}

/*
 * Inflates a layout with a remove button and a cancel button inside a sub container, and forwards
 * their clicks to one Callback. Colors, the divider and the button texts are set from outside
 * through setters. The dismiss background color is only stored here and read back through its
 * getter by ActionsItemHelper.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.utils.ViewUtils;

public class ActionView extends FrameLayout implements View.OnClickListener {
    private LinearLayout subContainerView;
    private Button removeButton;
    private Button cancelButton;

    private Callback callback;
    /**
     * Held only so ActionsItemHelper can read it; setting it has no visual effect on this view.
     */
    private int dismissViewBackgroundColor;

    public ActionView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Attaching with true makes this FrameLayout the parent of the inflated views, so the
        // findViewById calls below search its own children.
        LayoutInflater.from(getContext()).inflate(R.layout.action_view, this, true);
        subContainerView = (LinearLayout) findViewById(R.id.sub_container);
        removeButton = (Button) findViewById(R.id.btn_remove);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        removeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setActionViewBackgroundColor(int colorResId) {
        ViewUtils.setBackgroundDrawable(subContainerView, new ColorDrawable(colorResId));
    }

    public void setDismissViewBackgroundColor(int colorResId) {
        dismissViewBackgroundColor = colorResId;
    }

    public int getDismissViewBackgroundColor() {
        return dismissViewBackgroundColor;
    }

    public void setActionDividerColor(int colorId) {
        // Tints the vertical divider by multiplying its colors with the given value, then installs
        // it on the sub container; a null drawable leaves the current divider in place.
        Drawable divider = getResources().getDrawable(R.drawable.divider_vertical_1);
        if (divider != null) {
            divider.setColorFilter(colorId, PorterDuff.Mode.MULTIPLY);
            subContainerView.setDividerDrawable(divider);
        }
    }

    public void setTextRemove(String text, ColorStateList textColor) {
        removeButton.setText(text);
        removeButton.setTextColor(textColor);
    }

    public void setTextCancel(String text, ColorStateList textColor) {
        cancelButton.setText(text);
        cancelButton.setTextColor(textColor);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no callback is set, and ids other than the two buttons are
        // ignored.
        if (callback != null) {
            switch (v.getId()) {
                case R.id.btn_remove:
                    callback.onRemove();
                    break;
                case R.id.btn_cancel:
                    callback.onCancel();
                    break;
            }
        }
    }

    public interface Callback {
        void onRemove();

        void onCancel();
    }
}

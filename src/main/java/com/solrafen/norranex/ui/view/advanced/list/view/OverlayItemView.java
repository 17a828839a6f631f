package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.utils.ColorUtils;

/**
 * The layer over a list cell that holds the selection checkbox and the edit and delete buttons
 * (see advanced_list_cell_view.xml). It can shade the cell under it.
 */
public class OverlayItemView extends FrameLayout {
    public static final int CHECKBOX_POSITION_LEFT = 0;
    public static final int CHECKBOX_POSITION_RIGHT = 1;

    private int checkboxPosition = CHECKBOX_POSITION_LEFT;

    public OverlayItemView(Context context) {
        super(context);
    }

    public OverlayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applyCheckboxPosition();
    }

    /**
     * @param checkboxPosition 0 - the checkbox on the left, 1 - on the right
     */
    public void setCheckboxPosition(int checkboxPosition) {
        this.checkboxPosition = checkboxPosition;
        applyCheckboxPosition();
    }

    private void applyCheckboxPosition() {
        View checkbox = findViewById(R.id.checkbox);
        if (checkbox != null) {
            ViewGroup.LayoutParams params = checkbox.getLayoutParams();
            if (params instanceof LayoutParams) {
                int horizontalGravity = checkboxPosition == CHECKBOX_POSITION_RIGHT ? Gravity.END : Gravity.START;
                ((LayoutParams) params).gravity = Gravity.CENTER_VERTICAL | horizontalGravity;
                checkbox.setLayoutParams(params);
            }
        }
    }

    /**
     * @param highlight true to shade the cell under the overlay, false to leave it clear
     */
    public void setHighlight(boolean highlight) {
        if (highlight) {
            setBackgroundColor(ColorUtils.adjustAlpha(NorranexApplication.getAppTheme().getBackgroundColor(), .33f));
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }
}

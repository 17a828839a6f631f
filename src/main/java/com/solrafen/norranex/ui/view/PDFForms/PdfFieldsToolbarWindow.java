/*
 * A floating toolbar popup that lists menu actions as tappable tiles and draws a small triangular
 * pointer toward the point it is shown at. setActions fills the container from the given actions.
 * showAtLocation places the popup above the given y, or below it when there is no room above the
 * parent view, then clamps it to the screen horizontally and lines the pointer up with x. Tapping
 * a tile closes the popup and then runs its action.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

final class PdfFieldsToolbarWindow extends PopupWindow {

    private List<MenuAction> actions;

    private ViewGroup topPanel;

    private ViewGroup bottomPanel;

    private ViewGroup itemsContainer;
    private Context context;

    public PdfFieldsToolbarWindow(Context context) {
        super(context);
        // init runs before the context field is assigned and uses only its parameter, while
        // getBalloonDrawable, setActions and getScreenWidth read the field, so they work only
        // after construction.
        init(context);
        this.context = context;
    }

    private void init(Context context) {
        final ViewGroup view = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pdf_fields_toolbar, null);

        setContentView(view);
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topPanel = (ViewGroup) view.findViewById(R.id.top_panel);
        bottomPanel = (ViewGroup) view.findViewById(R.id.bottom_panel);
        itemsContainer = (ViewGroup) view.findViewById(R.id.items_container);
        final ViewGroup wrapper = (ViewGroup) view.findViewById(R.id.items_container_wrapper);

        setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
    }

    /**
     * Builds a 20 by 20 pixel filled triangle in the toolbar background color. With isAbove the
     * base runs along the top and the tip at (10,20) points down toward the anchor below the
     * popup. Otherwise the base is at the bottom and the tip at (10,0) points up.
     */
    private Drawable getBalloonDrawable(boolean isAbove) {
        int width = 20;
        int height = 20;
        Path path = new Path();
        if (isAbove) {
            path.moveTo(0,0);
            path.lineTo(width,0);
            path.lineTo(width / 2,height);
            path.lineTo(0,0);
        } else {
            path.moveTo(0,height);
            path.lineTo(width,height);
            path.lineTo(width / 2,0);
            path.lineTo(0,height);

        }
        ShapeDrawable mDrawable = new ShapeDrawable(new PathShape(path, width, height));
        mDrawable.setIntrinsicHeight(height);
        mDrawable.setIntrinsicWidth(width);
        mDrawable.getPaint().setColor(context.getResources().getColor(R.color.pdf_fields_toolbar_background));
        mDrawable.getPaint().setStyle(Paint.Style.FILL);
        return mDrawable;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getContentView().getLayoutParams();
        final int[] parentLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);

        // Measuring without constraints gives the natural height before placement is decided. For
        // example, y = 300 and a height of 120 give newY = 180, and if the parent's top is at 200
        // on screen, 180 lies above it and the popup flips below.
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        boolean isAbove = true;
        int newY = y - getContentView().getMeasuredHeight();

        if (newY < parentLocation[1]) {
            isAbove = false;
        }

        Drawable balloon = getBalloonDrawable(isAbove);

        View visibLeBalloonView;
        View invisibleBalloonView;
        // Above the anchor the pointer sits in the bottom panel, and below it in the top panel,
        // while the other panel is hidden.
        if (isAbove) {
            visibLeBalloonView = bottomPanel;
        } else {
            visibLeBalloonView = topPanel;
        }
        if (isAbove) {
            invisibleBalloonView = topPanel;
        } else {
            invisibleBalloonView = bottomPanel;
        }

        visibLeBalloonView.setVisibility(View.VISIBLE);
        invisibleBalloonView.setVisibility(View.GONE);

        ViewUtils.setBackgroundDrawable(visibLeBalloonView, balloon);

        // The content is measured again because swapping panel visibility changes the height used
        // for newY.
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // The flip test reuses the first-pass newY, and below the anchor the popup's top starts at
        // y itself.
        if (newY < parentLocation[1]) {
            newY = y;
        } else {
            newY = y - getContentView().getMeasuredHeight();
        }

        int width = getContentView().getMeasuredWidth();
        int screenWidth = getScreenWidth();
        // Centers the popup on x, then clamps it. For example, x = 100, width 300 and screen 1080
        // give -50, which is clamped to 0. The right clamp runs last, so it decides when the popup
        // is wider than the screen.
        int newX = x - width / 2;
        if (newX < 0) {
            newX = 0;
        }
        if (newX + width > screenWidth) {
            newX = screenWidth - width;
        }

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(balloon.getIntrinsicWidth(), balloon.getIntrinsicHeight());
        // A left margin of x - newX puts the pointer's left edge at x, which is 100 in the example
        // above.
        layoutParams.leftMargin = x - newX;
        visibLeBalloonView.setLayoutParams(layoutParams);

        super.showAtLocation(parent, gravity, newX, newY);
    }

    public void setActions(List<MenuAction> actions) {
        // Works from its own copy of the list and rebuilds every tile, so later changes to the
        // caller's list don't reach the toolbar.
        this.actions = new ArrayList<>(actions);

        itemsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        final int backgroundId = ViewUtils.getSelectableBackgroundResId(context);
        for (final MenuAction action: this.actions) {
            final ViewGroup actionView = (ViewGroup) inflater.inflate(R.layout.pdf_toolbar_field_layout, itemsContainer, false);
            ImageView actionButton = (ImageView) actionView.findViewById(R.id.field_icon);
            TextView actionTitle = (TextView) actionView.findViewById(R.id.field_title);
            // An icon id of 0 means no icon is set on the ImageView.
            if (action.getIcon() != 0) {
                actionButton.setImageResource(action.getIcon());
            }
            actionTitle.setText(action.toString());
            actionTitle.setTextColor(context.getResources().getColor(android.R.color.white));

            /* set desired colors */
            actionButton.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

            final GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
            actionView.setLayoutParams(lp);
            actionView.setBackgroundResource(backgroundId);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Handler is bound to the thread handling the click. After 300 ms it
                    // closes the popup before running the action, so the action runs with the
                    // toolbar already closed.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss and run the action after a short delay
                            dismiss();
                            action.run();
                        }
                    }, 300);
                }
            });
            itemsContainer.addView(actionView);
        }
    }

    /**
     * Reads the default display's width in pixels. The context must be an Activity, or the cast
     * throws ClassCastException.
     */
    private int getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
}

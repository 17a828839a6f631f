/*
 * Lays out a horizontal table header that holds at most one ImageView icon and one FieldView, with
 * the icon first. addView keeps only the first child of each of those two types and drops every
 * other view, so the two fields are the only children that are measured and placed. onMeasure
 * measures the field against the width left after the icon and its margins, and onLayout puts the
 * icon, vertically centred, before the field. setEnabled and setRequired pass state on to
 * whichever children are held.
 */
package com.solrafen.norranex.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TableHeaderLayout extends ViewGroup {
    /**
     * Set by addView when the first ImageView child arrives, and stays null if none is ever added.
     */
    private ImageView addIconView = null;
    private FieldView fieldView= null;

    public TableHeaderLayout(Context context) {
        super(context);
    }

    public TableHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TableHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr, int defaultStyleRes) {
        super(context, attrs, defStyleAttr, defaultStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed size in the layout params wins over the spec. MATCH_PARENT and WRAP_CONTENT are
        // negative, so they fall back to the spec's size, which also becomes this view's own
        // measured size.
        int parentHeight = getLayoutParams().height >= 0
                ? getLayoutParams().height : MeasureSpec.getSize(heightMeasureSpec);
        int parentWidth = getLayoutParams().width >= 0
                ? getLayoutParams().width : MeasureSpec.getSize(widthMeasureSpec);
        // AT_MOST lets each child be smaller than the header but never larger.
        int parentHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
        int parentWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);

        int usedWidth = 0;
        int usedHeight = 0;

        if (addIconView != null && addIconView.getVisibility() != GONE) {
            // With a 300px header and a 40px icon with 8px margins on each side, usedWidth becomes
            // 56, so the field is offered 300 minus 56, its own margins and this view's padding.
            measureChildWithMargins(addIconView, parentWidthMeasureSpec, usedWidth,
                    parentHeightMeasureSpec, usedHeight);
            MarginLayoutParams margins =
                    (MarginLayoutParams) addIconView.getLayoutParams();
            int childWidth = addIconView.getMeasuredWidth() + margins.rightMargin + margins.leftMargin;
            usedWidth += childWidth;
        }

        if (fieldView != null && fieldView.getVisibility() != GONE) {
            measureChildWithMargins(fieldView, parentWidthMeasureSpec, usedWidth,
                    parentHeightMeasureSpec, usedHeight);
        }

        // The children's measured sizes play no part here; the header always takes the size worked
        // out above.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        int childLeft = paddingLeft;
        int childTop = paddingTop;

        if (addIconView != null && addIconView.getVisibility() != GONE) {
            int childWidth = addIconView.getMeasuredWidth();
            int childHeight = addIconView.getMeasuredHeight();
            // This centres the icon in the padded height: a 48px header with no padding and a 24px
            // icon gives an offset of 12, so the icon spans 12 to 36. An icon taller than the
            // space gets a negative offset and overhangs both edges equally.
            int availableHeight = b - t - paddingTop - paddingBottom;
            int padding = (availableHeight - childHeight) / 2;
            MarginLayoutParams margins =
                    (MarginLayoutParams) addIconView.getLayoutParams();

            int left = childLeft + margins.leftMargin;
            int right = left + childWidth;
            int top = childTop + padding;
            int bottom = top + childHeight;
            addIconView.layout(left, top, right, bottom);
            // Adjust left boundary
            childLeft = right + margins.rightMargin;
        }

        if (fieldView != null && fieldView.getVisibility() != GONE) {
            // Layout field view
            int childWidth = fieldView.getMeasuredWidth();
            int childHeight = fieldView.getMeasuredHeight();

            // The field sits at the top padding, directly after the icon's right margin, or at the
            // left padding when no icon is shown. Its own margins are not added here.
            fieldView.layout(childLeft, childTop,
                    childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Only the first ImageView and the first FieldView are kept. Later ones, and any other
        // view type, return early and never become children.
        if (child instanceof ImageView) {
            if (addIconView != null) {
                return;
            }
            addIconView = (ImageView) child;
        } else if (child instanceof FieldView) {
            if (fieldView != null) {
                return;
            }
            fieldView = (FieldView) child;
        } else {
            return;
        }
        super.addView(child, index, params);
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        // Children added without params fill both dimensions, and the AT_MOST specs in onMeasure
        // then cap them.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, so repeated calls with the same value leave the children
        // alone. The icon is dimmed rather than disabled.
        if (isEnabled() !=enabled) {
            super.setEnabled(enabled);
            if (fieldView != null) {
                fieldView.setEnabled(enabled);
            }
            if (addIconView != null) {
                addIconView.setAlpha(enabled ? 1f : 0.27450982f);
            }
        }
    }

    /**
     * Does nothing until a FieldView has been added.
     */
    public void setRequired(boolean required) {
        if (fieldView != null) {
            fieldView.setRequired(required);
        }
    }
}

/*
 * Shows one item at a time inside an ActionView. openActionView swaps the item view out for the
 * action view, nests the item inside it and slides the item down by its own height to uncover the
 * buttons. Cancel slides it back and swaps the views back, while remove reports the stored
 * position to the DismissListener. Opening another item while one is open restores the open one
 * first, then dismisses the new one when that animation ends.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.solrafen.norranex.utils.ViewUtils;

public class ActionsItemHelper implements ActionView.Callback {
    private final DismissListener dismissListener;
    private final int animationTime;
    private final Drawable dismissDrawable;
    private final ActionView actionView;
    public final int INVALID_POSITION = -1;

    /**
     * Position and view of the item now inside the action view; they are -1 and null when none is
     * open, and isOpenActionView tests only the view.
     */
    private int currentRemovedPosition = INVALID_POSITION;
    private View currentRemovedView = null;

    //skip event touch
    private boolean existPendingRemovedView = false;

    public ActionsItemHelper(ActionView actionView, DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        this.actionView = actionView;
        animationTime = actionView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The dismiss color is read only once, here, so setDismissViewBackgroundColor must be
        // called on the action view before this helper is built.
        dismissDrawable = new ColorDrawable(actionView.getDismissViewBackgroundColor());
        this.actionView.setCallback(this);
    }

    @Override
    public void onCancel() {
        restoreDismissal(null, -1);
    }

    @Override
    public void onRemove() {
        // Reports the position and forgets the item without animating it or swapping the views
        // back.
        dismissListener.onDismiss(currentRemovedPosition);
        clearCurrentRemovedView();
    }

    public void openActionView(final View dismissView, final int dismissPosition) {
        // Set here and cleared only when an animation chain ends, so calls that arrive during an
        // animation return at once.
        if (!existPendingRemovedView) {
            existPendingRemovedView = true;
        } else {
            return;
        }

        if (isOpenActionView()) {
            restoreDismissal(dismissView, dismissPosition);
        } else {
            performDismissal(dismissView, dismissPosition);
        }
    }

    private boolean isOpenActionView() {
        return currentRemovedView != null;
    }

    private void restoreDismissal(final View dismissView, final int dismissPosition) {
        currentRemovedView.animate().translationY(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        restoreRemovedView();

                        // A non-null view means another item was tapped while this one was open;
                        // the flag stays set until that item's slide finishes.
                        if (dismissView != null) {
                            performDismissal(dismissView, dismissPosition);
                        } else {
                            existPendingRemovedView = false;
                        }
                    }
                }).start();
    }

    private void restoreRemovedView() {
        ViewUtils.setBackgroundDrawable(currentRemovedView, null);
        ViewUtils.replaceView(actionView, currentRemovedView);
        clearCurrentRemovedView();
    }

    private void clearCurrentRemovedView() {
        currentRemovedPosition = INVALID_POSITION;
        currentRemovedView = null;
    }

    private void performDismissal(View dismissView, int dismissPosition) {
        performReplaced(dismissView, dismissPosition);

        // Height is read before the slide, so the item moves fully below its slot; for example, a
        // 120px row moves down 120px.
        final int originalHeight = dismissView.getHeight();
        currentRemovedView.animate().translationY(originalHeight).alpha(1)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        existPendingRemovedView = false;
                    }
                }).start();
    }

    private void performReplaced(View dismissView, int dismissPosition) {
        currentRemovedView = dismissView;
        currentRemovedPosition = dismissPosition;

        ViewUtils.setBackgroundDrawable(dismissView, dismissDrawable);

        ViewUtils.replaceView(dismissView, actionView);
        // FrameLayout draws later children on top, so the item covers the buttons until it slides
        // away.
        actionView.addView(dismissView);
    }

    public interface DismissListener {
        void onDismiss(int position);
    }
}

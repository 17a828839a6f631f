/*
 * Provides a checkable button base that meets the SView contract by storing its frame, control id
 * and listeners, and reports each checked change to a UserInputListener. Its background comes from
 * two image URIs. Equal URIs load one bitmap for both states, while different ones load two
 * bitmaps into a StateListDrawable keyed on the checked state. The loads go through the
 * ImageLoader singleton, sized to the frame. Each finished drawable becomes the background and is
 * dimmed while the view is disabled.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.STwoStateValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TwoStateInputView<V extends STwoStateValue> extends CompoundButton
        implements CompoundButton.OnCheckedChangeListener, SCanBeChanged, SView<V> {

    protected SViewListener sViewListener = SViewListener.DUMMY;
    private static final String TAG = TwoStateInputView.class.getSimpleName();
    protected UserInputListener userInputListener;
    protected String controlId;

    private NorranexFrame frame;

    public TwoStateInputView(Context context) {
        this(context, null);
    }

    public TwoStateInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoStateInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setPadding(0, 0, 0, 0);
        // The view listens to itself, so any checked change, including one made by setChecked in
        // code, reaches onCheckedChanged.
        setOnCheckedChangeListener(this);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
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
    public void setValue(V value) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-applied because enabling or disabling does not change the background's alpha by
        // itself.
        applyBackgroundAlpha();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The new checked state is not passed on; the listener only learns that input happened.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    /**
     * setFrame must be called first, because the loaders read the frame's width and height;
     * yesImageUri must be non-null, since equals is called on it.
     */
    public void load(String yesImageUri, String noImageUri) {
        AbstractDrawableLoader.DrawableListener listener = new AbstractDrawableLoader.DrawableListener() {
            @Override
            public void onComplete(Drawable drawable) {
                ViewUtils.setBackgroundDrawable(TwoStateInputView.this, drawable);
                // A new drawable does not carry this view's dimming, so alpha is applied after
                // each background change.
                applyBackgroundAlpha();
            }
        };

        // Equal URIs would share one map key in StateListDrawableLoader, so the later put would
        // keep only the unchecked state; the single loader is used instead.
        if(yesImageUri.equals(noImageUri)) {
            new DrawableLoader(getContext().getResources(), getFrame(), listener).startLoad(yesImageUri);
        } else {
            new StateListDrawableLoader(getContext().getResources(), getFrame(), listener)
                    .startLoad(yesImageUri, noImageUri);
        }
    }

    private void applyBackgroundAlpha() {
        Drawable background = getBackground();
        if (background != null) {
            // Fully opaque when enabled, and 70 of 255 (about 27%) when disabled.
            background.setAlpha(isEnabled() ? 255 : 70);
        }
    }

    /**
     * Adapts ImageLoader callbacks: a finished bitmap is wrapped in a BitmapDrawable with the
     * given Resources and handed to onLoadDrawable, whose subclass decides when to call the
     * DrawableListener.
     */
    public static abstract class AbstractDrawableLoader implements ImageLoadingListener {

        private final NorranexFrame frame;
        private final Resources resources;
        private final DrawableListener listener;

        public AbstractDrawableLoader(Resources resources, NorranexFrame frame, DrawableListener listener) {
            this.resources = resources;
            this.listener = listener;
            this.frame = frame;
        }

        abstract void onLoadDrawable(String imageUri, Drawable drawImage);

        void fireOnComplete(Drawable drawable) {
            if (listener != null) {
                listener.onComplete(drawable);
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Failures are only logged, so the listener is not called and the background stays as
            // it was. The log holds the cause if present, else the failure type, else the URI.
            if (failReason != null && failReason.getCause() != null) {
                Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
            } else if (failReason != null && failReason.getType() != null) {
                Log.e(TAG, "Fail type: " + failReason.getType().toString());
            } else {
                Log.e(TAG, "load image failed: " + imageUri);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            Log.e(TAG, "Loading of image " + imageUri + " cancelled ");
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            final Drawable drawImage = new BitmapDrawable(resources, loadedImage);
            onLoadDrawable(imageUri, drawImage);
        }

        protected void loadIcon(String imageUri) {
            // The frame size is truncated to ints. NonViewAware with FIT_INSIDE makes ImageLoader
            // decode the bitmap to fit that box without binding it to any view.
            ImageSize imageSize = new ImageSize((int) frame.getWidth(), (int) frame.getHeight());
            ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);

            ImageLoader.getInstance().displayImage(imageUri, imageAware, this);
        }

        public interface DrawableListener {
            void onComplete(Drawable drawable);
        }
    }

    public static class DrawableLoader extends AbstractDrawableLoader {

        public DrawableLoader(Resources resources, NorranexFrame frame, DrawableListener listener) {
            super(resources, frame, listener);
        }

        void onLoadDrawable(String imageUri, final Drawable drawImage) {
            fireOnComplete(drawImage);
        }

        public void startLoad(String imageUri) {
            loadIcon(imageUri);
        }
    }

    public static class StateListDrawableLoader extends AbstractDrawableLoader {

        /**
         * A negative attribute id in a state set means that state must be absent, so STATE_NO
         * matches an unchecked button.
         */
        private static final int[] STATE_YES = new int[]{
                android.R.attr.state_checked
        };
        private static final int[] STATE_NO = new int[]{
                -android.R.attr.state_checked
        };

        /**
         * URIs still waiting for their bitmap, each mapped to the state set it will be added
         * under.
         */
        private final Map<String, int[]> iconsState = new ConcurrentHashMap<>();
        private final StateListDrawable stateListDrawable = new StateListDrawable();

        public StateListDrawableLoader(Resources resources, NorranexFrame frame, DrawableListener listener) {
            super(resources, frame, listener);
        }

        void onLoadDrawable(String imageUri, final Drawable drawImage) {
            if (iconsState.containsKey(imageUri)) {
                int[] stateSet = iconsState.remove(imageUri);
                stateListDrawable.addState(stateSet, drawImage);
            }

            // The listener is called once both entries are gone. For yes "a" and no "b" the map
            // starts as {a, b}. When "a" arrives it is added as checked, leaving {b}. When "b"
            // arrives it is added as unchecked, the map is empty and the StateListDrawable is
            // passed on.
            if (iconsState.isEmpty()) {
                fireOnComplete(stateListDrawable);
            }
        }

        public void startLoad(String yesImageUri, String noImageUri) {
            // Both entries are put before any load starts, so a bitmap that arrives at once cannot
            // empty the map after only one state.
            iconsState.put(yesImageUri,STATE_YES);
            iconsState.put(noImageUri, STATE_NO);

            loadIcon(yesImageUri);
            loadIcon(noImageUri);
        }
    }
}

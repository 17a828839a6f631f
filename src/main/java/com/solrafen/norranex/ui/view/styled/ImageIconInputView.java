/*
 * An abstract image view that serves as an input field and shows one of two things: a layered
 * background with a centred icon, or an image fetched by Universal Image Loader with rounded
 * corners. A failed load or hideImage brings the icon background back. A successful load can swap
 * in a plain background and stores the bitmap's size. Clicks are throttled and passed to
 * onClickInternal for subclasses. onCreateDrawableState adds the custom required and enabled
 * states, so required, enabled and image changes call refreshDrawableState to let the backgrounds
 * react.
 */
package com.solrafen.norranex.ui.view.styled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.validation.Validation;
import com.solrafen.norranex.ui.validation.ValidationsFactory;
import com.solrafen.norranex.ui.view.CustomViewStates;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

public abstract class ImageIconInputView<V extends SValue> extends ImageView implements
        View.OnClickListener,
        SCanBeChanged,
        SClickable,
        SView<V> {
    private static final String TAG = ImageIconInputView.class.getSimpleName();

    /**
     * Loaded once in init and kept for the view's lifetime. setIconResourceId edits its icon
     * layer, and showIcon puts it back as the background after hideIcon has replaced it, so the
     * chosen icon survives hide and show cycles.
     */
    private LayerDrawable backgroundWithIcon;
    private boolean required;
    private NorranexFrame frame;
    private String controlId;
    /**
     * Starts as DUMMY rather than null, so getSViewListener returns an object until
     * setSViewListener replaces it.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    private UserInputListener userInputListener;

    /**
     * Stays null until setSButtonClickListener is called, so subclasses must check it before use.
     */
    protected SButtonListener sButtonClickListener = null;

    @SuppressWarnings("unused")
    public ImageIconInputView(Context context) {
        super(context);
        // init runs inside the constructor and calls the overridable scaleType(), so an override
        // runs before the subclass's own fields are set and must not depend on them.
        init();
    }

    private void init() {
        setScaleType(scaleType());
        setOnClickListener(this);
        // The cast requires the resource to be a layer-list, and setIconResourceId requires that
        // list to contain a layer with id image_input_icon_layer.
        backgroundWithIcon = (LayerDrawable) ContextCompat
                .getDrawable(getContext(), R.drawable.image_input_background_with_icon);

        ViewUtils.setBackgroundDrawable(this, backgroundWithIcon);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    /**
     * Draws the resource into a square bitmap whose side is input_icon_size pixels, centres it,
     * and swaps it into the icon layer of the shared layered background.
     */
    public void setIconResourceId(int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), resourceId);
        int iconSize = getResources().getDimensionPixelOffset(R.dimen.input_icon_size);
        BitmapDrawable bitmapDrawable = drawableToBitmapDrawable(drawable, iconSize, iconSize);
        bitmapDrawable.setGravity(Gravity.CENTER);
        backgroundWithIcon.setDrawableByLayerId(R.id.image_input_icon_layer, bitmapDrawable);
        invalidate();
    }

    /**
     * setBounds stretches the drawable to the full target size, so a non-square source is
     * distorted to fit. The source drawable's bounds are also left changed.
     */
    private BitmapDrawable drawableToBitmapDrawable(Drawable drawable,
                                                    int iconDrawableWidth,
                                                    int iconDrawableHeight) {
        Bitmap bitmap = Bitmap.createBitmap(iconDrawableWidth,
                iconDrawableHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, iconDrawableWidth, iconDrawableHeight);
        drawable.draw(canvas);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Both stay null until a load succeeds with a bitmap or a setter is called. hideImage does not
     * reset them.
     */
    private Integer imageHeight;
    private Integer imageWidth;

    public void showImage(String imagePath) {
        showImage(imagePath, true);
    }

    /**
     * hideIcon decides whether a successful load swaps in the plain background without the icon
     * layer.
     */
    public void showImage(String imagePath, final boolean hideIcon) {
        // round the image corners so that they fit inside the field border
        final int imageCornerRadius = getResources().getDimensionPixelSize(R.dimen.input_field_corner_radius)
                - getResources().getDimensionPixelSize(R.dimen.input_field_border_width);

        // The image is cached on disk only and is rotated by its EXIF data. The corner radius is
        // the field radius minus the border width, for example 8 px − 2 px = 6 px.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(imageCornerRadius))
                .build();
        ImageLoader.getInstance().displayImage(imagePath, this, displayImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                // The failure type is always logged, with the cause appended when present. The
                // view then falls back to showing the icon.
                String message = reason.getType().toString();
                if (reason.getCause() != null) {
                    message += " " + reason.getCause().toString();
                }
                Log.e(TAG, message, reason.getCause());
                showIcon();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The grey-out is applied here to match the current enabled state whether or not
                // the value is empty, unlike in setEnabled.
                if (hideIcon) {
                    hideIcon();
                }
                if (loadedImage != null) {
                    ImageIconInputView.this.imageWidth = loadedImage.getWidth();
                    ImageIconInputView.this.imageHeight = loadedImage.getHeight();
                }
                setImageEnabled(isEnabled());
                refreshDrawableState();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Cancellation only logs, so the background and the image stay as they were.
                Log.e(TAG, "loading of " + imageUri + " cancelled");
            }
        });
    }

    public void hideImage() {
        // Cancelling first stops a pending load from completing later and putting the image back
        // after it has been cleared.
        ImageLoader.getInstance().cancelDisplayTask(this);

        setImageDrawable(null);
        showIcon();
    }

    public void showIcon() {
        // This clears the view's own color filter. The grey-out filter set by setImageEnabled sits
        // on the image drawable and is not touched here.
        clearColorFilter();
        ViewUtils.setBackgroundDrawable(this, backgroundWithIcon);
        refreshIcon();
    }

    public void refreshIcon() {
        refreshDrawableState();
    }

    public void hideIcon() {
        setBackgroundResource(R.drawable.image_input_background);
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    protected void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    /**
     * Does nothing at this level; subclasses decide how a value is shown.
     */
    @Override
    public void setValue(V value) {
    }

    private long lastClickMills = 0L;

    @Override
    public void onClick(View v) {
        long currentMills = System.currentTimeMillis();
        // Clicks less than 500 ms after the last accepted one are dropped. For example, if a click
        // is accepted at t=1000, one at 1400 is ignored and one at 1500 is accepted. Because
        // lastClickMills starts at 0, the first click passes.
        if (currentMills - lastClickMills >= 500) {
            lastClickMills = currentMills;
            onClickInternal(v);
        }
    }

    /**
     * Empty hook for subclasses; only throttled clicks reach it.
     */
    protected void onClickInternal(View v) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The image's filter is changed only when the value is non-empty; otherwise any existing
        // filter stays.
        if (isNotEmpty()) {
            setImageEnabled(enabled);
        }
        refreshDrawableState();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * Disabled turns the current image drawable grey by setting its saturation to 0, and enabled
     * removes the filter. With no drawable, nothing happens.
     */
    private void setImageEnabled(boolean enabled) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (!enabled) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                drawable.setColorFilter(cf);
            } else {
                drawable.clearColorFilter();
            }
        }
    }

    private boolean isNotEmpty() {
        V value = getValue();
        return value != null && !value.isEmpty();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves two extra slots for the custom states merged below, since mergeDrawableStates
        // writes into that spare room.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        if (isViewEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
        }

        return drawableState;
    }

    /**
     * Not required gives false. Required with a null value gives true. Required with a value gives
     * true only when the empty validator returns a non-zero status.
     */
    protected boolean needRequiredState() {
        boolean needRequiredState = false;
        if (required) {
            needRequiredState = true;
            if (getValue() != null) {
                Validation emptyValidator = ValidationsFactory.empty();
                if (emptyValidator.validate(getValue()).getStatus() != 0) {
                    needRequiredState = true;
                } else {
                    needRequiredState = false;
                }
            }
        }
        return needRequiredState;
    }

    /**
     * Size of the last successfully loaded bitmap, or null if none has loaded yet.
     */
    protected Integer getImageHeight() {
        return imageHeight;
    }

    protected Integer getImageWidth() {
        return imageWidth;
    }

    protected void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected SViewListener getSViewListener() {
        return sViewListener;
    }

    /**
     * Default is CENTER_CROP; this is called from the constructor.
     */
    protected ScaleType scaleType() {
        return ScaleType.CENTER_CROP;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        sButtonClickListener = listener;
    }
}

/*
 * Implements a toggle button bound to a boolean form control, configured by createView from a
 * BooleanInput. In DEFAULT mode it shows yes/no text labels. In CHECKBOX mode it loads the yes and
 * no images through Universal Image Loader, keeps the bitmaps by URI, and draws the matching one
 * as its background. setValue changes the check state without running onCheckedChanged, while a
 * user toggle goes through onCheckedChanged, which updates the stored value and notifies both
 * listeners.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBooleanValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SBooleanInputView extends ToggleButton implements CompoundButton.OnCheckedChangeListener, ImageLoadingListener, SCanBeChanged, SCanBeCleared, SView<SBooleanValue> {

    private static final String TAG = SBooleanInputView.class.getName();
    private BooleanInput input;
    private String controlId;
    private SBooleanValue value;
    private NorranexFrame frame;
    private SBooleanValue defaultValue;
    private UserInputListener userInputListener;
    /**
     * Starts as DUMMY so callers can test wantReceive without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Bitmaps keyed by image URI, written by load callbacks and read when drawing; until an image
     * arrives, get returns null.
     */
    private Map<String, Bitmap> icons = new ConcurrentHashMap<String, Bitmap>();

    public SBooleanInputView(Context context) {
        super(context);
        // Each constructor clears the state-list animator, so every instance lacks it whichever
        // constructor created it.
        removeAnimator();
    }

    public SBooleanInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeAnimator();
    }

    public SBooleanInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        removeAnimator();
    }

    private void removeAnimator() {
        ViewUtils.clearStateListAnimator(this);
    }

    public static SView createView(Context context, BooleanInput input) {
        SBooleanInputView button = new SBooleanInputView(context);
        button.input = input;
        button.setControlId(input.getControlId());
        button.setTypeface(StylingUtils.getTypeFaceOneOf(input.getCustomFontName()), StylingUtils.getStyleByName(input.getCustomFontStyle()));
        button.setPadding(0, 0, 0, 0);
        // Must run before the CHECKBOX branch, because loadIcon sizes the request from getFrame().
        button.setFrame(input.getFrame());
        switch (input.getType()) {
            case DEFAULT:
                button.setLabelView(input);
                break;
            case CHECKBOX:
                button.setLabelView(input);
                // Both images are requested; each completion stores its bitmap and redraws, so the
                // right image shows whichever finishes first.
                button.loadIcon(input.getNoImage());
                button.loadIcon(input.getYesImage());
                break;
        }
        // The button listens to itself, so every check toggle routes into onCheckedChanged.
        button.setOnCheckedChangeListener(button);
        return button;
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
    public SBooleanValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBooleanValue value) {
        // Keeps the result of clone(getControlId()); later toggles mutate this stored object, not
        // the argument.
        this.value = value.clone(getControlId());
        // Detaching the listener stops setChecked from calling onCheckedChanged, which would mark
        // the value non-empty and report user input for a programmatic change.
        setOnCheckedChangeListener(null);
        // An empty value shows unchecked even if its flag is true; clear() passes createEmpty(),
        // so the button ends unchecked.
        setChecked(this.value.isChecked() && !this.value.isEmpty());
        setOnCheckedChangeListener(this);

        switch (input.getType()) {
            case DEFAULT:
                setText(isChecked() ? input.getYesLabel() : input.getNoLabel());
                break;
            case CHECKBOX:
                setImageView(isChecked() ? icons.get(input.getYesImage()) : icons.get(input.getNoImage()));
                break;
        }

        // Only the SView listener hears programmatic changes; userInputListener is left out,
        // unlike in onCheckedChanged.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is called only on a real change, but CHECKBOX mode reapplies the alpha every time.
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
        }
        if (input.getType() == BooleanInput.BooleanInputType.CHECKBOX) {
            applyBackgroundAlpha();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private void applyBackgroundAlpha() {
        // Enabled draws at full opacity 255; disabled at 70 of 255, about 27%, so the image looks
        // dimmed.
        getBackground().setAlpha(isEnabled() ? 255 : 70);
    }

    public SBooleanValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SBooleanValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes straight into the value held since setValue, so getValue reflects the toggle at
        // once.
        value.setChecked(isChecked);
        switch (input.getType()) {
            case DEFAULT:
                setText(isChecked ? input.getYesLabel() : input.getNoLabel());
                break;
            case CHECKBOX:
                setImageView(isChecked ? icons.get(input.getYesImage()) : icons.get(input.getNoImage()));
                break;
        }
        // Any user toggle, even back to unchecked, records an explicit answer, so isEmpty turns
        // false.
        value.setEmpty(false);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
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
    public void clear() {
        setValue(SBooleanValue.createEmpty());
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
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
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    private void setLabelView(BooleanInput input) {
        // Null labels become empty strings for the ToggleButton's on/off text.
        setTextOn(input.getYesLabel() != null ? input.getYesLabel() : "");
        setTextOff(input.getNoLabel() != null ? input.getNoLabel() : "");
    }

    @SuppressWarnings("deprecation")
    private void setImageView(Bitmap bitmap) {
        // bitmap may be null when its icon has not loaded yet.
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        setBackgroundDrawable(drawable);
        // A new drawable starts at full alpha, so dimming for a disabled view is applied again
        // here.
        applyBackgroundAlpha();
        invalidate();
        refreshDrawableState();
    }

    private void updateView() {
        // Uses the rule from setValue: a null, empty or unchecked value shows the no image; only
        // checked and non-empty shows the yes image.
        if (value == null) {
            setImageView(icons.get(input.getNoImage()));
        } else {
            if (!value.isChecked() || value.isEmpty()) {
                setImageView(icons.get(input.getNoImage()));
            } else {
                setImageView(icons.get(input.getYesImage()));
            }
        }
    }

    public void loadIcon(String imageUri) {
        // Frame sizes are truncated to int, e.g. 48.7 becomes 48; NonViewAware with FIT_INSIDE
        // decodes the bitmap to fit that box without a target view.
        ImageSize imageSize = new ImageSize((int) getFrame().getWidth(), (int) getFrame().getHeight());
        ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);
        ImageLoader.getInstance().displayImage(imageUri, imageAware, this);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Logs the cause with its stack trace when one exists, otherwise only the URI.
        if (failReason != null && failReason.getCause() != null) {
            Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
        } else {
            Log.e(TAG, "load image failed: " + imageUri);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // put replaces any earlier bitmap for the URI; if yes and no share a URI, one entry serves
        // both.
        icons.put(imageUri, loadedImage);
        updateView();
        applyBackgroundAlpha();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // A cancelled load is only logged; that icon stays missing in the map.
        Log.e(TAG, "Loading of image " + imageUri + " cancelled " + getControlId());
    }
}

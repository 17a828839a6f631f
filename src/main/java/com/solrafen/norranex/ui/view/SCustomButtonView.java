/*
 * Turns a config Control into an Android button that shows either text or an image icon. The
 * constructor runs init, which stores the frame and id and picks the button type and theme, and
 * then applyTheme, which styles text buttons. setValue puts the value's text on the button or
 * starts an asynchronous icon load through Universal Image Loader, then checkEnable recomputes the
 * enabled state from the login state. Enabled state, alpha and visibility are mirrored onto an
 * optional linked label, whose touches are forwarded to the button. Clicks go to an
 * SButtonListener, and activity results go to a WaitActivityResult delegate.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.config.controls.RemoveAccountButton;
import com.solrafen.norranex.config.controls.SignupButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.interfaces.HasLinkedLabel;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.drawable.CustomStateListDrawable;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

/**
 * T is the value shown on the button; CONTROL is the config control it was built from.
 */
public class SCustomButtonView<T extends SImageValue, CONTROL extends Control> extends Button implements OnClickListener,
        HasLinkedLabel, SClickable, SView<T>, WaitActivityResult {

    public static final String TAG = SCustomButtonView.class.getSimpleName();
    private CONTROL control;
    private String controlId;
    private NorranexFrame frame;
    protected T value;
    /**
     * Delegate for activity results; while it is null, onActivityResult returns false.
     */
    private WaitActivityResult waitActivityResult;
    protected ButtonType buttonType;
    private ButtonTheme theme;
    private SButtonListener listener;
    /**
     * Cast to View wherever it is used, so any label passed in must also be a View.
     */
    private SView linkedLabel;

    public CONTROL getControl() {
        return control;
    }

    @SuppressWarnings({"unchecked", "ResourceType"})
    public SCustomButtonView(Context context, CONTROL control) {
        super(context);
        this.control = control;
        // init must run first because applyTheme reads the buttonType and theme fields that init
        // sets.
        init();
        applyTheme();
    }

    protected void init() {
        setFrame(control.getFrame());
        setControlId(control.getControlId());

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ControlType controlType = control.getControlType();
        // Only BUTTON_TEXT produces a text button; every other control type becomes an image
        // button.
        if (ControlType.BUTTON_TEXT.equals(controlType)) {
            buttonType = ButtonType.TEXT_BUTTON;
        } else {
            buttonType = ButtonType.IMAGE_BUTTON;
        }
        // Image buttons always take the app-wide button theme, even if the control has its own;
        // text buttons use the app theme only when the control's theme is null.
        if (ButtonType.TEXT_BUTTON.equals(buttonType) && control.getTheme() != null) {
            theme = control.getTheme();
        } else {
            theme = NorranexApplication.getAppTheme().getButtonTheme();
        }
        ViewUtils.clearStateListAnimator(this);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);

        setClickable(true);
        setOnClickListener(this);
    }

    private void applyTheme() {
        // Image buttons skip padding, text color, background and font; their background is set
        // later from the loaded icon in setIconImageButton.
        if (!ButtonType.IMAGE_BUTTON.equals(buttonType)) {
            setFocusable(false);
            int paddingHorizontal = getTheme().getTextPaddingHorizontal();
            int paddingVertical = getTheme().getTextPaddingVertical();
            this.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            setTextColor(getTheme().getTextColor());
            ViewUtils.setBackgroundDrawable(this, getTheme().getBackgroundDrawable());
            initFont();
        }
    }

    private void initFont() {
        // Size is in pixels: (initTextSize - 2) * scale, so an initTextSize of 16 with a scale of
        // 1.5 gives 21 px.
        double textSize = (NorranexApplication.getConfig().getInitTextSize() - 2f) * NorranexApplication.getConfig().getScale();
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);

        // Uses the control's font name if it has one, else the app's global font, with "Verdana"
        // passed as a second choice.
        String customFontName = control.getCustomFontName();
        if (customFontName == null) {
            customFontName = NorranexApplication.getAppTheme().getGlobalFont();
        }
        Typeface typeFaceOneOf = StylingUtils.getTypeFaceOneOf(customFontName, "Verdana");
        this.setTypeface(typeFaceOneOf);
    }

    /**
     * Starts from the current enabled state and overrides it only for login-related controls found
     * by the value's control id; all other controls keep their state. This needs value to be set,
     * so it is called at the end of setValue.
     */
    public void checkEnable() {
        boolean enabled = isEnabled();
        Control button = NorranexApplication.getConfig().getControlById(value.getControlId());
        if (button instanceof LoginButton ||
                button instanceof SignupButton ||
                button instanceof LoginControl) {
            UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
            // Reference comparison against the EMPTY_USER sentinel: login, signup and login
            // controls are enabled only while no user is logged in.
            enabled = userInfo == UserLoginInfo.EMPTY_USER;
        }
        if (button instanceof LogoutButton ||
                button instanceof RemoveAccountButton) {
            UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
            // Logout and remove-account buttons are the reverse: enabled only while a user is
            // logged in.
            enabled = userInfo != UserLoginInfo.EMPTY_USER;
        }
        setEnabled(enabled);
    }
    @Override
    public boolean onActivityResult(SBundle resultData) {
        return waitActivityResult != null && waitActivityResult.onActivityResult(resultData);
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
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        // The value is stored before the switch so that checkEnable can read its control id.
        this.value = value;
        switch (buttonType) {
            case TEXT_BUTTON:
                setText(value.getTextValue());
                break;
            case IMAGE_BUTTON:
                // An empty path keeps whatever icon is already shown; the path itself must not be
                // null.
                if (!value.getPath().isEmpty()) {
                    setIcon(value.getPath());
                }
                break;
        }
        checkEnable();
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, so alpha, clickability and the label are updated just on
        // transitions.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);

            // The same disabled alpha is applied to the button and to its linked label.
            float alpha = enabled ? 1f : 0.27450982f;
            setAlpha(alpha);
            // Also clears clickability, so a disabled button takes no clicks even when its label
            // forwards touches.
            setClickable(enabled);

            if (linkedLabel != null) {
                linkedLabel.setViewEnabled(enabled);
                ((View) linkedLabel).setAlpha(alpha);
            }
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisibility(int visibility) {
        // The label follows every later visibility change, which replaces the INVISIBLE state that
        // setLinkedLabel gives labels of text buttons.
        super.setVisibility(visibility);
        if (linkedLabel != null) {
            ((View) linkedLabel).setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener a click does nothing.
        if (listener != null) {
            listener.onSButtonClick(this);
        }
    }

    public WaitActivityResult getWaitActivityResult() {
        return waitActivityResult;
    }

    public void setWaitActivityResult(WaitActivityResult waitActivityResult) {
        this.waitActivityResult = waitActivityResult;
    }

    private int linesInText(String text) {
        // Counts "\n" plus one, so "a\nb" gives 2; null or empty text counts as 1 line.
        return StringUtils.isNotEmpty(text) ? StringUtils.countMatches(text, "\n") + 1 : 1;
    }

    public void setText(String textValue) {
        int linesInText = linesInText(textValue);
        // Single-line mode only for one line; setLines fixes the height to the counted number of
        // lines.
        setSingleLine(linesInText == 1);
        setLines(linesInText);
        if (!StringUtils.isEmpty(textValue)) {
            // Replaces "\n" with the platform line separator before the text is shown.
            textValue = textValue.replace("\n", System.getProperty("line.separator"));
        }
        super.setText(textValue);

    }

    protected void setIcon(final String imageUrl) {
        // The frame's width and height are truncated to ints, so a 120.7 x 48.2 frame asks for a
        // 120 x 48 image.
        ImageSize targetSize = new ImageSize((int) getFrame().getWidth(), (int) getFrame().getHeight());

        // NonViewAware lets the loader decode the bitmap without attaching it to any view; the
        // result is applied in onLoadingComplete instead.
        final ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.FIT_INSIDE);
        ImageLoader.getInstance().displayImage(imageUrl, imageAware, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Logs the most specific detail available: the cause with its stack trace, else
                // the failure type, else just the URI.
                if (failReason != null && failReason.getCause() != null) {
                    Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
                } else if (failReason != null && failReason.getType() != null) {
                    Log.e(TAG, "Fail type: " + failReason.getType().toString());
                } else {
                    Log.e(TAG, "load image failed: " + imageUri);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Wraps the bitmap with this view's resources so it is drawn at the screen's
                // density.
                Drawable drawImage = new BitmapDrawable(getContext().getResources(), loadedImage);
                setIconImageButton(drawImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // The control id is included so that the cancelled button can be identified.
                Log.e(TAG, "Loading of image " + imageUri + " cancelled " + getControlId());
            }

        });
    }

    private void setIconImageButton(Drawable normalIcon) {
        // A press color of -1 counts as unset and is replaced by a fixed fallback color.
        int pressColor = getTheme().getPressColor();
        CustomStateListDrawable stateListDrawable = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);
        stateListDrawable.setPressColor(pressColor == -1 ? 0xFFFFBB00 : pressColor);
        // The pressed entry and the catch-all entry hold the same bitmap, so the press color is
        // the only thing that can make the pressed state look different.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, normalIcon);
        stateListDrawable.addState(StateSet.WILD_CARD, normalIcon);

        ViewUtils.setBackgroundDrawable(this, stateListDrawable);
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public ButtonTheme getTheme() {
        return theme;
    }

    /**
     * A theme set after construction is not re-applied to text styling; only setIconImageButton
     * reads it later.
     */
    public void setTheme(ButtonTheme theme) {
        this.theme = theme;
    }

    /**
     * Chosen once in init from the control type; it decides how setValue, applyTheme and
     * setLinkedLabel behave.
     */
    public enum ButtonType {
        TEXT_BUTTON,
        IMAGE_BUTTON
    }

    public SButtonListener getSButtonClickListener() {
        return listener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.listener = sButtonClickListener;
    }

    public SView getLinkedLabel() {
        return linkedLabel;
    }

    @Override
    public void setLinkedLabel(SView linkedLabel) {
        // Touches on the label are sent through this button's dispatchTouchEvent, so tapping the
        // label acts as tapping the button, and the label gets the button's return value.
        this.linkedLabel = linkedLabel;
        if (this.linkedLabel != null) {
            ((View) this.linkedLabel).setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return SCustomButtonView.this.dispatchTouchEvent(event);
                }
            });
        }
        // Text buttons hide the label with INVISIBLE, which keeps its layout space. Image buttons
        // copy the current enabled state, visibility and alpha onto it now, because setEnabled
        // only updates the label on later changes.
        switch (buttonType) {
            case TEXT_BUTTON:
                if (linkedLabel != null) {
                    ((View) linkedLabel).setVisibility(View.INVISIBLE);
                }
                break;
            case IMAGE_BUTTON:
                if (linkedLabel != null) {
                    boolean enabled = isEnabled();
                    linkedLabel.setViewEnabled(enabled);
                    float alpha = enabled ? 1f : 0.27450982f;

                    ((View) linkedLabel).setVisibility(getVisibility());
                    ((View) linkedLabel).setAlpha(alpha);
                }
                break;
        }
    }
}

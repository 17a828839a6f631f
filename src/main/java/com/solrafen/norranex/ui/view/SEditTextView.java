/*
 * Builds a composite text field. It is a vertical LinearLayout whose first child is a horizontal
 * row (InputLayout) holding a group of views, an AutoCompleteTextView, and a second group of
 * views; an optional instructions view is added below the row. The styling comes from an input
 * theme, looked up once in the constructor and scaled by the config's scale. Each text change goes
 * through StateTextWatcher. It refreshes the row's drawable states (required and empty, enabled),
 * reports typing to the user-input listener and, with auto extension on, resizes the field after
 * layout. Most TextView and listener calls are forwarded to the inner text.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.InputTheme;
import com.solrafen.norranex.config.themes.common.Font;
import com.solrafen.norranex.config.themes.common.Padding;
import com.solrafen.norranex.interfaces.HasInputHistory;
import com.solrafen.norranex.ui.listeners.UserInputListener;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * A text field styled by an input theme of the config: the text (with the values entered before
 * offered while typing, when the input keeps a history) between two groups that subclasses fill
 * with their own views (beforeTextGroup, afterTextGroup), on the theme's background, which shows
 * the field as focused, required (and still empty) or disabled. The instructions of the input,
 * when it has some, are shown under the field.
 * <p/>
 * The TextView methods that the inputs use are passed on to the text.
 */
public class SEditTextView extends LinearLayout implements HasInputHistory, SCanBeChanged {
    /**
     * Theme used when the requested name is null or is not found in the app theme.
     */
    private static final String DEFAULT_THEME_NAME = "defaultInputTheme";

    protected String controlId;
    protected NorranexFrame frame;
    /**
     * Subclasses add their own views to these groups; setViewEnabled switches the direct children
     * of both groups along with the text.
     */
    protected LinearLayout beforeTextGroup;
    protected LinearLayout afterTextGroup;

    private InputTheme theme;
    private InputLayout inputLayout;
    private InputText editText;
    private boolean required;
    private boolean viewEnabled = true;
    private boolean historyEnabled;
    /**
     * Height bounds for adjustHeight, in pixels; a maxHeight of 0 means there is no upper limit.
     */
    private boolean autoExtension;
    private int minHeight;
    private int maxHeight;
    private InstructionsPresenter instructionsPresenter;
    private KeyPreImeListener keyPreImeListener;
    private UserInputListener userInputListener;

    public SEditTextView(Context context, String themeName) {
        super(context);
        // The theme must be set before init, because applyTheme reads it.
        theme = findTheme(themeName);
        init(context);
    }

    public SEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        theme = findTheme(null);
        init(context);
    }

    /**
     * Tries the named theme, then the app theme's default-named one, and then
     * InputTheme.getDefaultInputTheme(). A null name, an unknown name or a missing app theme each
     * end in these fallbacks.
     */
    private static InputTheme findTheme(String themeName) {
        InputTheme result = null;
        AppTheme appTheme = NorranexApplication.getAppTheme();
        if (appTheme != null) {
            if (themeName != null) {
                result = appTheme.getInputThemeByName(themeName);
            }
            if (result == null) {
                result = appTheme.getInputThemeByName(DEFAULT_THEME_NAME);
            }
        }
        return result != null ? result : InputTheme.getDefaultInputTheme();
    }

    private static double getScale() {
        Config config = NorranexApplication.getConfig();
        // A scale of 1 when no config is loaded, so theme sizes are used as they are.
        return config != null ? config.getScale() : 1;
    }

    /**
     * The order matters: editText must exist before applyTheme sets its size and color. The row is
     * added through super.addView with height 0 and weight 1, so it fills whatever height the
     * instructions view leaves.
     */
    protected void init(Context context) {
        setOrientation(VERTICAL);

        inputLayout = new InputLayout(context);
        inputLayout.setOrientation(HORIZONTAL);
        // Lets the row take on the states of its children, such as the text's focus, so the row's
        // background can show them.
        inputLayout.setAddStatesFromChildren(true);
        inputLayout.setGravity(Gravity.CENTER_VERTICAL);
        super.addView(inputLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        beforeTextGroup = new LinearLayout(context);
        beforeTextGroup.setOrientation(HORIZONTAL);
        beforeTextGroup.setGravity(Gravity.CENTER_VERTICAL);
        inputLayout.addView(beforeTextGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        editText = new InputText(context);
        // The text has no background or padding of its own; the row's background and padding frame
        // the whole field.
        editText.setBackgroundDrawable(null);
        editText.setPadding(0, 0, 0, 0);
        // History suggestions appear after the first typed character.
        editText.setThreshold(1);
        editText.addTextChangedListener(new StateTextWatcher());
        inputLayout.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        afterTextGroup = new LinearLayout(context);
        afterTextGroup.setOrientation(HORIZONTAL);
        afterTextGroup.setGravity(Gravity.CENTER_VERTICAL);
        inputLayout.addView(afterTextGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        applyTheme();
    }

    private void applyTheme() {
        // Padding and font size are theme values times the config scale, truncated to int; padding
        // 8 at scale 1.5 gives 12 px.
        double scale = getScale();
        Padding padding = theme.getPadding();
        if (padding != null) {
            inputLayout.setPadding((int) (padding.getLeft() * scale), (int) (padding.getTop() * scale),
                    (int) (padding.getRight() * scale), (int) (padding.getBottom() * scale));
        }
        Font font = theme.getFont();
        if (font != null) {
            if (font.getSize() > 0) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (font.getSize() * scale));
            }
            if (font.getColor() != null) {
                // Goes through setTextColor so the color also gets the theme's disabled variant.
                setTextColor(font.getColor().getValue());
            }
        }
        setShowBackground(true);
    }

    /**
     * @param showBackground whether the field is drawn on the theme's background
     */
    public void setShowBackground(boolean showBackground) {
        inputLayout.setBackgroundDrawable(showBackground ? theme.getBackgroundDrawable((int) getScale()) : null);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable background) {
        // inputLayout is still null while the LinearLayout constructor runs, so calls made that
        // early set the outer background instead.
        if (inputLayout != null) {
            // the background of the field itself, not of the instructions under it
            inputLayout.setBackgroundDrawable(background);
        } else {
            super.setBackgroundDrawable(background);
        }
    }

    // ---- required and enabled states -----------------------------------------------------------

    public void setRequired(boolean required) {
        this.required = required;
        // Refreshing the drawable state lets the background show the required look at once.
        updateState();
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * @return whether the field is shown as required now: it is required and still empty
     */
    protected boolean needRequiredState() {
        // StringUtils.isEmpty treats null and zero-length text as empty; text made only of spaces
        // counts as filled.
        return required && StringUtils.isEmpty(getText());
    }

    protected void updateState() {
        // Guards calls made before init has built the row.
        if (inputLayout != null) {
            inputLayout.refreshDrawableState();
        }
    }

    public boolean isViewEnabled() {
        return viewEnabled;
    }

    /**
     * Only the direct children of the two groups are switched, so views nested deeper keep their
     * own state. The drawable state is then refreshed so the background shows the new enabled
     * state.
     */
    public void setViewEnabled(boolean isEnabled) {
        viewEnabled = isEnabled;
        editText.setEnabled(isEnabled);
        setChildrenEnabled(beforeTextGroup, isEnabled);
        setChildrenEnabled(afterTextGroup, isEnabled);
        updateState();
    }

    private static void setChildrenEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    // ---- instructions ---------------------------------------------------------------------------

    public InstructionsPresenter getInstructionsPresenter() {
        return instructionsPresenter;
    }

    /**
     * Shows the view of the presenter (the instructions of the input) under the field.
     */
    public void setInstructionsPresenter(InstructionsPresenter presenter) {
        // The old presenter's view is removed first, so only one instructions view sits under the
        // field.
        if (instructionsPresenter != null) {
            removeView(instructionsPresenter.getView());
        }
        instructionsPresenter = presenter;
        if (presenter != null) {
            View view = presenter.getView();
            // Layout params the view already has are kept; otherwise it spans the full width with
            // its own height.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // super.addView puts the view after the row; it starts with its error hidden.
            super.addView(view, params);
            presenter.hideError();
        }
    }

    // ---- height that follows the text ----------------------------------------------------------

    /**
     * @param autoExtension whether the field grows with its text, from the min up to the max height
     */
    public void setAutoExtension(boolean autoExtension) {
        this.autoExtension = autoExtension;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        // Also sets it as the view's minimum height for layout, beyond its use as the lower bound
        // in adjustHeight.
        setMinimumHeight(minHeight);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Measures the text at its current width with unbounded height. It adds the vertical padding
     * of the row and of this view, plus the instructions height unless that view is GONE, then
     * clamps the sum to the min and to the max when positive. Example: text 120, paddings 8 and 8,
     * instructions 30, min 100, max 150 gives 166, which is clamped to 150.
     */
    private void adjustHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        int width = editText.getWidth();
        // Does nothing before the first layout (width 0) or without layout params;
        // afterTextChanged posts the call so that it runs after layout.
        if (!autoExtension || params == null || width <= 0) {
            return;
        }
        editText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = editText.getMeasuredHeight() + inputLayout.getPaddingTop() + inputLayout.getPaddingBottom()
                + getPaddingTop() + getPaddingBottom();
        if (instructionsPresenter != null && instructionsPresenter.getView().getVisibility() != GONE) {
            height += instructionsPresenter.getView().getHeight();
        }
        if (height < minHeight) {
            height = minHeight;
        }
        if (maxHeight > 0 && height > maxHeight) {
            height = maxHeight;
        }
        // Skips setLayoutParams, and the layout pass it asks for, when the height has not changed.
        if (params.height != height) {
            params.height = height;
            setLayoutParams(params);
        }
    }

    // ---- history of the input -------------------------------------------------------------------

    @Override
    public boolean isHistoryEnabled() {
        return historyEnabled;
    }

    @Override
    public void setHistoryEnabled(boolean historyEnabled) {
        this.historyEnabled = historyEnabled;
        // Turning history off drops the adapter, so suggestions stop at once.
        if (!historyEnabled) {
            editText.setAdapter(null);
        }
    }

    @Override
    public void setInputHistory(List<String> history) {
        // Ignored while history is off, so call setHistoryEnabled(true) before this method.
        if (historyEnabled) {
            editText.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, history));
        }
    }

    // ---- listeners ------------------------------------------------------------------------------

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        // The listener is set on this layout and, wrapped, on the inner text, so a click on either
        // one reaches it.
        super.setOnClickListener(listener);
        if (listener == null) {
            editText.setOnClickListener(null);
        } else {
            // a click on the text is a click on the field
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes this view, not the inner text, so a listener such as
                    // SDateInputView.onClick sees the field.
                    listener.onClick(SEditTextView.this);
                }
            });
        }
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Touch, focus and editor listeners are set on the inner text, not on this layout.
        editText.setOnTouchListener(listener);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    // ---- the TextView methods, passed on to the text --------------------------------------------

    @Override
    public Editable getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setTextSize(int unit, float size) {
        editText.setTextSize(unit, size);
    }

    public void setTextColor(int color) {
        // The disabled state set comes first; the empty state set matches any state, so it must
        // come last or it would hide the disabled color.
        editText.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{theme.getDisabledFontColor(), color}));
    }

    public void setTypeface(Typeface typeface) {
        editText.setTypeface(typeface);
    }

    public void setTypeface(Typeface typeface, int style) {
        editText.setTypeface(typeface, style);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public int getInputType() {
        return editText.getInputType();
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setSingleLine() {
        editText.setSingleLine();
    }

    public void setCursorVisible(boolean visible) {
        editText.setCursorVisible(visible);
    }

    @Override
    public void setGravity(int gravity) {
        // editText is null during the LinearLayout constructor, so calls made then fall back to
        // the layout's own gravity.
        if (editText != null) {
            editText.setGravity(gravity);
        } else {
            super.setGravity(gravity);
        }
    }

    @Override
    public int getGravity() {
        // Unlike the setter, there is no null guard, so this only works after init.
        return editText.getGravity();
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Sets the flag on both this layout and the text, so that a non-focusable field cannot be
        // focused through its text either.
        super.setFocusable(focusable);
        if (editText != null) {
            editText.setFocusable(focusable);
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        if (editText != null) {
            editText.setFocusableInTouchMode(focusableInTouchMode);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (editText != null) {
            editText.setClickable(clickable);
        }
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
        if (editText != null) {
            editText.setLongClickable(longClickable);
        }
    }

    // ---- inner views ----------------------------------------------------------------------------

    private class StateTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The required look depends on whether the text is empty, so it is refreshed after
            // every change.
            updateState();
            // Input is reported only while the text has focus, so setText calls made from code
            // while the field is unfocused are not counted as user input.
            if (editText.hasFocus() && userInputListener != null) {
                userInputListener.onUserInput();
            }
            if (autoExtension) {
                // Posted so that adjustHeight measures after the layout has caught up with the new
                // text.
                post(new Runnable() {
                    @Override
                    public void run() {
                        adjustHeight();
                    }
                });
            }
        }
    }

    /**
     * The row of the field; its background takes the state of the text (focused) and of the input
     * (required, enabled).
     */
    private class InputLayout extends LinearLayout {

        InputLayout(Context context) {
            super(context);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // Asks for two extra slots, one for each custom state merged below.
            int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
            // editText is still null while the row is created in init, and needRequiredState reads
            // its text.
            if (editText != null && needRequiredState()) {
                mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
            }
            if (isViewEnabled()) {
                mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
            }
            return drawableState;
        }
    }

    /**
     * The text; it tells the key pre-ime listener of keys before the keyboard gets them.
     */
    private class InputText extends AutoCompleteTextView {

        InputText(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // The listener is only notified and cannot consume the key; the default handling
            // always runs afterwards.
            if (keyPreImeListener != null) {
                keyPreImeListener.onKeyPreIme(keyCode, event);
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}

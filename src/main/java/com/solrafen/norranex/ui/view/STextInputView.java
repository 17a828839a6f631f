/*
 * Builds and runs a configurable text field whose keyboard type, validation rules and text
 * watchers are chosen in createView from the data type of a TextInput control. Text watchers copy
 * the edited text into the held SValue and call postOnValueChanged. That method delays validation
 * and listener notification by 700 ms, or validates at once when the listener does not want
 * values. For currency fields, a focus listener swaps between plain decimal text while editing and
 * formatted currency text otherwise, and changes which watcher is attached. The watchers change
 * nothing until setValue has given the view an SValue.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.Instructions;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.interfaces.LazyView;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.validation.CompoundValidation;
import com.solrafen.norranex.ui.validation.Validation;
import com.solrafen.norranex.ui.validation.ValidationResult;
import com.solrafen.norranex.ui.validation.ValidationsFactory;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class STextInputView extends SEditTextView implements LazyView, SCanBeCleared, SView<SValue> {
    private static final String TAG = STextInputView.class.getName();
    /**
     * Current value, null until setValue runs; the text watchers change this object in place on
     * every edit.
     */
    private SValue value;
    /**
     * Starts as SViewListener.DUMMY, so notifySViewListener can call it before a real listener is
     * set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SValue defaultValue;
    private DataType dataType;
    /**
     * Created on the constructing thread's looper and used only to delay and cancel the
     * value-changed callback.
     */
    private Handler handler = new Handler();
    /**
     * Left null when createView adds no rule, which makes validate() a no-op and keeps
     * needRequiredState from depending on isValid.
     */
    private Validation validation;
    /**
     * Starts true, so an unvalidated field does not count as failing until validate() runs.
     */
    private boolean isValid = true;
    /**
     * Set only for CURRENCY fields; the formatter and the value listener below are swapped in and
     * out on focus changes.
     */
    protected CurrencyFormatter currencyFormatter;
    protected TextValueChangeListener textValueChangeListener;

    public STextInputView(Context context, String themeName) {
        super(context, themeName);
    }

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        final SValue value = getValue();
        callback.onValueReceived(value);
    }

    public static SView createView(Context context, TextInput control) {
        final STextInputView textView = new STextInputView(context, control.getInputThemeName());
        textView.setControlId(control.getControlId());
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            textView.setHint(control.getPlaceHolder());
        }
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setRequired(control.isRequired());
        // The default is only stored here; it does not put any text in the field.
        if (StringUtils.isNotBlank(control.getDefaultValue())) {
            final SValue defaultValue = new SValue();
            defaultValue.setTextValue(control.getDefaultValue());
            textView.setDefaultValue(defaultValue);
        }
        final DataType dataType = control.getDataType();
        textView.setDataType(dataType);
        final CompoundValidation validation = new CompoundValidation();
        // Number and currency share a signed decimal keypad; currency gets its extra watchers
        // further down.
        if (DataType.NUMBER.equals(dataType) || DataType.CURRENCY.equals(dataType)) {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (DataType.WEB_SITE.equals(dataType)) {
            textView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
            );

            validation.add(ValidationsFactory.webAddress());
        } else if (DataType.PHONE.equals(dataType)) {
            textView.setInputType(InputType.TYPE_CLASS_PHONE);

            validation.add(ValidationsFactory.phone());
        } else if (DataType.EMAIL.equals(dataType)) {
            textView.setInputType( InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT );

            validation.add(ValidationsFactory.email());
        } else if (DataType.TEXT.equals(dataType)) {
            // TYPE_NULL is zero, so the flags below build the input type from nothing.
            int inputType = InputType.TYPE_NULL;
            if (control.isScrollable()) {
                textView.setAutoExtension(control.getAutoExtension());
                textView.setMaxHeight(control.getMaxHeight());
                // The frame height is cast to int, so a fractional height is truncated for the
                // minimum height.
                textView.setMinHeight((int) control.getFrame().getHeight());
                inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_CLASS_TEXT;

                textView.setGravity(Gravity.TOP|Gravity.LEFT);
                // While the field has focus, the parent is asked not to intercept touches, so a
                // drag scrolls the multi-line text instead of an enclosing scroll container. The
                // request is released on ACTION_UP. Returning false lets the EditText still handle
                // the touch itself.
                textView.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        // Tell the parent view to not intercept touch events
                        v.getParent().requestDisallowInterceptTouchEvent(v.isFocused());

                        // Let the parent intercept again once the finger is lifted.
                        switch (event.getAction() & MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        return false;
                    }
                });
            } else {
                inputType |= InputType.TYPE_CLASS_TEXT;
            }
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            textView.setInputType(inputType);
        } else if (DataType.PASSWORD.equals(dataType)) {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (DataType.CUSTOM.equals(dataType)) {
            // A custom type adds a regex rule only when a non-empty pattern is configured, and it
            // keeps the field's inherited input type.
            final Instructions instructions = control.getInstructions();
            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                validation.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
            }
        }

        // A currency field starts unfocused and shows formatted text, so CurrencyFormatter is
        // attached first. textValueChangeListener is only created here; the focus listener
        // attaches it while the user edits.
        if (DataType.CURRENCY.equals(dataType)) {
            textView.currencyFormatter = new CurrencyFormatter(textView);
            textView.textValueChangeListener = new TextValueChangeListener(textView);
            textView.addTextChangedListener(textView.currencyFormatter);
            textView.setOnFocusChangeListener(new CurrencyFocusChangeListener(textView));
            textView.setOnEditorActionListener(new EditorActionListener(textView));
            textView.setKeyPreImeListener(new CurrencyKeyPreImeListener(textView));
        } else if (DataType.PHONE.equals(dataType)) {
            // The value listener is registered before the phone formatter, so the stored text can
            // include the formatting characters that watcher inserts; setValue strips non-digits
            // through clearPhoneNumber.
            textView.addTextChangedListener(new TextValueChangeListener(textView));
            textView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        } else {
            textView.addTextChangedListener(new TextValueChangeListener(textView));
        }

        // A max value of 0 means no limit. For example, 50 on a NUMBER field becomes
        // maxNumber(50), while 50 on a TEXT field becomes maxChars(50).
        if (control.getMaxValue() != 0) {
            if (dataType == DataType.NUMBER || dataType == DataType.CURRENCY) {
                validation.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(control.getMaxValue())));
            } else {
                validation.add(ValidationsFactory.maxChars(control.getMaxValue()));
            }
        }

        // An empty compound rule set is dropped, so the field behaves as having no validation.
        if (!validation.isEmpty()) {
            textView.validation = validation;
        }

        textView.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));

        textView.setFrame(control.getFrame());

        return textView;
    }

    public NorranexFrame getFrame() {
        return frame;
    }

    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    public SValue getValue() {
        return value;
    }

    /**
     * Reads the data type from the application config by controlId, not from this view's dataType
     * field, and removes every non-digit. For example, "(12) 345-67" becomes "1234567".
     */
    private void clearPhoneNumber(SValue value){
        Control control = NorranexApplication.getConfig().getControlById(controlId);
        if (control instanceof TextInput) {
            DataType dataType = ((TextInput) control).getDataType();
            if(dataType == DataType.PHONE){
                String clearedText = value.getTextValue().replaceAll("\\D","");
                value.setTextValue(clearedText);
            }
        }
    }

    /**
     * Stores the result of clone(controlId) rather than the argument itself. The setText calls
     * below fire the attached watchers, which write the displayed text back into this.value and
     * schedule validation.
     */
    public void setValue(SValue value) {
        this.value = value.clone(getControlId());

        clearPhoneNumber(this.value);

        // An empty value blanks the field whatever text it still carries.
        if (this.value.isEmpty()) {
            setText(StringUtils.EMPTY);
        } else if (DataType.CURRENCY.equals(getDataType())) {
            final String currencyText = Utils.convertBigDecimalToCurrency(this.value.getTextValue());
            setText(currencyText);
        } else {
            setText(this.value.getTextValue());
        }
    }

    private void notifySViewListener() {
        sViewListener.onValueChanged(this);
    }

    /**
     * A status of 0 counts as valid. The error is shown only for invalid, non-empty text, so an
     * empty field shows no validation error. updateState then redraws using needRequiredState.
     */
    private void validate() {
        if (validation != null) {
            final ValidationResult validationResult = validation.validate(getValue());
            isValid = validationResult.getStatus() == 0;
            InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
            if(instructionsPresenter != null){
                if ( !isValid && getValue() != null &&  StringUtils.isNotEmpty(getValue().getTextValue())) {
                    instructionsPresenter.showError();
                }else{
                    instructionsPresenter.hideError();
                }
            }
            updateState();
        }
    }

    @Override
    protected boolean needRequiredState() {
        // The field also shows the required state when a rule exists and the last validation
        // failed.
        return super.needRequiredState() || (validation != null && !isValid);
    }

    /**
     * Each call cancels every pending callback, so edits made within 700 ms of each other produce
     * a single run. For example, keystrokes at 0, 300 and 600 ms lead to one validate-and-notify
     * at 1300 ms. When the listener does not want values, the field validates synchronously and
     * does not notify the listener.
     */
    public void postOnValueChanged() {
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        if(sViewListener.wantReceive()){
            handler.postDelayed(onValueChangedRunnable, 700);
        }else{
            validate();
        }
    }

    /**
     * Runs validation before notifying, so the listener sees the updated validity state.
     */
    private Runnable onValueChangedRunnable = new Runnable() {
        @Override
        public void run() {
            validate();
            notifySViewListener();
        }
    };

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Marks the current value empty and re-applies it through setValue, which blanks the text; a
     * value must already have been set.
     */
    @Override
    public void clear() {
        final SValue v = getValue();
        v.setEmpty(true);
        setValue(v);
    }

    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    /**
     * The value counts as enabled only when the view is both enabled and visible; setVisible
     * applies the same rule.
     */
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
        if (value != null) {
            value.setEnabled(isEnabled && isVisible());
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
        if (value != null) {
            value.setEnabled(isVisible && isViewEnabled());
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Enter, Back or the IME Done action clears focus and hides the keyboard, and the event is
     * reported as handled. On a currency field, losing focus triggers reformatting through
     * CurrencyFocusChangeListener.
     */
    private static class EditorActionListener implements TextView.OnEditorActionListener {
        private final WeakReference<STextInputView> textViewRef;

        public EditorActionListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                final STextInputView textView = textViewRef.get();
                textView.clearFocus();
                Utils.hideKeyboard(textView.getContext(), textView);
                handled = true;
            }
            return handled;
        }
    }

    /**
     * A Back key seen before the IME clears focus, so closing the keyboard with Back still
     * reformats the currency text.
     */
    private static class CurrencyKeyPreImeListener implements KeyPreImeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyKeyPreImeListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                final STextInputView textView = textViewRef.get();
                textView.clearFocus();
            }
        }
    }

    /**
     * setText runs while neither of this class's watchers is attached, so the conversion between
     * currency and decimal text does not write back into the value. On gaining focus, the field
     * switches to plain decimal text edited through the value listener. On losing focus, it
     * switches back to formatted text watched by the formatter.
     */
    private static class CurrencyFocusChangeListener implements View.OnFocusChangeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFocusChangeListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final STextInputView textView = textViewRef.get();
            if (hasFocus) {
                textView.removeTextChangedListener(textView.currencyFormatter);
                final String bigDecimalText = Utils.getBigDecimalFromCurrency(textView.getText().toString());
                textView.setText(bigDecimalText);
                textView.addTextChangedListener(textView.textValueChangeListener);
            } else {
                textView.removeTextChangedListener(textView.textValueChangeListener);
                final String currencyText = Utils.convertBigDecimalToCurrency(textView.getText().toString());
                textView.setText(currencyText);
                textView.addTextChangedListener(textView.currencyFormatter);
            }
        }
    }

    /**
     * Stores the raw displayed text, clears the default flag and marks the value empty exactly
     * when the text is empty. It does nothing until a value exists.
     */
    private static class TextValueChangeListener implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public TextValueChangeListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final STextInputView textView = textViewRef.get();

            if(textView.getValue()!=null) {
                textView.getValue().setDefault(false);
                final String editableString = s.toString();
                textView.getValue().setTextValue(editableString);
                textView.getValue().setEmpty(StringUtils.isEmpty(editableString));

                textView.postOnValueChanged();
            }
        }
    }

    /**
     * Converts the displayed currency text back to a decimal string before storing it, so the
     * value keeps the decimal form while the field shows formatting.
     */
    private static class CurrencyFormatter implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFormatter(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final STextInputView textView = textViewRef.get();

            if(textView.getValue()!=null) {

                textView.getValue().setDefault(false);

                final String editableString = Utils.getBigDecimalFromCurrency(s.toString());
                textView.getValue().setTextValue(editableString);
                textView.getValue().setEmpty(StringUtils.isEmpty(editableString));
                textView.postOnValueChanged();
            }
        }
    }

}

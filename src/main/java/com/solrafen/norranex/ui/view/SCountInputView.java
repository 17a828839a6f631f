/*
 * A numeric count input that puts minus and plus image buttons on either side of the text from its
 * parent edit-text view. createView builds it from a CountInput control by copying the control id,
 * frame, bounds and a CountUpdaterImp, and init adds the two buttons. A click steps the value by
 * one and clamps it to the bounds. The new value is then shown through setValue, which notifies
 * the listener, and passed to the updater. UpdaterImpFactory chooses between an updater that
 * writes the count to DataSourceManager for a cell view and one whose update does nothing.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.controls.CountInput;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCountValue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SCountInputView extends SEditTextView implements View.OnClickListener, SView<SCountValue> {
    private static final String TAG = SCountInputView.class.getName();

    /**
     * Current count. onClick reads it, so setValue must run before the first button click.
     */
    private SCountValue value;
    private ImageView minusButton;
    private ImageView plusButton;

    /**
     * Bounds are converted from ints by createView. A max of zero turns off the upper clamp in
     * onClick.
     */
    private BigDecimal minValue;
    private BigDecimal maxValue;

    /**
     * Starts as the DUMMY listener so setValue can call it without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Receives each count change made by a button click, after the view has shown it.
     */
    CountUpdaterImp countUpdaterImp;

    public SCountInputView(Context context, String themeName) {
        super(context, themeName);
    }
    public static SCountInputView createView(Context context, CountInput control, CountUpdaterImp countUpdaterImp) {
        float scale = (float) (NorranexApplication.getConfig().getInitTextSize() * NorranexApplication.getConfig().getScale());
        SCountInputView countInputView = new SCountInputView(context, control.getInputThemeName());

        countInputView.setGravity(Gravity.CENTER);
        // The text does not take focus, so the count is changed through the buttons or setValue
        // rather than typed.
        countInputView.setFocusable(false);
        countInputView.setControlId(control.getControlId());
        countInputView.setFrame(control.getFrame());
        countInputView.setMinValue(control.getMinValue());
        countInputView.setMaxValue(control.getMaxValue());
        countInputView.setCountUpdaterImp(countUpdaterImp);
        return countInputView;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        minusButton = new ImageView(getContext());
        minusButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        minusButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_remove_black, null));
        minusButton.setClickable(true);
        minusButton.setOnClickListener(this);
        // The minus button goes in the group before the text and the plus button in the group
        // after, so the number sits between them.
        beforeTextGroup.addView(minusButton);

        plusButton = new ImageView(getContext());
        plusButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        plusButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add_black, null));
        plusButton.setClickable(true);
        plusButton.setOnClickListener(this);
        afterTextGroup.addView(plusButton);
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
    public SCountValue getValue() {
        return value;
    }

    @Override
    public void setValue(SCountValue value) {
        // Stores a clone made with this view's control id instead of the caller's object, then
        // shows its text and notifies the listener only if the listener asks to receive changes.
        this.value = value.clone(getControlId());
        setText(this.value.getTextValue());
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
    public void setSViewListener(SViewListener viewListener) {
        sViewListener = viewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public void setMinValue(int minValue) {
        this.minValue = new BigDecimal(minValue);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = new BigDecimal(maxValue);
    }

    public void setCountUpdaterImp(CountUpdaterImp countUpdaterImp) {
        this.countUpdaterImp = countUpdaterImp;
    }

    @Override
    public void onClick(View v) {
        // Starts from the current decimal and steps by one. A click from any other view returns
        // without a change.
        BigDecimal newDecimalValue = value.decimalValue();
        if (v.equals(minusButton)) {
            newDecimalValue = newDecimalValue.subtract(BigDecimal.ONE);
        } else if (v.equals(plusButton)) {
            newDecimalValue = newDecimalValue.add(BigDecimal.ONE);
        } else {
            return;
        }

        // Example with min 0 and max 10: from 10, plus gives 11, which is clamped back to 10; that
        // equals the current value, so nothing is updated. With max 0 there is no upper limit, and
        // 10 becomes 11.
        if (newDecimalValue.compareTo(minValue) < 0) {
            newDecimalValue = minValue;
        } else if (newDecimalValue.compareTo(maxValue) > 0 && !maxValue.equals(BigDecimal.ZERO)) {
            newDecimalValue = maxValue;
        }

        if (newDecimalValue.compareTo(value.decimalValue()) != 0) {
            // newValue is the same object as value, so its text is set in place before setValue
            // replaces value with a clone of it.
            SCountValue newValue = value;
            newValue.setTextValue(newDecimalValue.toString());
            setValue(newValue);

            // The updater gets the clone that setValue just stored.
            countUpdaterImp.update(getValue());
        }
    }

    static class UpdaterImpFactory {

        /**
         * A cell-view input gets an updater that writes each change to the data source. Any other
         * input gets one whose update does nothing.
         */
        public static CountUpdaterImp getCountUpdaterImp(boolean inputOnCellView, CountInput control) {
            if (inputOnCellView) {
                return new CellViewCountUpdaterImp(control);
            } else {
                return new UniversalFormUpdaterImp(control);
            }
        }
    }

    static class UniversalFormUpdaterImp extends CountUpdaterImp {

        public UniversalFormUpdaterImp(CountInput control) {
            super(control);
        }

        @Override
        public void update(SCountValue value) {
        }
    }

    static class CellViewCountUpdaterImp extends CountUpdaterImp {

        public CellViewCountUpdaterImp(CountInput control) {
            super(control);
        }

        @Override
        public void update(SCountValue value) {
            // Builds a one-entry map from the control's field id to the count as a decimal string
            // and passes it, with the value's primary key, to DataSourceManager.update. A failure
            // is logged rather than thrown, so the view keeps the new count even when storing
            // fails.
            FieldId fieldId = control.getFieldId();
            Map<String, String> data = new HashMap<>();
            data.put(fieldId.getId(), value.decimalValue().toString());
            try {
                DataSourceManager.getInstance().update(
                        -2, value.getDsItemPrimaryKey(), data);
            } catch (Exception e) {
                Log.e(TAG, "on updateCount", e);
            }
        }
    }

    static abstract class CountUpdaterImp {
        /**
         * Supplies the field id that CellViewCountUpdaterImp writes to.
         */
        CountInput control;

        public CountUpdaterImp(CountInput control) {
            this.control = control;
        }

        public abstract void update(SCountValue value);
    }


}

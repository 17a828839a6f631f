/*
 * Holds a decimal number set from text and prints it back as plain digits; setTextValue parses
 * US-formatted text into a BigDecimal and keeps the empty flag in step, and toString prints "" for
 * empty values.
 */
package com.solrafen.norranex.values;

import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SNumericValue extends SValue {

    public static final String TAG = SNumericValue.class.getSimpleName();

    private BigDecimal value;

    protected final void copyTo(SNumericValue target) {
        super.copyTo(target);
        target.value = value;

    }

    public SNumericValue() {
        this("");
    }

    public SNumericValue(String section) {
        super(section);
    }

    /**
     * Return value as BigDecimal; null until a text value has been set, see isEmpty()
     *
     * @return BigDecimal, may be null
     */
    public BigDecimal decimalValue() {
        return value;
    }

    public Double doubleValue() {
        // Requires a value: on a fresh instance value is null until setTextValue has run.
        return value.doubleValue();
    }

    @Override
    public String getTextValue() {
        return toString();
    }

    @Override
    public void setTextValue(String text) {
        try {
            // Null or empty text stores zero but marks the value empty, so it prints as "".
            if (StringUtils.isEmpty(text)) {
                value = BigDecimal.ZERO;
                setEmpty(true);
                return;
            }
            // US symbols: "." is the decimal point and "," groups digits, so "1,234.50" becomes
            // 1234.50 with its scale kept.
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
            format.setParseBigDecimal(true);
            // Parsing reads from the start and stops at the first unusable character, so "12abc"
            // gives 12; text with no leading number throws and ends as an empty zero.
            value = (BigDecimal) format.parse(text);
            setEmpty(false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            value = BigDecimal.ZERO;
            setEmpty(true);
        }
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SNumericValue clone(String controlId) {
        SNumericValue clone = new SNumericValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public static SNumericValue createEmpty() {
        SNumericValue value = new SNumericValue();
        value.setEmpty(true);
        return value;
    }


    @Override
    public String toString() {
        // toPlainString avoids exponent form, e.g. 1E+3 prints "1000".
        return value != null && !isEmpty() ? value.toPlainString() : "";
    }
}

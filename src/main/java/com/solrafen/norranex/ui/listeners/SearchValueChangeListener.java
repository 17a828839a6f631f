/*
 * Keeps one query variable of a search condition in step with a text field: on every text change
 * it writes the current text into the item under its key. Date, time and datetime fields are
 * converted to UTC first.
 */
package com.solrafen.norranex.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.utils.DateTimeUtils;

public class SearchValueChangeListener implements TextWatcher {
    private WhereItem item;
    private String key;

    public SearchValueChangeListener(WhereItem item, String key) {
        this.item = item;
        this.key = key;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Drops any leftover "to" bound whenever the condition is not RANGE, so a value from an
        // earlier range setting is not sent with a single-value condition.
        if(!AdvancedSearchCondition.RANGE.equals(item.getCondition())){
            item.getQueryVars().remove("to");
        }
        // Only these three field types are converted; every other type stores the raw text.
        if("datetime".equals(item.getField().getFieldType()) ||
                "date".equals(item.getField().getFieldType()) ||
                "time".equals(item.getField().getFieldType())){
            item.setQueryVarValue(key, DateTimeUtils.formatLocalDateTimeToUTC(item.getField().getFieldType(), s.toString()));
        }else{
            item.setQueryVarValue(key, s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}

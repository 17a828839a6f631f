/*
 * Serializable carrier for a form value and the navigation action to apply. It also holds the
 * parent control id and an optional table id and row position, which both start null.
 */
package com.solrafen.norranex.ui.view.form;

import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;

public class FormResult implements Serializable {

    /**
     * Suffix other code appends to a control id to name a list item's value.
     */
    public static final String LIST_ITEM_VALUE_POSTFIX = "_list";

    public String parentControlId;
    public SFormValue resultValue;
    public String tableId = null;
    /**
     * Boxed so null can mean "no row position", as opposed to row 0.
     */
    public Integer position = null;
    public FormManager.NavigationAction resultNavigationAction;

    public FormResult(SFormValue resultValue, FormManager.NavigationAction resultNavigationAction) {
        this.resultValue = resultValue;
        this.resultNavigationAction = resultNavigationAction;
    }
}

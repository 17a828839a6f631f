/*
 * Adds to the item-set input the id of a list control, held as a plain string that stays empty
 * until it is set.
 */
package com.solrafen.norranex.config.controls;

public abstract class AbstractListInput extends AbstractItemsSetInput {

    private String listControlId = "";

    public AbstractListInput(Control button) {
        super(button);
    }

    public void setListControlId(String controlId) {
        listControlId = controlId;
    }

    public String getListControlId() {return listControlId;}
}

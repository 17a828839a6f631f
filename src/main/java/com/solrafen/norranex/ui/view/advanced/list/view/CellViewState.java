/*
 * Holds four show flags that say what a list cell's overlay shows: the overlay itself and its
 * selection, edit and delete controls. Six preset constants cover the usual combinations, and
 * equals compares states by their flags.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

final class CellViewState {
    /**
     * Constructor flags run in the order overlay, selection, edit, delete, so EDIT_AND_DELETE
     * shows the overlay, edit and delete but no selection control.
     */
    public static final CellViewState NONE = new CellViewState(false, false, false, false);
    public static final CellViewState EDIT_AND_DELETE = new CellViewState(true, false, true, true);
    public static final CellViewState EDIT = new CellViewState(true, false, true, false);
    public static final CellViewState DELETE = new CellViewState(true, false, false, true);
    public static final CellViewState SELECTION = new CellViewState(true, true, false, false);
    /**
     * Differs from SELECTION only in leaving showOverlay false.
     */
    public static final CellViewState TRANSPARENT_SELECTION = new CellViewState(false, true, false, false);
    private boolean showOverlay = false;
    private boolean showSelectionControl = false;
    private boolean showEditControl = false;
    private boolean showDeleteControl = false;

    /**
     * Leaves all four flags false, so the result equals NONE.
     */
    public CellViewState() {
    }

    public CellViewState(boolean showOverlay, boolean showSelectionControl, boolean showEditControl, boolean showDeleteControl) {
        this.showOverlay = showOverlay;
        this.showSelectionControl = showSelectionControl;
        this.showEditControl = showEditControl;
        this.showDeleteControl = showDeleteControl;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public boolean isShowSelectionControl() {
        return showSelectionControl;
    }

    public boolean isShowEditControl() {
        return showEditControl;
    }

    public boolean isShowDeleteControl() {
        return showDeleteControl;
    }

    @Override
    public boolean equals(Object object) {
        final boolean xEqual;
        if (!(object instanceof CellViewState)) {
            xEqual = false;
        } else if (object == this) {
            xEqual = true;
        } else {
            CellViewState typed = (CellViewState) object;
            xEqual = showOverlay == typed.showOverlay
                    && showDeleteControl == typed.showDeleteControl
                    && showEditControl == typed.showEditControl
                    && showSelectionControl == typed.showSelectionControl;
        }
        return xEqual;
    }
}

package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.ListFieldControl;

import java.util.List;

/**
 * Contain information about controls positions within list item.
 */
public class ListItemControl extends NorranexButton {

    /**
     * One item controls from list view and from page when list item is selected.
     */
    private List<ListFieldControl> cellControls;
    private List<ListFieldControl> pageControls;

    public ListItemControl(final String controlId) {
        setControlId(controlId);
    }

    public List<ListFieldControl> getCellControls() {
        return cellControls;
    }

    public void setCellControls(final List<ListFieldControl> cellControls) {
        this.cellControls = cellControls;
    }

    public List<ListFieldControl> getPageControls() {
        return pageControls;
    }

    public void setPageControls(final List<ListFieldControl> pageControls) {
        this.pageControls = pageControls;
    }
}

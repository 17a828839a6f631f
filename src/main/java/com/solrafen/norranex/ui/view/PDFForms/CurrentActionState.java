/*
 * Serializable record of page and action indices. The action itself is transient, so it is not
 * serialized and comes back null.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;

import java.io.Serializable;

class CurrentActionState implements Serializable {
    public transient MenuAction currentAction;
    public int pageNumber;
    public int currentActionIndex;
    public int currentActionSubIndex;
}

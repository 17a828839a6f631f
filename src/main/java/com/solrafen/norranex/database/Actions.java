package com.solrafen.norranex.database;

import com.solrafen.norranex.config.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions of a form submission still to be done; stored serialized with the submit task.
 */
public class Actions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<FormAction> list = new ArrayList<>();

    public List<FormAction> getList() {
        return list;
    }
}

package com.solrafen.norranex.ui.view;

public interface WaitActivityResult {
    // return true if result set and stop listening result
    boolean onActivityResult(SBundle result);
}

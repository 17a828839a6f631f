package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.values.SValue;

/**
 * A view whose value is made only when it is asked for (for example a chart image or a filled pdf).
 */
public interface LazyView {

    void getLazyValue(LazyValueCallback callback);

    interface LazyValueCallback {

        void onValueReceived(SValue value);
    }
}

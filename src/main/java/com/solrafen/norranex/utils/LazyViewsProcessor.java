package com.solrafen.norranex.utils;

import com.solrafen.norranex.interfaces.LazyView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the lazy views of a form for their values, puts each value into the form value, and runs the
 * callback once every lazy view has answered (at once when there is none). A view that does not answer
 * (for example a pdf with misplaced fields, which reports an error instead) holds the callback back.
 */
public class LazyViewsProcessor {

    private LazyViewsProcessor() {
    }

    public static void process(List<SView> views, final SFormValue formValue, final Runnable callback) {
        final List<LazyView> lazyViews = new ArrayList<>();
        for (SView view : views) {
            if (view instanceof LazyView) {
                lazyViews.add((LazyView) view);
            }
        }
        if (lazyViews.isEmpty()) {
            callback.run();
            return;
        }
        final int[] waiting = {lazyViews.size()};
        for (LazyView lazyView : lazyViews) {
            lazyView.getLazyValue(new LazyView.LazyValueCallback() {
                @Override
                public void onValueReceived(SValue value) {
                    boolean done;
                    synchronized (waiting) {
                        if (value != null) {
                            formValue.addControlValue(value);
                        }
                        done = --waiting[0] == 0;
                    }
                    if (done) {
                        callback.run();
                    }
                }
            });
        }
    }
}

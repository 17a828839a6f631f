/*
 * Holds what every annotation bubble of one advanced map control shares and creates AnnotationView
 * instances over a supplied content view. The constructor scales the configured annotation size,
 * reads the control list, and builds a single MapAnnotationDrawable from the theme background
 * colour and density-converted arrow and corner sizes. create hands the same controls, view
 * factory, drawable, size and listener to each new view.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.view.SViewFactory;

import java.util.List;

public class AnnotationViewFactory {
    private int annotationViewHeight;
    private int annotationViewWidth;
    private List<Control> annotationControls;
    private SViewFactory viewFactory;
    private AnnotationView.Listener listener;
    private MapAnnotationDrawable annotationDrawable;

    public AnnotationViewFactory(Context context, AdvancedMapControl advancedMapControl, Config config, SViewFactory viewFactory, AnnotationView.Listener listener) {
        // Configured size times config scale, truncated; for example 101 at scale 1.5 gives 151.5
        // and becomes 151.
        annotationViewHeight = (int) (advancedMapControl.getAnnotationHeight() * config.getScale());
        annotationViewWidth = (int) (advancedMapControl.getAnnotationWidth() * config.getScale());
        annotationControls = advancedMapControl.getAnnotationControls();
        this.viewFactory = viewFactory;
        this.listener = listener;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 10 dp arrow and 5 dp corner converted to pixels by screen density and truncated; at
        // density 2.0 they become 20 and 10 px.
        int arrowSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        int backgroundColor = config.getAppTheme().getBackgroundColor();


        // One drawable is shared by every view made by create, so setOrientation on any of them
        // changes the orientation held by all.
        annotationDrawable = new MapAnnotationDrawable(backgroundColor, arrowSize, cornerRadius);
    }

    public AnnotationView create(View contentsView) {
        AnnotationView annotationView = new AnnotationView(annotationControls, viewFactory, contentsView, annotationDrawable, annotationViewWidth, annotationViewHeight);
        annotationView.setListener(listener);
        return annotationView;
    }
}

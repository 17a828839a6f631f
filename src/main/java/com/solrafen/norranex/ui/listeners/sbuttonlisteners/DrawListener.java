/*
 * Opens DrawActivity for an image input and registers the request with ActivityResultBus so the
 * drawn result returns to the right control. The intent carries the current image path when one
 * exists, along with source size, brush settings, sharing flag and a transparency flag set through
 * setTransparent.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SImageInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SImageValue;

public class DrawListener implements TitledExecutor {

    private final Context context;
    private final SImageInputView inputView;
    private Control control;
    /**
     * Defaults to false until setTransparent is called, and is read only when execute builds the
     * intent.
     */
    private boolean transparent;

    public DrawListener(Context context, Control control, SImageInputView inputView) {
        this.context = context;
        this.control = control;
        this.inputView = inputView;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("drawPhotoOption", "Draw");
    }

    @Override
    public void execute() {
        SBundle sBundle = new SBundle(control.getControlId());

        // The intent is built before the request code is generated because getIntentDraw adds the
        // "activityResultType" entry to the bundle that gets registered.
        Intent intentDraw = getIntentDraw(sBundle, control.getControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        activity.startActivityForResult(intentDraw, requestCode);
    }

    private Intent getIntentDraw(SBundle sBundle, String controlId) {
        Intent intent = new Intent(context, DrawActivity.class);
        SImageValue value = inputView.getValue();
        // An empty input sends no "image_uri", so DrawActivity gets no existing image to start
        // from.
        if (!inputView.isEmpty()) {
            intent.putExtra("image_uri", value.getPath());
        }

        int srcWidth = inputView.getSrcWidth();
        int srcHeight = inputView.getSrcHeight();

        intent.putExtra("src_width", srcWidth);
        intent.putExtra("src_height", srcHeight);

        intent.putExtra("control_id", controlId);
        intent.putExtra("stroke_width", inputView.getBrushSize());
        intent.putExtra("brush_color", inputView.getBrushColor());
        intent.putExtra("is_share_enabled", control.isSharingEnabled());
        intent.putExtra("transparent_drawing", transparent);
        sBundle.getBundle().putString("activityResultType", "drawPhotoOption");
        return intent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
}

/*
 * Drawing canvas control built from a config control, sized by its frame and coloured by the app
 * theme on a white page. It joins the form only through id, frame, enabled state and visibility:
 * getValue returns null, and setValue and setSViewListener do nothing. It supplies two menu items,
 * one that saves the drawing as a PNG and shares it and one that clears the canvas. On back press
 * it asks for confirmation before leaving with unsaved strokes.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.solrafen.draw.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.draw.view.DrawView;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SDrawView extends DrawView implements BackButtonListener, SView, WantToAppMenu {

    private static final String TAG = SDrawView.class.getName();

    /**
     * Frame width and height are truncated to int for the canvas options, e.g. 320.7 becomes 320.
     * Theme colours set foreground and background, while the page stays white.
     */
    public static SDrawView createView(Context context, Control control) {
        NorranexFrame f = control.getFrame();
        AppTheme theme = NorranexApplication.getAppTheme();

        Options o = new Options();
        o.width = (int) f.getWidth();
        o.height = (int) f.getHeight();
        o.foregroundColor = theme.getForegroundColor();
        o.backgroundColor = theme.getBackgroundColor();
        o.pageColor = Color.WHITE;

        SDrawView result = new SDrawView(context, o);
        result.setControlId(control.getControlId());
        result.setFrame(f);
        return result;
    }

    private String controlId;
    private NorranexFrame frame;
    /**
     * Set once the user confirms leaving, so the re-dispatched back press skips the dialog; Cancel
     * resets it to false.
     */
    private boolean ignoreChanges;

    public SDrawView(Context context, Options options) {
        super(context, options);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * Builds a fresh list on each call, with share first and clear second. Any exception during
     * sharing, including a failed save, is only logged.
     */
    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        List<CustomMenuItem> result = new ArrayList<CustomMenuItem>();

        CustomMenuItem shareMenuItem = new CustomMenuItem();
        shareMenuItem.action = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/jpeg");
                    File bitmapFile = saveBitmap();
                    // The file is passed as a file-provider URI so the app receiving the share can
                    // read it.
                    Uri uri = FileUtils.convertUriForFileProvider(getContext(), bitmapFile);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    getContext().startActivity(Intent.createChooser(sharingIntent, com.solrafen.norranex.utils.Utils.getLocalString("shareOptionsTitle", "Share Image")));
                } catch (Exception ex) {
                    Log.e(TAG, "On share drawing", ex);
                }
            }
        };
        shareMenuItem.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_share_mtrl_alpha, null);
        result.add(shareMenuItem);

        CustomMenuItem clearMenuItem = new CustomMenuItem();
        clearMenuItem.icon = ResourcesCompat.getDrawable(getResources(), com.norranex_corp.time_reporting.R.drawable.ic_clear_white_48dp, null);
        clearMenuItem.action = new Runnable() {
            @Override
            public void run() {
                clear();
            }
        };
        result.add(clearMenuItem);

        return result;
    }

    /**
     * Writes the current bitmap at quality 100 to a new file in the pictures store, named by the
     * current millis. The stream is closed even if compression throws, and an IOException
     * propagates to the caller.
     */
    private File saveBitmap() throws IOException {
        File file = InternalStorageProvider.getInstance().getAppStorage().pictures().newFile(Long.toString(System.currentTimeMillis()) + ".png");
        file.createNewFile();

        FileOutputStream ostream = new FileOutputStream(file);
        try {
            Bitmap bmp = getBitmap();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, ostream);
        } finally {
            ostream.close();
        }

        return file;
    }

    /**
     * The base DrawView handles the press first. Only if it does not consume it and there are
     * unconfirmed changes is the press consumed and a non-cancelable dialog shown. Confirming sets
     * ignoreChanges and re-dispatches the back press to the activity; that press comes back here
     * and now passes through.
     */
    @Override
    public boolean onBackButtonPressed() {
        boolean result = onBackPressed();
        if (!result) {
            if (hasChanges() && !ignoreChanges) {
                result = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(com.solrafen.norranex.utils.Utils.getLocalString("backFromDrawEditorMessage", "Do you really want to exit? All your data will be lost."))
                        .setCancelable(false)
                        .setNegativeButton(com.solrafen.norranex.utils.Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ignoreChanges = false;
                            }
                        })
                        .setPositiveButton(com.solrafen.norranex.utils.Utils.getLocalString("okButton", "okButton"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ignoreChanges = true;
                                Context context = getContext();
                                if (context instanceof Activity) {
                                    ((Activity) context).onBackPressed();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        return result;
    }
}

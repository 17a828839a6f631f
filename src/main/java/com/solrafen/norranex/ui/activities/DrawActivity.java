/*
 * Builds a DrawView from the intent extras, then lets the options menu and the back key decide how
 * the screen ends. Save and share both write the current bitmap to a new PNG in the app's pictures
 * storage through saveBitmap; save returns its path and the brush and closes, while share hands
 * the file to a chooser and stays open. Back first lets the DrawView consume it, then asks before
 * discarding unsaved changes and ends with RESULT_CANCELED.
 */
package com.solrafen.norranex.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.draw.view.DrawView;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen to draw a picture (the drawing input: ui/listeners/sbuttonlisteners/DrawListener, and JsApi.draw).
 * Takes the picture to draw over ("image_uri"), its size ("src_width", "src_height"), the brush
 * ("stroke_width", "brush_color"), "is_share_enabled" and "transparent_drawing". On save it returns RESULT_OK
 * with the path of the saved PNG in "image_uri" and the last brush in "stroke_width" and "brush_color",
 * as SImageInputView.onActivityResult reads them.
 */
public class DrawActivity extends AppCompatActivity {
    private static final String TAG = DrawActivity.class.getSimpleName();

    /**
     * Menu item ids, compared only in onOptionsItemSelected, so the two values just have to
     * differ.
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_SHARE = 2;

    private DrawView drawView;
    private boolean shareEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        DrawView.Options options = new DrawView.Options();
        // -1 when the caller gives no size; DrawView gets the value as it is.
        options.width = intent.getIntExtra("src_width", -1);
        options.height = intent.getIntExtra("src_height", -1);
        // Only the page colour depends on the intent; the foreground and background greys are
        // fixed.
        options.foregroundColor = Color.GRAY;
        options.backgroundColor = Color.LTGRAY;
        options.pageColor = intent.getBooleanExtra("transparent_drawing", false) ? Color.TRANSPARENT : Color.WHITE;

        drawView = new DrawView(this, options);
        setContentView(drawView);

        // Defaults are the DrawView's own values, so a missing extra leaves the brush unchanged;
        // the width arrives as a float and is cut to an int, e.g. 4.7 becomes 4.
        drawView.setStrokeWidth((int) intent.getFloatExtra("stroke_width", drawView.getStrokeWidth()));
        drawView.setBrushColor(intent.getIntExtra("brush_color", drawView.getBrushColor()));
        String imageUri = intent.getStringExtra("image_uri");
        // Without image_uri the drawing starts on an empty page.
        if (imageUri != null) {
            drawView.setImageUrl(imageUri);
        }
        // onCreateOptionsMenu reads this to decide whether the share item appears.
        shareEnabled = intent.getBooleanExtra("is_share_enabled", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shareEnabled) {
            // IF_ROOM lets share move to the overflow, while save always stays on the bar.
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.draw_share_title)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.saveButton)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE:
                save();
                return true;
            case MENU_SHARE:
                share();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        try {
            File file = saveBitmap();
            Intent data = new Intent();
            // A plain absolute file path is returned under image_uri, not a content URI.
            data.putExtra("image_uri", file.getAbsolutePath());
            data.putExtra("stroke_width", drawView.getStrokeWidth());
            data.putExtra("brush_color", drawView.getBrushColor());
            // The result must be set before finish so the caller receives it.
            setResult(RESULT_OK, data);
            finish();
        } catch (IOException e) {
            // On failure the screen stays open with the message shown, so the user can try again.
            Log.e(TAG, "On save drawing", e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void share() {
        // Each share writes a new file too; any failure is only logged, with nothing shown to the
        // user.
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/png");
            File bitmapFile = saveBitmap();
            Uri uri = FileUtils.convertUriForFileProvider(this, bitmapFile);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.draw_share_title)));
        } catch (Exception ex) {
            Log.e(TAG, "On share drawing", ex);
        }
    }

    // PNG keeps the transparency of a transparent drawing
    private File saveBitmap() throws IOException {
        // Named by the current time in milliseconds, so each save or share creates a separate
        // file.
        File file = InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile(Long.toString(System.currentTimeMillis()) + ".png");
        file.createNewFile();

        FileOutputStream ostream = new FileOutputStream(file);
        // finally closes the stream even when getting or compressing the bitmap throws; quality
        // 100 has no effect on lossless PNG.
        try {
            Bitmap bmp = drawView.getBitmap();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, ostream);
        } finally {
            ostream.close();
        }
        return file;
    }

    @Override
    public void onBackPressed() {
        // True means the DrawView handled the key itself and the activity stays open.
        if (drawView.onBackPressed()) {
            return;
        }
        if (drawView.hasChanges()) {
            // Not cancelable, so only the two buttons close the dialog; OK discards the drawing
            // with RESULT_CANCELED, cancel goes back to drawing.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.draw_exit_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.draw_cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        } else {
            // An unchanged drawing closes through the default back handling without a result,
            // which the caller sees as RESULT_CANCELED.
            super.onBackPressed();
        }
    }
}

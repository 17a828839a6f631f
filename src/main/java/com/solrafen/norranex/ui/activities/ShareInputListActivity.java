/*
 * Lists the values passed in the "shareItems" extra through a ShareInputArrayAdapter, and the
 * menu's Share action sends whatever items the adapter holds at that moment. The share button is
 * looked up by the "shareButtonId" extra; it may be missing, and then only the values are sent. On
 * share, each file value with a local path becomes a content stream and every other value adds a
 * line of text after the button's message. The number of streams picks the intent: ACTION_SEND
 * with text only, ACTION_SEND with one stream, or ACTION_SEND_MULTIPLE. The MIME type narrows to
 * the kind the streams share.
 */
package com.solrafen.norranex.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.ui.adapters.ShareInputArrayAdapter;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAudioValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The values a share button shares (ShareSubmit starts it with the form's values, "shareItems", and
 * the button's id, "shareButtonId"): the user removes the ones not to share and shares the rest with
 * another app (ACTION_SEND): the button's address, subject and message, the texts of the values, and
 * the files of the photo, video and audio values.
 */
public class ShareInputListActivity extends AppCompatActivity {

    /**
     * Item id of the Share action, checked in onOptionsItemSelected.
     */
    private static final int MENU_SHARE = 1;

    private ShareInputArrayAdapter adapter;
    private ShareButton shareButton;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the config check reports true, onCreate stops here, before any view, adapter or
        // button is set up.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        setTitle(Utils.getLocalString("shareOptionsTitle", "Share"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Control control = NorranexApplication.getConfig().getControlById(getIntent().getStringExtra("shareButtonId"));
        // Any other control, or none found, leaves shareButton null; share() then sends an empty
        // subject and no address or message.
        if (control instanceof ShareButton) {
            shareButton = (ShareButton) control;
        }
        ArrayList<SValue> shareItems = (ArrayList<SValue>) getIntent().getSerializableExtra("shareItems");
        // A missing extra becomes an empty list, so the adapter and share() still work and share
        // an empty text.
        if (shareItems == null) {
            shareItems = new ArrayList<>();
        }

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setBackgroundColor(NorranexApplication.getAppTheme().getListBackgroundColor());
        adapter = new ShareInputArrayAdapter(shareItems);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, Utils.getLocalString("shareButton", "Share"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            share();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        StringBuilder text = new StringBuilder();
        String subject = "";
        String emailAddress = "";
        if (shareButton != null) {
            subject = shareButton.getSubject();
            emailAddress = shareButton.getEmailAddress();
            // User tags in the configured message are replaced with the current user's details;
            // the message starts the text, before any value lines.
            String message = UserLoginInfo.replaceUserTags(shareButton.getMessage(),
                    NorranexApplication.getInstance().getUserInfo());
            if (StringUtils.isNotBlank(message)) {
                text.append(message);
            }
        }

        ArrayList<Uri> streams = new ArrayList<>();
        String streamType = null;
        for (SValue value : adapter.getItems()) {
            // Only an SFileValue can give a stream, and only when getFileUri finds it on the
            // device.
            Uri fileUri = value instanceof SFileValue ? getFileUri((SFileValue) value) : null;
            if (fileUri != null) {
                streams.add(fileUri);
                String type = getMimeType(value);
                streamType = streamType == null || streamType.equals(type) ? type : "*/*";
            } else {
                // A file value without a local uri, such as a web link, shares its path as text;
                // any other value shares its toString().
                String valueText = value instanceof SFileValue ? ((SFileValue) value).getPath() : value.toString();
                if (StringUtils.isNotBlank(valueText)) {
                    // A newline goes only between entries, so the text has no leading or trailing
                    // newline.
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(valueText);
                }
            }
        }

        Intent intent;
        // With no streams the share is plain text only.
        if (streams.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        } else if (streams.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(streamType);
            intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
            // The read grant lets the receiving app open the content uris made by the file
            // provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType(streamType);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (StringUtils.isNotBlank(emailAddress)) {
            // EXTRA_EMAIL takes an array of addresses; the button gives one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());

        // The chooser is shown on every share, even when one app has been picked before.
        startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
    }

    /**
     * @return the uri to give another app for a file on the device; null for a link to the web
     */
    private Uri getFileUri(SFileValue value) {
        String path = value.getPath();
        // A blank path gives no stream, and share() then adds no text line for it either.
        if (StringUtils.isBlank(path)) {
            return null;
        }
        Uri uri = Uri.parse(path);
        // A bare path such as "/sdcard/a.jpg" has no scheme, so it is wrapped as a File for the
        // file provider.
        if (StringUtils.isEmpty(uri.getScheme())) {
            return FileUtils.convertUriForFileProvider(this, new File(path));
        }
        if ("file".equals(uri.getScheme())) {
            // A "file:" uri is converted as it is; http, content and any other scheme return null,
            // and such values are shared as text.
            return FileUtils.convertUriForFileProvider(this, uri);
        }
        return null;
    }

    private static String getMimeType(SValue value) {
        if (value instanceof SImageValue) {
            return "image/*";
        } else if (value instanceof SVideoValue) {
            return "video/*";
        } else if (value instanceof SAudioValue) {
            return "audio/*";
        }
        return "*/*";
    }
}

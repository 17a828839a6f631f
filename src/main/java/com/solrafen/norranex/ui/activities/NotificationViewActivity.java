/*
 * Shows one notification from the starting intent's extras alone: a linkified text, an image
 * loaded from a URL, and a button that opens the notification's link. The image view and the
 * button are hidden when their extra is missing or blank, and a missing text shows as empty. The
 * up button closes the screen.
 */
package com.solrafen.norranex.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows a push notification that the user opened (gcm/messages/RegularPush): its text ("text"), its
 * image ("image") and a button to its link ("url"). The push also has its "id".
 * It needs no loaded app: everything it shows comes with the push.
 */
public class NotificationViewActivity extends AppCompatActivity {

    private static final String TAG = NotificationViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The layout is inflated into a ScrollView so a long text can scroll.
        ScrollView scrollView = new ScrollView(this);
        getLayoutInflater().inflate(R.layout.notification_item_layout, scrollView, true);
        setContentView(scrollView);

        Intent intent = getIntent();
        String text = intent.getStringExtra("text");
        String imageUrl = intent.getStringExtra("image");
        final String url = intent.getStringExtra("url");
        Log.d(TAG, "Notification " + intent.getStringExtra("id"));

        TextView txtText = (TextView) findViewById(R.id.txt_notification_text);
        txtText.setLinksClickable(true);
        // A missing text becomes an empty string, so setText and Linkify always get a string.
        txtText.setText(text != null ? text : "");
        // Web addresses, email addresses, phone numbers and map addresses in the text become
        // clickable links.
        Linkify.addLinks(txtText, Linkify.ALL);

        ImageView imgView = (ImageView) findViewById(R.id.img_notification_details);
        imgView.setAdjustViewBounds(true);
        if (StringUtils.isNotBlank(imageUrl)) {
            // ImageLoader loads the image and sets it on the view; adjustViewBounds keeps the
            // image's aspect ratio.
            ImageLoader.getInstance().displayImage(imageUrl, imgView);
        } else {
            imgView.setVisibility(View.GONE);
        }

        Button btnUrl = (Button) findViewById(R.id.txt_notification_url);
        if (StringUtils.isNotBlank(url)) {
            String label = Utils.getLocalString("offersLinkText", "Open") + " " + url;
            // The label is the localized prefix, a space and the URL, cut to 40 characters: "Open
            // " plus a 50-character URL is 55 long, so it keeps the first 37 characters and adds
            // "...".
            if (label.length() > 40) {
                label = label.substring(0, 37) + "...";
            }
            btnUrl.setText(label);
            btnUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(url);
                }
            });
        } else {
            btnUrl.setVisibility(View.GONE);
        }
    }

    private void openUrl(String url) {
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url.trim());
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity to open " + url, e);
            Toast.makeText(this, Utils.getLocalString("Error", "Error"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

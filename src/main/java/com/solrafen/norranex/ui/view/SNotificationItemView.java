/*
 * Shows one deal's notification as a scrolling Android view: its text with links made clickable,
 * an optional remote image scaled to the view's width, and an optional button that opens the
 * notification URL. The constructor takes the frame of the "notification-item" control from the
 * app config and inflates the layout into this view. setValue then fills all three widgets from
 * the deal. Frame, visibility and enabled state pass straight through to the frame field,
 * ViewUtils and the View's own enabled flag, the control id is fixed, and listeners are ignored.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SDealValue;

import org.apache.commons.lang3.StringUtils;

public class SNotificationItemView extends ScrollView implements SView<SDealValue> {
    public final static String TAG = SNotificationItemView.class.getSimpleName();

    private NorranexFrame frame;

    private TextView txtText;

    private ImageView imgLogo;

    private Button btnUrl;

    private SDealValue deal;

    /**
     * The context must be an Activity, because the constructor casts it to reach the layout
     * inflater; any other Context throws ClassCastException.
     */
    public SNotificationItemView(Context context) {
		super(context);
        Control control = NorranexApplication.getConfig().getControlById("notification-item");
        frame = control.getFrame();

        Typeface appTypeFace = StylingUtils.getAppTypeFace();

		((Activity)getContext()).getLayoutInflater().inflate(R.layout.notification_item_layout, this, true);

        NorranexApplication.getConfig();
        // These lookups find the widgets only because the inflate call above attached the layout
        // to this view.
        txtText = (TextView) findViewById(R.id.txt_notification_text);
        txtText.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());

        txtText.setLinksClickable(true);
        txtText.setTypeface(appTypeFace);

        imgLogo = (ImageView) findViewById(R.id.img_notification_details);
        imgLogo.setAdjustViewBounds(true);

        btnUrl = (Button) findViewById(R.id.txt_notification_url);
        btnUrl.setTypeface(appTypeFace);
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SDealValue getValue() {
        return deal;
    }

    @Override
    public void setValue(SDealValue value) {
        this.deal = value;
        // value must be non-null, because it is dereferenced at once.
        txtText.setText(deal.getNotificationText());

        // Runs after setText because Linkify scans the text already set; ALL turns web addresses,
        // email addresses, phone numbers and map addresses into links.
        Linkify.addLinks(txtText, Linkify.ALL);

        String notificationImage = deal.getNotificationImage();
        if (StringUtils.isNotBlank(notificationImage)) {

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .build();

            ImageLoader.getInstance().displayImage(notificationImage, imgLogo,
                    options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // scale the image height to the view width, keeping the aspect ratio
                            double w1 = imgLogo.getWidth();
                            // Doubles avoid integer division. For example, a view 300 px wide and
                            // a 600x400 bitmap give 400 * (300 / 600) = 200 as the minimum height.
                            // If the view has no width yet when loading completes, the height
                            // comes out as 0.
                            double w2 = loadedImage.getWidth();
                            double h2 = loadedImage.getHeight();
                            int height = (int) Math.round(h2 * (w1 / w2));
                            imgLogo.setMinimumHeight(height);
                        }
                    });
        } else {
            // A blank image string removes the image view entirely, so it leaves no empty space.
            imgLogo.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(deal.getNotificationURL())) {
            String label = Utils.getLocalString("offersLinkText") + " " + deal.getNotificationURL();
            // Long labels are cut to 37 characters plus "...", which is exactly 40 characters.
            if (label.length() > 40) {
                label = label.substring(0, 37) + "...";
            }

            btnUrl.setText(label);
            btnUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is parsed at click time from the deal field, so it uses the deal
                    // from the most recent setValue call.
                    Uri uri = tryToParseUrl(deal.getNotificationURL());
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                        getContext().startActivity(intent);
                    }
                    else {
                        Toast.makeText(v.getContext(), Utils.getLocalString("Error", "Error"), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The button is shown only for a non-blank URL; otherwise its visibility stays as the
            // layout or an earlier call left it.
            btnUrl.setVisibility(View.VISIBLE);
        }
    }

    private Uri tryToParseUrl(String urlString) {
        Uri result = null;
        if (StringUtils.isNotBlank(urlString)) {
            try {
                result = Uri.parse(urlString);
                if (result.getScheme() == null) {
                    result = Uri.parse("http://" + urlString);
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid URL: " + urlString);
            }
        } else {
            Log.w(TAG, "Blank URL!");
        }
        return result;
    }

    @Override
    public String getControlId() {
        // This is the same fixed id the constructor uses to look up its config, and setControlId
        // does not change it.
        return "notification-item";
    }

    @Override
    public void setControlId(String controlId) {
        // ignore
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        // Do nothing
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }
}

/*
 * Binds RSS items to list rows. Each row shows a title, a publish date, an HTML description and a
 * media image, styled with the app theme's colours, the app typeface and a scaled text size from
 * Config. Rows alternate between two background colours, and splitting positions into two view
 * types lets a recycled row keep the background it was given when inflated. Images inside the
 * description HTML are fetched through the shared ImageLoader by RssImageGetter, which returns a
 * placeholder drawable at once, fills it when the bitmap arrives and then invalidates the text
 * view so it redraws.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.rssfeeds.RssItem;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class RSSArrayAdapter extends ArrayAdapter<RssItem> {
	
	/**
	 * Used only to obtain the LayoutInflater when a new row has to be inflated.
	 */
	private final Context context;
	
	/**
	 * Read once at construction; it supplies the base text size and scale used for every row.
	 */
	private Config config;

	public RSSArrayAdapter(Context context, RssItem[] values) {
		super(context, R.layout.rss_row_layout, values);
		this.context = context;
		config = NorranexApplication.getConfig();
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Even positions get type 0 and odd ones type 1, e.g. position 5 gives 1. The list only
		// recycles a row into a position of the same type, so the background chosen at inflation
		// stays right for that parity.
		return position % 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        AppTheme appTheme = NorranexApplication.getAppTheme();
		// The background is set only on a freshly inflated row, because a recycled row already
		// carries the colour for its parity.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.rss_row_layout, parent, false);

            if (position%2==0) {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
            } else {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
            }
		}

        // Text size in pixels is the base size times the scale, e.g. 14 times 1.5 gives 21 px. It
        // is applied to the title, date and description alike.
        final float initTextSize = (float) (config.getInitTextSize()*config.getScale());

        final Typeface appTypeFace = StylingUtils.getAppTypeFace();

		RssItem rssItem = getItem(position);
		// Title
		TextView txt_title = (TextView) rowView.findViewById(R.id.row_rss_title);
        txt_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
		txt_title.setTypeface(appTypeFace);
        txt_title.setText(rssItem.getTitle());
        txt_title.setTextColor(appTheme.getListHeaderColor());
		// Publish date
		TextView txt_date = (TextView) rowView.findViewById(R.id.row_rss_date);
        txt_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
		txt_date.setTypeface(appTypeFace);
        txt_date.setText(rssItem.getPubDate());
        txt_date.setTextColor(appTheme.getListHeaderColor());
		// Description text
		TextView txt_content = (TextView) rowView.findViewById(R.id.row_rss_content);
        String description = rssItem.getDescription();
        // Blank or whitespace-only descriptions set empty text, so a recycled row does not keep
        // the previous item's description.
        if (StringUtils.isNotBlank(description)) {
            // RSS descriptions come as HTML, so display them in HTML mode
            Spanned span = Html.fromHtml(description, new RssImageGetter(txt_content), null);
            txt_content.setText(span);
        } else {
            txt_content.setText("");
        }
		txt_content.setTypeface(appTypeFace);
		txt_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
        txt_content.setTextColor(appTheme.getListTextColor());
		// Media image
        ImageView image_content = (ImageView) rowView.findViewById(R.id.row_rss_icon);
		String imgContent = rssItem.getMediaContent();
		// A blank media URL falls back to the bundled RSS icon. Otherwise ImageLoader loads the
		// image from that URL asynchronously into the view.
		if (StringUtils.isBlank(imgContent)) {
			// Put default image
			image_content.setImageResource(R.drawable.rss_icon);
		} else {
			ImageLoader.getInstance().displayImage(imgContent, image_content);
		}

		return rowView;
	}

    /**
     * Html.fromHtml calls getDrawable once for each img tag while it builds the Spanned text.
     */
    public static final class RssImageGetter implements Html.ImageGetter {
        private WeakReference<View> containerRef; // Invalidated once an image has loaded

        /**
         * Holds the text view weakly, so a pending download does not keep the row's view
         * reachable.
         */
        public RssImageGetter(View container) {
            this.containerRef = new WeakReference<>(container);
        }

        @Override
        public Drawable getDrawable(String url) {
            View container = containerRef.get();
            // Returns null when the view has been collected or the src is empty, and in that case
            // no download is started.
            if ((container != null) && (!url.isEmpty())) {
                final UrlImageDownloader placeholder = new UrlImageDownloader(container.getResources(), url);

                // each image fills its own placeholder
                ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        RssImageGetter.this.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        showImage(placeholder, loadedImage);
                    }
                });

                // Returned before the download finishes. It draws its inner drawable until
                // showImage replaces that drawable with the loaded bitmap.
                return placeholder;
            } else {
                return null;
            }
        }

        private static final String TAG = RssImageGetter.class.getSimpleName();

        /**
         * Only logs the failure, and the placeholder keeps its original inner drawable. The
         * cause's message is used when a cause exists; otherwise a fixed text is logged.
         */
        private void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            final String cause;

            if (failReason.getCause() != null) {
                cause = failReason.getCause().getMessage();
            } else {
                cause = "Unknown error";
            }

            Log.e(TAG, "Failed to load image " + imageUri + "\nReason: " + cause);
        }

        private void showImage(UrlImageDownloader target, Bitmap loadedImage) {
            // Skips the update if the text view was collected during loading or no bitmap came
            // back.
            if (containerRef.get() == null || loadedImage == null) {
                // Do nothing
                return;
            }

            final View container = containerRef.get();

            int imgWidth = loadedImage.getWidth();
            int imgHeight = loadedImage.getHeight();

            Drawable result = new BitmapDrawable(container.getResources(), loadedImage);
            // Both drawables take the bitmap's pixel size, so the placeholder's bounds, which the
            // image span reports as its size, match what the inner drawable paints.
            result.setBounds(0, 0, imgWidth, imgHeight);
            target.setBounds(0, 0, imgWidth, imgHeight);
            target.drawable = result;
            // Redraws the text view so the placeholder paints the newly assigned bitmap.
            container.invalidate();

        }

	    /**
	     * Placeholder handed to the HTML span. Its draw method delegates to the public drawable
	     * field, which showImage reassigns from the loader's callback.
	     */
	    private static class UrlImageDownloader extends BitmapDrawable
	    {
	        public Drawable drawable;
	        
	        public UrlImageDownloader(Resources res, String filepath)
	        {
	            super(res,filepath);
	            drawable= new BitmapDrawable(res,filepath);
	        }
	 
	        @Override
	        public void draw(Canvas canvas)
	        {
	            // The field is public and gets reassigned, so it is checked before each delegated
	            // draw.
	            if(drawable!= null)
	            {
	                drawable.draw(canvas);
	            }
	        }
	    }
	}
}

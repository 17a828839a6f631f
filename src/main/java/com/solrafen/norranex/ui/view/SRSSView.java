/*
 * Downloads an RSS feed from the URL in its value into a list and opens a new form when an item is
 * tapped. setValue notifies the listener if it wants updates, then starts a DownloadRSS AsyncTask.
 * That task shows a progress dialog, fetches and parses the feed off the main thread, and then
 * either installs an RSSArrayAdapter or shows a warning naming the URL. onItemClick reads the
 * tapped RssItem from that adapter, points the originating control at a configured control and
 * pushes a form holding a value for it.
 */
package com.solrafen.norranex.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.rssfeeds.RSS;
import com.solrafen.norranex.rssfeeds.RssItem;
import com.solrafen.norranex.ui.adapters.RSSArrayAdapter;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SRSSItemValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SWebViewValue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SRSSView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = SRSSView.class.getName();

    private SValue value;

    /**
     * Starts as SViewListener.DUMMY, so setValue can query the listener even when setSViewListener
     * was never called.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    private String controlId;

    private NorranexFrame frame;

    /**
     * Kept for onItemClick, which casts it to NorranexButton, so item taps need the control to be
     * a NorranexButton.
     */
    private Control control;

    public SRSSView(Context context, Control control) {
        super(context);

        this.control = control;

        this.controlId = control.getControlId();

        frame = control.getFrame();

        // Registers this view so onItemClick receives taps on rows.
        setOnItemClickListener(this);
    }

    /**
     * The input is the feed URL; the output is the parsed items, or null when the request or
     * parsing fails.
     */
    private class DownloadRSS extends AsyncTask<String, Void, RssItem[]> {

        private ProgressDialog dialog;
        /**
         * Set in doInBackground and read in onPostExecute, so the warning can name the URL that
         * failed.
         */
        private String url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // If the context cannot host a dialog, the exception is logged and dialog stays null;
            // the later dismiss is guarded by its own catch.
            try {
                dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        @Override
        protected RssItem[] doInBackground(String... params) {
            RssItem[] items = null;

            try {
                url = params[0];
                OkHttpClient httpClient = HttpClientFactory.createHttpClient();
                Request request = new Request.Builder().get().url(url).build();
                // execute() blocks, which is acceptable only because this runs on the background
                // thread.
                Response response = httpClient.newCall(request).execute();

                // A non-successful response leaves items null, which leads to the warning dialog.
                if (response.isSuccessful()) {
                    RSS rssFeed = new RSS();
                    rssFeed.parse(response.body().byteStream());

                    items = rssFeed.getChannel().getItems();
                }
            } catch (Exception exc) {
                Log.e(TAG, "On Download RSS error.", exc);
            }

            return items;
        }

        @Override
        protected void onPostExecute(RssItem[] result) {
            try {
                // An empty array still gets an adapter, which clears the list, and then also
                // triggers the warning below.
                if (result != null) {
                    RSSArrayAdapter adapter = new RSSArrayAdapter(getContext(), result);
                    setAdapter(adapter);
                }

                // Both a failed download (null) and a feed with zero items show the warning
                // followed by the URL.
                if (result == null || result.length == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage(Utils.getLocalString("rssLoadingError") + " " + url);
                    alertDialog.show();
                }
            } catch (Exception exc) {
                Log.e(TAG, "On Download RSS post execute error.", exc);
            } finally {
                try {
                    // Sits in finally so the progress dialog closes even when building the adapter
                    // or the alert throws; a null dialog from onPreExecute is caught and logged
                    // here.
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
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
    public void setValue(SValue sFormValue) {
        // The listener fires before the download starts, so it sees the new value rather than the
        // feed's contents.
        this.value = sFormValue;
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }

        DownloadRSS rssDownloader = new DownloadRSS();
        // The value's text is used as the feed URL; each call to setValue starts a new,
        // independent download.
        rssDownloader.execute(sFormValue.getTextValue());
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the adapter installed in onPostExecute.
        RssItem rss = (RssItem) getAdapter().getItem(i);

        String rssControlId;
        SValue value;

        // An item with an empty link opens in the "rss-item-control" control with the item itself;
        // any other item opens in the "web-item" control loading its link.
        if (rss.getLink().isEmpty()){
            rssControlId = "rss-item-control";
            value = new SRSSItemValue();
            ((SRSSItemValue) value).setRssItem(rss);
        }
        else {
            rssControlId = "web-item";
            value = new SWebViewValue();
            ((SWebViewValue) value).setUrl(rss.getLink());
        }

        ((NorranexButton) control).setControl(NorranexApplication.getConfig().getControlById(rssControlId));
        // The value takes the same id as the control looked up for the button, so both refer to
        // the same configured control.
        value.setControlId(rssControlId);
        // The pushed form is keyed by this list's own control id.
        SFormValue formValue = new SFormValue(controlId);
        formValue.addControlValue(value);
        NorranexApplication.getFormManager().pushForm(formValue);
    }
}

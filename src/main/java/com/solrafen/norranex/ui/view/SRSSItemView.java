/*
 * Shows one RSS item as a title, a publication date and an HTML description inside an inflated
 * layout. The constructor inflates the layout and gives all three text views the app typeface and
 * the theme's foreground color. createView then copies the control id and frame from a Control.
 * setValue stores a clone of the value bound to this view's control id and fills the text views
 * only when that clone is not empty.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.rssfeeds.RssItem;
import com.solrafen.norranex.ui.adapters.RSSArrayAdapter;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SRSSItemValue;

public class SRSSItemView extends FrameLayout implements SView<SRSSItemValue> {

    private SRSSItemValue value;
    private String controlId;
    private NorranexFrame frame;

    TextView tvTitle;
    TextView tvPubDate;
    TextView tvDescription;

    public SRSSItemView(Context context) {
        super(context);

        // attachToRoot is true, so the layout's children sit directly under this FrameLayout and
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.rss_item_layout, this, true);
        Typeface typeface = StylingUtils.getAppTypeFace();
        int textColor = NorranexApplication.getAppTheme().getForegroundColor();

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setTypeface(typeface);
        tvTitle.setTextColor(textColor);

        tvPubDate = (TextView) findViewById(R.id.tv_pub_date);
        tvPubDate.setTypeface(typeface);
        tvPubDate.setTextColor(textColor);

        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvDescription.setTypeface(typeface);
        tvDescription.setTextColor(textColor);
    }

    public static SRSSItemView createView(Context context, Control control) {
        SRSSItemView sRSSItemView = new SRSSItemView(context);

        sRSSItemView.setControlId(control.getControlId());
        sRSSItemView.setFrame(control.getFrame());

        return sRSSItemView;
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
    public SRSSItemValue getValue() {
        return value;
    }

    @Override
    public void setValue(SRSSItemValue value) {
        // The clone is keyed by getControlId(), so setControlId must run before setValue, as
        // createView does; the stored value is the clone's result, not the passed object.
        this.value = value.clone(getControlId());
        // An empty value leaves the text views showing whatever they held before.
        if (!this.value.isEmpty()) {
            updateView();
        }
    }

    private void updateView() {
        RssItem rssItem = getValue().getRssItem();
        tvTitle.setText(rssItem.getTitle());
        tvPubDate.setText(rssItem.getPubDate());

        String description = rssItem.getDescription();
        // An empty description skips HTML parsing, so the previous description text stays.
        if (!description.isEmpty()) {
            // The image getter bound to tvDescription resolves img tags; with a null tag handler,
            // Html.fromHtml ignores tags it does not know.
            Spanned span = Html.fromHtml(description, new RSSArrayAdapter.RssImageGetter(tvDescription), null);
            tvDescription.setText(span);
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
    public void setSViewListener(SViewListener sViewListener) {
        //do not needed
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}

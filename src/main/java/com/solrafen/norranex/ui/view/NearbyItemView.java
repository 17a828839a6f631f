/*
 * setValue draws the business at once. For a Google place whose phones are still null, it also
 * asks the requestor for details and draws the result, but only if the view still holds the same
 * business object. render drops all rows and rebuilds the header, text rows and button bar from
 * the Business each time, so it can run again on the details that arrive. Underlined rows open the
 * dialer, a mail app, a browser or the map. The buttons push new forms on the form manager or
 * write to the favorites preferences. createView, or setRequestor, must come before a setValue
 * that needs details.
 */
package com.solrafen.norranex.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.Email;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.Phone;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessListValue;
import com.solrafen.norranex.values.SBusinessValue;
import com.solrafen.norranex.values.SFormValue;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * One business ("nearby-item", opened from the nearby lists, the business search, the nearby map and
 * the favorites): its logo, name, description, addresses, distance, phones, e-mails and site. A Google
 * place without details gets them from Google first. From here the business goes on the map, to its
 * reviews ("review-list") or to the favorites that FavoritesView shows (preferences "favorites").
 */
public class NearbyItemView extends ScrollView implements SView<SBusinessValue> {

    private static final String TAG = NearbyItemView.class.getSimpleName();
    /**
     * Padding in dp around the content and above the button bar; each text row gets half of it
     * above and below.
     */
    private static final int PADDING_DP = 8;
    /**
     * Side of the square logo in dp, converted to pixels when the logo is added.
     */
    private static final int LOGO_SIZE_DP = 64;

    private String controlId;
    private NorranexFrame frame;
    /**
     * The value last set; the details callback compares its business with the one it was asked
     * for.
     */
    private SBusinessValue value;
    private NewNorranexRequestor requestor;
    /**
     * The only child of the ScrollView; render clears and refills it.
     */
    private final LinearLayout content;

    /**
     * Id and frame come from the configured "nearby-item" control, so every view made here shares
     * them; the business arrives later through setValue.
     */
    public static SView createView(Context context, NewNorranexRequestor requestor) {
        NearbyItemView view = new NearbyItemView(context);
        Control nearbyItemControl = NorranexApplication.getConfig().getControlById("nearby-item");
        view.setControlId(nearbyItemControl.getControlId());
        view.setFrame(nearbyItemControl.getFrame());
        view.setRequestor(requestor);
        return view;
    }

    public NearbyItemView(Context context) {
        super(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.getPixelsFromDp(context, PADDING_DP);
        content.setPadding(padding, padding, padding, padding);
        // A ScrollView takes a single child, so every row goes into this vertical layout, as wide
        // as the view and as tall as its rows.
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public SBusinessValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessValue value) {
        this.value = value;
        // A null value, or one without a business, draws nothing but still clears the rows of the
        // earlier business.
        final Business business = value != null ? value.getBusiness() : null;
        render(business);
        // Phones still null is taken to mean details were not fetched yet; an empty phone list
        // sends no request.
        if (business != null && business.getGoogleReference() != null && business.getPhones() == null) {
            requestor.getBusinessDetailsFromGoogle(business, new BaseAsyncHandler<Business>() {
                @Override
                public void onSuccess(Business result) {
                    // Identity check: if setValue ran again meanwhile, with another business or
                    // null, the late result is dropped instead of being drawn over the newer one.
                    if (NearbyItemView.this.value != null && NearbyItemView.this.value.getBusiness() == business) {
                        render(result);
                    }
                }
            });
        }
    }

    private void render(final Business business) {
        // Earlier rows are removed first, so drawing the details result replaces the first pass
        // instead of appending to it.
        content.removeAllViews();
        if (business == null) {
            return;
        }
        Context context = getContext();
        AppTheme appTheme = NorranexApplication.getAppTheme();
        int padding = Utils.getPixelsFromDp(context, PADDING_DP);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        if (StringUtils.isNotBlank(business.getLogo())) {
            ImageView logo = new ImageView(context);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int logoSize = Utils.getPixelsFromDp(context, LOGO_SIZE_DP);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoParams.rightMargin = padding;
            header.addView(logo, logoParams);
            // Spaces in the logo URL are encoded as %20 before loading; other characters pass
            // unchanged.
            ImageLoader.getInstance().displayImage(business.getLogo().replace(" ", "%20"), logo);
        }
        // Inside the header the name gets weight 1, so it fills the width left over beside the
        // logo.
        TextView name = addText(header, business.getName(), appTheme.getListHeaderColor(), null);
        name.setTypeface(StylingUtils.getAppTypeFace(), Typeface.BOLD);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        content.addView(header);

        // A blank description still adds a row, but a hidden one.
        addText(content, business.getDescription(), appTheme.getListTextColor(), null);

        if (business.getAddresses() != null) {
            for (Address address : business.getAddresses()) {
                addText(content, address.toString(), appTheme.getListTextColor(), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOnMap(business);
                    }
                });
            }
            // Distance shows only when there is at least one address and a distance above 0,
            // formatted the same way as in the nearby list.
            if (!business.getAddresses().isEmpty() && business.getDistance() > 0) {
                addText(content, NearbyListArrayAdapter.formatDistance(business.getDistance()), appTheme.getListTextColor(), null);
            }
        }
        if (business.getPhones() != null) {
            for (final Phone phone : business.getPhones()) {
                addText(content, phone.getNumber(), appTheme.getListTextColor(), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL only fills in the dialer and places no call; the number is
                        // used as stored, after tel:.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.getNumber())));
                    }
                });
            }
        }
        if (business.getEmails() != null) {
            for (final Email email : business.getEmails()) {
                addText(content, email.getEmail(), appTheme.getListTextColor(), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.getEmail())));
                    }
                });
            }
        }
        // The site row is always added; with a blank URL it is hidden, so its click cannot fire.
        addText(content, business.getUrl(), appTheme.getListTextColor(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(business.getUrl())));
            }
        });

        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(0, padding, 0, 0);
        // The Map button needs a non-empty address list, the same list whose rows also open the
        // map.
        if (business.getAddresses() != null && !business.getAddresses().isEmpty()) {
            addButton(buttons, Utils.getLocalString("mapButton", "Map"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOnMap(business);
                }
            });
        }
        // Reviews and Add to Favorites are added for every business, with or without addresses.
        addButton(buttons, Utils.getLocalString("reviewsButton", "Reviews"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                showReviews(business);
            }
        });
        addButton(buttons, Utils.getLocalString("addToFavoritesButton", "Add to Favorites"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                addToFavorites(business);
            }
        });
        content.addView(buttons);
    }

    private TextView addText(ViewGroup parent, String text, int color, OnClickListener clickListener) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTypeface(StylingUtils.getAppTypeFace());
        // Half the page padding: 8 dp gives 4 dp above and 4 dp below each row, in pixels after
        // conversion.
        int padding = Utils.getPixelsFromDp(getContext(), PADDING_DP) / 2;
        textView.setPadding(0, padding, 0, padding);
        if (clickListener != null) {
            // Only clickable rows are underlined, which marks them as links.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(clickListener);
        }
        // Blank text (null, empty or whitespace only) keeps the row in the tree but hides it.
        textView.setVisibility(StringUtils.isBlank(text) ? GONE : VISIBLE);
        // Rows in content span the full width. Rows in another parent, here the header, share its
        // leftover width by weight.
        parent.addView(textView, parent == content
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return textView;
    }

    private void addButton(ViewGroup parent, String text, OnClickListener clickListener) {
        SystemButton button = new SystemButton(getContext());
        button.setText(text);
        button.setOnClickListener(clickListener);
        // Each button has weight 1, so two or three buttons split the bar evenly.
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void startActivity(Intent intent) {
        // With no app to handle the intent, the exception is logged and the tap shows nothing to
        // the user.
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void showOnMap(Business business) {
        // The map control gets a list that holds only this business.
        SBusinessListValue listValue = new SBusinessListValue();
        listValue.setControlId("nearby-map-view");
        listValue.setData(Collections.singletonList(business));
        SFormValue formValue = new SFormValue("nearby-map-view-wrapper");
        formValue.addControlValue(listValue);
        NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_MAP_VIEW_ENTER);
    }

    private void showReviews(Business business) {
        // The review list gets the business through an SBusinessValue addressed to its control
        // inside the wrapper form.
        SBusinessValue reviewsValue = new SBusinessValue();
        reviewsValue.setControlId("review-list");
        reviewsValue.setBusiness(business);
        SFormValue formValue = new SFormValue("review-list-wrapper");
        formValue.addControlValue(reviewsValue);
        NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_REVIEW_LIST_ENTER);
    }

    /**
     * Keeps the business in the preferences "favorites" as FavoritesView and FavoritesArrayAdapter read
     * them: "bizcount" and the JSON of each business in "biz0", "biz1", ...
     */
    private void addToFavorites(Business business) {
        SharedPreferences settings = PreferenceManager.getSharedPreferences("favorites");
        // The count is also the next free slot. With bizcount 2 the entries are biz0 and biz1, and
        // a new one goes to biz2.
        int bizCount = settings.getInt("bizcount", 0);
        for (int i = 0; i < bizCount; i++) {
            // A missing key gives an empty string to the parser; a null result is skipped by the
            // check below.
            Business favorite = Business.getBusinessFromJson(settings.getString("biz" + i, ""));
            // A duplicate needs both the same id and the same name; a match shows a toast and
            // writes nothing.
            if (favorite != null && favorite.getId().equals(business.getId())
                    && favorite.getName().equals(business.getName())) {
                Toast.makeText(getContext(), Utils.getLocalString("alreadyInFavorites", "Already in Favorites"),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The entry and the new count go through one editor, so apply stores them together and
        // writes to disk in the background.
        settings.edit()
                .putString("biz" + bizCount, business.getJson())
                .putInt("bizcount", bizCount + 1)
                .apply();
        Toast.makeText(getContext(), Utils.getLocalString("addToFavoritesSuccess", "Item was added on Favorites successfully"),
                Toast.LENGTH_LONG).show();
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * No listener is kept, so this view reports no events through SViewListener.
     */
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }
}

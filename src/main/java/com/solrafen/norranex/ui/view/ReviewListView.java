/*
 * Shows the reviews of one business, with their average rating and an add-review button. setValue
 * stores the business value and calls refreshReviewList. That method fills the list and the rating
 * bar from loadReviews, which fetches review pages until it has collected the reported total. The
 * button opens an AddReviewFragment for a logged-in user, and the fragment's callback reloads the
 * list; otherwise it shows an alert. createView takes the control id and frame from the configured
 * control with id "review-list".
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.ReviewListControl;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.ReviewArrayAdapter;
import com.solrafen.norranex.ui.fragments.AddReviewFragment;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessValue;

import java.util.ArrayList;

public class ReviewListView extends LinearLayout implements SView<SBusinessValue> {

    public static final String TAG = ReviewListView.class.getSimpleName();

    private String controlId;
    private NorranexFrame frame;
    private SBusinessValue value;
    private NewNorranexRequestor requestor;
    ListView reviewListView;
    RatingBar averageRatingBar;
    TextView averageRatinglable;

    Button addReviewButton;


    public static SView createView(Context context, NewNorranexRequestor requestor) {
        ReviewListView view = new ReviewListView(context);

        // The cast expects the control with this id to be a ReviewListControl; any other type
        // throws ClassCastException here.
        ReviewListControl nearbyItemControl = (ReviewListControl) NorranexApplication.getConfig().getControlById("review-list");
        view.setControlId(nearbyItemControl.getControlId());
        view.setFrame(nearbyItemControl.getFrame());
        view.setRequestor(requestor);

        return view;
    }

    public ReviewListView(Context context) {
        super(context);
        // Inflating with this view as the root attaches the layout's children to it, which is why
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.review_layout, this);

        reviewListView = (ListView) findViewById(R.id.review_list);
        // The ListView swaps in this empty view whenever its adapter has no items.
        reviewListView.setEmptyView(findViewById(R.id.review_list_empty_view));

        averageRatingBar = (RatingBar) findViewById(R.id.review_avg_rating);
        averageRatinglable = (TextView) findViewById(R.id.review_avg_rating_txt);
        averageRatinglable.setText(Utils.getLocalString("reviewAvgRating", "Average rating:"));


        addReviewButton = (Button) findViewById(R.id.btn_add_review);
        addReviewButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                UserLoginInfo info = NorranexApplication.getInstance().getUserInfo();
                // Both null and the EMPTY_USER instance, compared by identity, count as not logged
                // in.
                if (info != null && info != UserLoginInfo.EMPTY_USER) {
                    AddReviewFragment addReviewFragment = new AddReviewFragment();

                    addReviewFragment.setRequestor(requestor);
                    // The business is read from the current value when the button is pressed, not
                    // when the view is built.
                    addReviewFragment.setBusiness(value.getBusiness());
                    addReviewFragment.setCallback(new Runnable() {

                        @Override
                        public void run() {
                            ReviewListView.this.refreshReviewList();
                        }
                    });

                    // The context is cast to Activity to reach its fragment manager, so this view
                    // has to be created with an Activity context.
                    addReviewFragment.show(((Activity) getContext()).getFragmentManager(), "add_review_fragment");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The alert only informs the user; dismissing it does nothing
                                    // else.
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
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
    public SBusinessValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessValue value) {
        this.value = value;

        refreshReviewList();
    }

    private void refreshReviewList() {
        BusinessReviews reviews = loadReviews(value.getBusiness());
        // No reviews when the business has no address or loading failed
        if (reviews == null) {
            return;
        }
        // A new adapter is built on each refresh, so reviews from an earlier load are replaced,
        // not appended.
        reviewListView.setAdapter(new ReviewArrayAdapter(getContext(), reviews.getReviews()));
        // RatingBar takes a float, so the average is narrowed here.
        averageRatingBar.setRating((float) reviews.getAverageRating());

    }

    /**
     * Static, and it uses the shared requestor instance, not this view's requestor field. Reviews
     * are looked up by the business name and the coordinates of its first address. It returns null
     * only when the business has no address. If a request or parse throws after the result object
     * exists, the exception is logged and the pages gathered so far are returned.
     */
    public static BusinessReviews loadReviews(Business business) {
        BusinessReviews returnResult = null;
        if (!business.getAddresses().isEmpty()) {
            try {
                Address addr = (Address) business.getAddresses().get(0);
                int pageNo = 0;
                returnResult = new BusinessReviews();
                // The list has to exist before the first addAll below.
                returnResult.setReviews(new ArrayList<>());
                do {
                    BusinessReviews btmp;
                    String result = NewNorranexRequestor.getSharedInstance().getReviews(business.getName(), addr.getLatitude(), addr.getLongitude(), pageNo);
                    btmp = JsonResponseParser.parseReviews(result);

                    // Each page overwrites the average and the total, so the values from the last
                    // page fetched are kept.
                    returnResult.setAverageRating(btmp.getAverageRating());
                    returnResult.setTotalReviews(btmp.getTotalReviews());
                    returnResult.getReviews().addAll(btmp.getReviews());
                    pageNo++;
                } while (returnResult.getTotalReviews() > returnResult.getReviews().size());
            } catch (Exception e) {
                Log.e(TAG, "on load", e);
            }
        }
        return returnResult;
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
     * Listeners are ignored by this view.
     */
    @Override
    public void setSViewListener(SViewListener viewListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return super.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }
}

/*
 * A dialog that collects a star rating and review text for one business and submits them through
 * an injected requestor. The caller must call setRequestor, setBusiness and setCallback before the
 * user taps the button, because onClick reads all three. onCreateView inflates the layout, sets
 * the localized labels and wires the button to onClick. onClick checks the input and the
 * connection, then sends the request directly inside the click handler. On success it runs the
 * callback and dismisses; on any failure it shows a toast and unlocks the form.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddReviewFragment extends DialogFragment implements View.OnClickListener {
	private EditText reviewText;
	private RatingBar ratingBar;
	private Button addReviewButton;
	private Runnable callback;
	private NewNorranexRequestor requestor;
	private Business business;

	public void setRequestor(NewNorranexRequestor requestor) {
		this.requestor = requestor;
	}

	public void setBusiness(Business business) {
		this.business = business;
	}

	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.add_review_layout, container, false);
		ratingBar = (RatingBar) view.findViewById(R.id.review_rating);
		reviewText = (EditText) view.findViewById(R.id.review_text);
		addReviewButton = (Button) view.findViewById(R.id.review_add_button);
		TextView reviewLabel = (TextView) view.findViewById(R.id.review_write_review_label);
		TextView rateLabel = (TextView) view.findViewById(R.id.review_rate_label);
		getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add a Review"));
		rateLabel.setText(Utils.getLocalString("addRateHeader", "Rate"));
		reviewLabel.setText(Utils.getLocalString("writeReviewHeader", "Write a review"));
		addReviewButton.setText(Utils.getLocalString("addReviewButton", "Add Review"));
		addReviewButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		Utils.hideKeyboard(reviewText.getContext(), reviewText);
		// Locking first keeps the user from editing, tapping again or cancelling while the request
		// is checked and sent, so every early return below has to unlock the form again.
		setFreeze(true);
		// isBlank also rejects text made only of whitespace, so a review of spaces is refused
		// before any network call.
		if (StringUtils.isBlank(reviewText.getText())) {
			Toast.makeText(getActivity(), Utils.getLocalString("saveReviewErrorTitle", "Save Review Error"), Toast.LENGTH_SHORT).show();
			setFreeze(false);
			return;
		}
		if (!Utils.isConnected()) {
			Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
			setFreeze(false);
			return;
		}
		try {
			UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
			// Only the first address is sent; an empty address list makes get(0) throw, which the
			// catch below turns into the error toast.
			Address businessAddress = (Address) business.getAddresses().get(0);
			String response = requestor.addReview(
					userInfo.getId(),
					ratingBar.getRating(),
					reviewText.getText().toString(),
					business.getName(),
					businessAddress.getLatitude(),
					businessAddress.getLongitude()
			);
			if (!JsonResponseParser.isAddReviewSuccess(response)) {
				Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
				setFreeze(false);
				return;
			}
			// The callback runs before dismiss, so it still sees the dialog attached.
			callback.run();
			dismiss();
		} catch (Exception e) {
			Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
			setFreeze(false);
		}
	}

	/**
	 * Freezing disables the inputs and also stops back or outside taps from cancelling the dialog;
	 * unfreezing restores both.
	 */
	private void setFreeze(boolean freeze) {
		setEnabled(!freeze);
		setCancelable(!freeze);
	}

	public void setEnabled(boolean enabled) {
		reviewText.setEnabled(enabled);
		ratingBar.setEnabled(enabled);
		addReviewButton.setEnabled(enabled);
	}
}

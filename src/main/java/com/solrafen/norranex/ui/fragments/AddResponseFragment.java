/*
 * Shows a dialog where the user types a response to one question and submits it through the
 * requestor. setRequestor and setQuestionId are meant to be called before OK is pressed. On OK the
 * dialog freezes, then checks for blank input and connectivity, unfreezing with a toast if either
 * check fails. Otherwise it sends an asynchronous addResponse call. Success dismisses the dialog
 * and runs the optional callback; failure shows an error toast and unfreezes.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddResponseFragment extends DialogFragment implements View.OnClickListener {
	private EditText editText;
	private NewNorranexRequestor requestor;
	private Button buttonYes;
	private Button buttonNo;
	/**
	 * Stays 0 unless setQuestionId is called, and is sent as is with the response.
	 */
	private int questionId;
	/**
	 * Runs after a successful add, even when the fragment is no longer attached.
	 */
	private Runnable callback;

	public void setRequestor(NewNorranexRequestor requestor) {
		this.requestor = requestor;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the same layout and view ids as the question dialog; only the title differs.
		final View v = inflater.inflate(R.layout.add_question, container, false);
		editText = (EditText) v.findViewById(R.id.question);
		buttonYes = (Button) v.findViewById(R.id.btnYes);
		buttonNo = (Button) v.findViewById(R.id.btnNo);
		getDialog().setTitle(Utils.getLocalString("addResponseTitle", "Response"));
		buttonNo.setText(Utils.getLocalString("cancelButton", "Cancel"));
		buttonYes.setText(Utils.getLocalString("okButton", "OK"));
		buttonYes.setOnClickListener(this);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onClick(View view) {
		Utils.hideKeyboard(editText.getContext(), editText);
		// Freezing first blocks repeat taps and cancelling during the request, so each early
		// return below must unfreeze.
		setFreeze(true);
		// Whitespace-only text counts as blank, so "  " is rejected and the dialog unfreezes
		// through the error path.
		if (StringUtils.isBlank(editText.getText())) {
			showErrorAddResponse();
			return;
		}
		if (!Utils.isConnected()) {
			Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
			setFreeze(false);
			return;
		}
		// An exception thrown while starting the request leads to the same error toast as an
		// asynchronous failure.
		try {
			requestor.addResponse(questionId, editText.getText().toString(), new BaseAsyncHandler<CommunityResponse>() {
				@Override
				public void onSuccess(CommunityResponse result) {
					Activity activity = getActivity();
					// After the fragment is detached, the toast and dismiss are skipped but the
					// callback still runs.
					if (activity != null) {
						Toast.makeText(activity, "Response added", Toast.LENGTH_LONG).show();
						dismiss();
					}
					if (callback != null) {
						callback.run();
					}
				}

				@Override
				public void onError(Exception e) {
					// If the fragment is detached, no error is shown and the dialog stays frozen.
					if (getActivity() != null) {
						showErrorAddResponse();
					}
				}
			});
		} catch (Exception e) {
			showErrorAddResponse();
		}
	}

	private void showErrorAddResponse() {
		Toast.makeText(getActivity(), Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG).show();
		setFreeze(false);
	}

	/**
	 * Disables the field and both buttons, and blocks dismissal by back press or an outside touch.
	 */
	private void setFreeze(boolean freeze) {
		setEnabled(!freeze);
		setCancelable(!freeze);
	}

	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
		buttonYes.setEnabled(enabled);
		buttonNo.setEnabled(enabled);
	}
}

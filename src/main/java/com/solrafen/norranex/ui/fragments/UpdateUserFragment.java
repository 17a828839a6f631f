/*
 * Lets the signed-in user change their name, email and password in a dialog. The name and email
 * fields are prefilled from the application's user info, and the labels and button are set from
 * localized strings. On Save it disables the button and cancelling, validates the form with
 * LoginUtils, and on failure shows the error and enables both again. Otherwise it sends the update
 * through a requestor created in onCreate and destroyed in onDestroy. A LoginResponseHandler's
 * listener then either dismisses with a success toast and forwards to loginListener, or enables
 * the form again on error.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.BasicLoginResponseHandler;
import com.solrafen.norranex.ui.LoginResponseHandler;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

public class UpdateUserFragment extends DialogFragment {
    /**
     * The class name is the log tag for the setup and request failures below.
     */
    private static final String TAG = UpdateUserFragment.class.getName();
    Config config = null;

    /**
     * Used only for prefilling; the click handler reads the values again through findViewById.
     */
    EditText txtUserName;
    EditText txtEmail;

    Button btnSave = null;

    /**
     * Exists from onCreate until onDestroy, so it is ready before any Save click.
     */
    private NewNorranexRequestor requestor;

    private LoginListener loginListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestor = new NewNorranexRequestor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final View mainView = inflater.inflate(R.layout.update_user, container, false);
        // Removes the title bar; it is requested before the dialog shows its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        // Any setup exception is logged and the view is still returned, possibly partly filled.
        try {
            config = NorranexApplication.getConfig();
            btnSave = (Button) mainView.findViewById(R.id.btn_save);

            btnSave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    Utils.hideKeyboard(view.getContext(), view);
                    // Blocks repeat clicks and dismissal while the request runs; the
                    // validation-error path and onError enable both again.
                    view.setEnabled(false);
                    setCancelable(false);

                    // get form data
                    String txtPassword = ((TextView) mainView.findViewById(R.id.txt_signup_password)).getText().toString();
                    String txtVerifyPassword = ((TextView) mainView.findViewById(R.id.txt_signup_verify_password)).getText().toString();
                    String txtCurPassword = ((TextView) mainView.findViewById(R.id.txt_current_password)).getText().toString();
                    String txtEmail = ((TextView) mainView.findViewById(R.id.txt_signup_email)).getText().toString();
                    String txtUserName = ((TextView) mainView.findViewById(R.id.txt_signup_username)).getText().toString();
                    //validate input data
                    String err = LoginUtils.validateUserCredentials(txtEmail, txtUserName, txtPassword, txtVerifyPassword);

                    // if error then show error  else ...
                    if (!err.isEmpty()) {
                        Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                        view.setEnabled(true);
                        setCancelable(true);
                    } else {
                        // Gets the entered email and new password plus a listener, and turns the
                        // server reply into onLogin or onError.
                        LoginResponseHandler loginResponseHandler = new LoginResponseHandler(
                                getActivity(),
                                txtEmail,
                                txtPassword,
                                new BasicLoginResponseHandler.LoginResponseListener() {
                                    @Override
                                    public void onLogin(UserLoginInfo userLoginInfo) {
                                        // Dismisses first, then shows the success toast and passes
                                        // the updated login info to loginListener if one is set.
                                        dismiss();
                                        // We have to tell user that all ok
                                        Toast.makeText(getActivity(), Utils.getLocalString("updateLoginSuccessMessage", "Your profile was updated successfully."), Toast.LENGTH_LONG).show();
                                        if (loginListener != null) {
                                            loginListener.onLogin(userLoginInfo);
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        view.setEnabled(true);
                                        setCancelable(true);
                                    }
                                }
                        );
                        try {
                            // Sends the stored user id, the new email, name and password, and the
                            // current password; the reply comes back through the handler's async
                            // handler.
                            requestor.getUpdateUser(
                                    NorranexApplication.getInstance().getUserInfo().getId(),
                                    txtEmail,
                                    txtUserName,
                                    txtPassword,
                                    txtCurPassword,
                                    loginResponseHandler.getAsyncHandler());


                        } catch (Exception e) {
                            // A failure while sending is only logged here.
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

            });

            //fill with current values
            txtUserName = (EditText) mainView.findViewById(R.id.txt_signup_username);
            // Prefills from the application's current user info, so the form opens with the
            // current values.
            txtUserName.setText(NorranexApplication.getInstance().getUserInfo().getName());

            txtEmail = (EditText) mainView.findViewById(R.id.txt_signup_email);
            txtEmail.setText(NorranexApplication.getInstance().getUserInfo().getEmail());


            // Runs after btnSave is assigned above, because localize sets its text.
            localize(mainView);


        } catch (Exception exc) {
            Log.e(TAG, "On update user form", exc);
        }

        return mainView;
    }


    /**
     * The ids map to labels as follows: textView1 is the name, textView2 the email, textView3 the
     * new password, textView5 the password check and textView4 the old password.
     */
    private void localize(View view) {
        TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        textView1.setText(Utils.getLocalString("userNamePlaceholder"));

        TextView textView2 = (TextView) view.findViewById(R.id.textView2);
        textView2.setText(Utils.getLocalString("emailAddressPlaceholder"));

        TextView textView3 = (TextView) view.findViewById(R.id.textView3);
        textView3.setText(Utils.getLocalString("newPasswordPlaceholder"));

        TextView textView5 = (TextView) view.findViewById(R.id.textView5);
        textView5.setText(Utils.getLocalString("newPasswordVerifyPlaceholder"));

        TextView textView4 = (TextView) view.findViewById(R.id.textView4);
        textView4.setText(Utils.getLocalString("oldpasswordPlaceholder"));

        btnSave.setText(Utils.getLocalString("saveButton"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the requestor made in onCreate when the fragment is destroyed.
        requestor.destroy();
    }

}

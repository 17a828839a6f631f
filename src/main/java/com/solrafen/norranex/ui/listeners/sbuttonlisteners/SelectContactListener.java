/*
 * Picks a phone contact and copies its details into form views. execute asks for the READ_CONTACTS
 * permission; once it is granted, the contact picker starts with a request code from
 * ActivityResultBus tied to this control's id. The picked contact comes back through
 * onActivityResult. pickContact reads it into a map keyed by placeholders such as "<personEmail>",
 * and each configured field's value goes into the SView with the matching control id. setViews
 * must be called before the result arrives, or nothing is written.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.SelectContactButton;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionResult;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SelectContactListener implements Executor, WaitActivityResult {

    private String controlId;
    /**
     * It must be an RxPermissionDispatcherActivity for execute, and an Activity for the picker and
     * the rationale check.
     */
    private Context context;
    /**
     * Filled only through setViews, and set back to null when onActivityResult runs to its end.
     */
    private List<SView> views;

    public SelectContactListener(Context context, String controlId) {
        this.controlId = controlId;
        this.context = context;
    }

    @Override
    public void execute() {
        final RxPermissionDispatcher dispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        dispatcher
                .requestPermissionResultEach(android.Manifest.permission.READ_CONTACTS)
                .subscribe(new Action1<PermissionResult>() {
                    @Override
                    public void call(PermissionResult permissionResult) {
                        // There are three outcomes. If the permission is missing from the
                        // manifest, a toast is shown. If it is granted, the picker opens. If it is
                        // denied, the explanation dialog appears only when the system says a
                        // rationale should be shown, and otherwise nothing happens.
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            if (permissionResult.isGranted()) {
                                startIntent();
                            } else {
                                boolean showRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.READ_CONTACTS);
                                if (showRationale) {
                                    doShowRationale();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The explanation dialog offers a button to open settings and a cancel button.
     */
    private void doShowRationale() {
        PermissionDialog dialog = PermissionDialog.Builder.withContext(context)
                .setMessage("Contacts permission is needed to reed the contact")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build();
        dialog.showExplanation();
    }

    private void startIntent() {
        // ACTION_PICK on the contacts URI returns a contact URI in the result data, which
        // pickContact reads.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        SBundle sBundle = new SBundle(controlId);
        int generatedRequestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        ((Activity) context).startActivityForResult(contactPickerIntent, generatedRequestCode);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // A result for another control skips all writing but still reaches the end, which clears
        // views and returns false.
        if (controlId.equals(bundle.getControlId())) {
           // The early returns for a non-OK result, a null map or missing views all leave views
           // set.
           if (bundle.getResultCode() != Activity.RESULT_OK) return true;
           Map<String, String> result = pickContact(bundle.getData());
           if (result == null) return true;
           // This cast assumes the config entry for this id is a SelectContactButton.
           SelectContactButton selectContactButton = (SelectContactButton) NorranexApplication.getConfig().getControlById(controlId);

           if (views == null) return true;
           // Each field's formula is used as the key into the map, and the value goes into the
           // first view whose id matches the field id. For example, a field "email" with formula
           // "<personEmail>" gets the contact's email. A key that is not in the map gives null
           // text.
           for (SelectContactButton.FieldValue filed : selectContactButton.getFields()) {
               for (SView sView: views) {
                   if (filed.getFieldId().equals(sView.getControlId())) {
                       SValue value = new SValue();
                       value.setTextValue(result.get(filed.getFormula()));
                       sView.setValue(value);
                       break;
                   }
               }
           }
        }
        views = null;
        return false;
    }

    /**
     * Reads the picked contact from the contact row, from the Data table filtered by contact_id
     * and mimetype for organization, name and website, and from the phone, email and postal
     * tables. It returns null only when context is null. Any exception is logged and the map
     * filled so far is returned, and every cursor that was opened is closed in finally.
     */
    private Map<String, String> pickContact(Intent contactData) {
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        Cursor phones = null;
        Cursor email = null;
        Cursor address = null;
        Cursor name = null;
        Cursor org = null;
        Cursor homePage = null;
        Map<String, String> params = new HashMap<>();
        try {
            Uri result = contactData.getData();
            // The last path segment of the picked URI is used as the contact_id in all later
            // queries.
            String id = result.getLastPathSegment();
            cursor = context.getContentResolver().query(result, null, null, null, null);
            // If the contact row is not found, the map is returned empty.
            if (cursor.moveToFirst()) {
                org = context.getContentResolver()
                        .query(ContactsContract.Data.CONTENT_URI, null,
                        "contact_id =? AND mimetype= ?", new String[]{id, "vnd.android.cursor.item/organization"}, null);

                // Organization, website, email and address read only the first matching row.
                if (org.moveToNext()) {
                    params.put("<personOrganization>", org.getString(org
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));
                }

                name = context.getContentResolver()
                        .query(ContactsContract.Data.CONTENT_URI, null,
                        "contact_id =? AND mimetype= ?", new String[]{id, "vnd.android.cursor.item/name"}, null);
                // Each name row overwrites the three name keys, so the last row wins.
                while (name.moveToNext()) {
                    params.put("<personFirstName>", name.getString(name.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                    params.put("<personMiddleName>", name.getString(name.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
                    params.put("<personLastName>", name.getString(name.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                }

                homePage = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                        "contact_id =? AND mimetype= ?", new String[]{id, "vnd.android.cursor.item/website"}, null);

                if (homePage.moveToNext()) {
                    params.put("<personHomePage>", homePage.getString(homePage
                            .getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)));
                }

                String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER is read as a string, and phones are queried only when it equals
                // "1".
                if (hasNumber.equals("1")) {
                    phones = context.getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (phones.moveToNext()) {
                        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        // Home and mobile numbers each have their own key, the three fax types
                        // share one key, and other types are ignored. When two numbers have the
                        // same type, the later one wins.
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                params.put("<personMobilePhoneNumber>", number);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                params.put("<personPhoneNumber>", number);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                params.put("<personFaxNumber>", number);
                                break;
                        }
                    }
                }

                email = context.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                if (email.moveToNext()) {
                    params.put("<personEmail>", email.getString(
                            email.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
                }

                address = context.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                if (address.moveToNext()) {
                    params.put("<personStreetAddress>", address.getString(
                            address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
                    params.put("<personCity>", address.getString(
                            address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                    params.put("<personCountry>", address.getString(
                            address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
                }
            }
        } catch (Exception e) {
            // Errors, including those from a null cursor, are only logged, so the caller gets
            // whatever keys were filled before the failure.
            Log.e(getClass().getSimpleName(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (phones != null) {
                phones.close();
            }
            if (email != null) {
                email.close();
            }
            if (address != null) {
                address.close();
            }
            if (name != null) {
                name.close();
            }
            if (org != null) {
                org.close();
            }
            if (homePage != null) {
                homePage.close();
            }
        }
        return params;
    }

    public void setViews(List<SView> views) {
        this.views = views;
    }
}

/*
 * Builds an insert intent for a new contact from the values it was given and starts it through the
 * context. The contacts app fills in each value that is present.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import org.apache.commons.lang3.StringUtils;

/**
 * The add-to-contacts button: opens the contacts app on a new contact with the button's name,
 * address, phone, e-mail and company (AddToContactsButton).
 */
public class AddToContactsListener implements Executor {

    private final Context context;
    private final String name;
    private final String address;
    private final String phone;
    private final String email;
    private final String company;

    public AddToContactsListener(Context context, String name, String address, String phone, String email, String company) {
        this.context = context;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.company = company;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // Each value is added only when it is non-empty, so a missing value leaves that field of
        // the new contact blank instead of putting in an empty string.
        putIfGiven(intent, ContactsContract.Intents.Insert.NAME, name);
        putIfGiven(intent, ContactsContract.Intents.Insert.POSTAL, address);
        putIfGiven(intent, ContactsContract.Intents.Insert.PHONE, phone);
        putIfGiven(intent, ContactsContract.Intents.Insert.EMAIL, email);
        putIfGiven(intent, ContactsContract.Intents.Insert.COMPANY, company);
        context.startActivity(intent);
    }

    /**
     * StringUtils.isNotEmpty is false for both null and "", so the "" that the factory passes for
     * a missing text adds no extra.
     */
    private static void putIfGiven(Intent intent, String name, String value) {
        if (StringUtils.isNotEmpty(value)) {
            intent.putExtra(name, value);
        }
    }
}

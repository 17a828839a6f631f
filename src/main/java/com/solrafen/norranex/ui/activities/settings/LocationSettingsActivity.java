/*
 * Builds its screen in code: a text field with an Add button above a single-choice list whose
 * first row is the current location and whose other rows are the saved addresses. Add geocodes the
 * typed text on a background task and, if it is found, saves the address and rebuilds the list. A
 * tap stores the choice, reinitializes the location provider and closes the screen; a long tap on
 * a saved address asks before deleting it. Every handler relies on list row n holding
 * addresses.get(n - 1).
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Chooses the location the app uses: the device's current location, or one of the saved addresses
 * (a typed address is found by the geocoder and saved; a long tap removes one).
 */
public class LocationSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private static final String TAG = LocationSettingsActivity.class.getSimpleName();

    private ListView listView;
    private EditText newAddressText;
    /**
     * Holds the saved addresses in list order, offset by one because row 0 is the current
     * location; it is replaced on each showAddresses call.
     */
    private List<Address> addresses = new ArrayList<>();

    /**
     * LocationPreference shares this title, so its summary matches the first row's text.
     */
    static String getCurrentLocationTitle() {
        return Utils.getLocalString("currentLocation", "Current location");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check returns true, the method returns before any view is built or the list is
        // filled.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        setTitle(Utils.getLocalString("locationTitle", "Location"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout addRow = new LinearLayout(this);
        newAddressText = new EditText(this);
        newAddressText.setHint(Utils.getLocalString("addressPlaceholder", "Address"));
        newAddressText.setSingleLine(true);
        // Zero width with weight 1 lets the field take all the width the button leaves.
        addRow.addView(newAddressText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button addButton = new Button(this);
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAddress(newAddressText.getText().toString());
            }
        });
        addRow.addView(addButton);
        content.addView(addRow);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Zero height with weight 1 gives the list all the height below the add row.
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);

        showAddresses();
    }

    private void showAddresses() {
        AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        addresses = appPrefs.getAddresses();
        List<String> items = new ArrayList<>();
        items.add(getCurrentLocationTitle());
        // Row 0 is checked when the current location is in use; otherwise the loop looks for a
        // matching saved address, and -1 means no row is checked.
        int checked = appPrefs.getUseCurrentLocation() ? 0 : -1;
        String currentAddress = LocationUtils.addressToString(appPrefs.getCurrentAddress());
        for (Address address : addresses) {
            String title = LocationUtils.addressToString(address);
            // Only the first address whose text matches is checked. For example, if the current
            // address equals the second saved address, items holds 2 entries at that point, so row
            // 2 is checked.
            if (checked == -1 && title.equals(currentAddress)) {
                checked = items.size();
            }
            items.add(title);
        }
        // A new adapter is built each time, so the list mirrors the addresses just read from the
        // preferences.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items));
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
        }
    }

    private void addAddress(final String text) {
        // Blank input starts no lookup and shows no message.
        if (StringUtils.isBlank(text)) {
            return;
        }
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                try {
                    // The lookup blocks, so it runs in doInBackground; only one result is asked
                    // for, and it is used only if it has a latitude.
                    List<Address> found = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocationName(text, 1);
                    return found != null && !found.isEmpty() && found.get(0).hasLatitude() ? found.get(0) : null;
                } catch (Exception e) {
                    Log.w(TAG, "Geocoder: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address address) {
                // Skips all UI work once the screen is closing.
                if (isFinishing()) {
                    return;
                }
                if (address == null) {
                    Toast.makeText(LocationSettingsActivity.this, Utils.getLocalString("addressNotFound", "Address not found"), Toast.LENGTH_SHORT).show();
                } else {
                    // The address is saved first, then the field is emptied and the list is
                    // rebuilt from the preferences so the new row appears.
                    PreferenceManager.getAppPrefs().addAddress(address);
                    newAddressText.setText("");
                    showAddresses();
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        // Row 0 turns the current location on; any other row turns it off.
        appPrefs.setUseCurrentLocation(position == 0);
        // Reinitializes the provider after the flag changes and before the chosen address is
        // passed to its strategy.
        LocationProvider.init(getApplicationContext());
        if (position > 0) {
            Address address = addresses.get(position - 1);
            // Builds a fixed position from the saved address's coordinates and hands it to the
            // strategy together with the address.
            Location location = new Location("address");
            location.setLatitude(address.getLatitude());
            location.setLongitude(address.getLongitude());
            LocationProvider.getStrategy().initLocation(location, address);
        }
        finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The current-location row cannot be deleted; returning false leaves the long press
        // unhandled.
        if (position == 0) {
            return false;
        }
        // The address is fixed before the dialog opens; Delete removes it from the preferences and
        // rebuilds the list.
        final Address address = addresses.get(position - 1);
        new AlertDialog.Builder(this)
                .setMessage(LocationUtils.addressToString(address))
                .setPositiveButton(Utils.getLocalString("deleteButton", "Delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getAppPrefs().deleteAddress(address);
                        showAddresses();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Consuming the long press keeps the list from also delivering it as a tap, which would
        // select the address and close the screen.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

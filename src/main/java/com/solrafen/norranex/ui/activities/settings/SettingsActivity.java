/*
 * Hosts the settings screen inside the app's shared layout and toolbar, and on first creation puts
 * a SettingsFragment in its content area. It also adds a "settings-tab" tab to the form manager,
 * makes it current and remembers the tab that was current before, saving it under "old-tab" across
 * recreation. Back or the up arrow, with an empty fragment back stack, removes the settings tab,
 * restores the remembered tab and finishes. A SettingsBroadcastReceiver bound to the content view
 * id listens for local broadcasts only between onResume and onPause.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.FragmentManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.broadcastreceiver.SettingsBroadcastReceiver;
import com.solrafen.norranex.ui.applayouts.RootViewHolderImpl;
import com.solrafen.norranex.utils.Utils;

public class SettingsActivity extends AppCompatActivity {
    private SettingsBroadcastReceiver broadcastReceiver;
    private String oldTab;

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        // Returns before any view, fragment or receiver is set up when the config check says the
        // activity should close.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        View windowDecorView = getWindow().getDecorView();
        // Inflated against the decor view only for layout parameters (attach is false);
        // setContentView attaches it.
        View tray = getLayoutInflater().inflate(R.layout.app_activity_layout, (ViewGroup) windowDecorView, false);
        RootViewHolderImpl holder = new RootViewHolderImpl(tray);
        setContentView(holder.getRootView());
        setSupportActionBar(holder.getToolbar());

        // Only on a fresh start; after recreation the framework restores the fragment and oldTab
        // comes from onRestoreInstanceState, so reading the current tab here again would record
        // "settings-tab" itself.
        if (savedState == null) {
            SettingsFragment sf = new SettingsFragment();
            getFragmentManager().beginTransaction()
                    .replace(holder.getContentView().getId(), sf, "settingsFragment")
                    .commit();
            oldTab = NorranexApplication.getFormManager().getCurrentTab();
            NorranexApplication.getFormManager().addTab("settings-tab");
            NorranexApplication.getFormManager().forceSetCurrentTab("settings-tab");

        }

        // Built on every onCreate, so after recreation the receiver refers to the new activity and
        // content container.
        broadcastReceiver = new SettingsBroadcastReceiver(this, holder.getContentView().getId());
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            oldTab = savedInstanceState.getString("old-tab");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("com.solrafen.norranex.NORRANEX_ACTION"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the remembered tab across recreation, so back can still restore it.
        outState.putString("old-tab", oldTab);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // Fragments added to the back stack are popped one at a time; settings only closes once
        // the stack is empty.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else {
            // The settings tab is removed before the remembered tab is made current again.
            NorranexApplication.getFormManager().removeTab("settings-tab");
            NorranexApplication.getFormManager().forceSetCurrentTab(oldTab);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow follows the same path as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}

/*
 * Shows a list of menu actions in a cancelable AlertDialog and reports the tapped one to an
 * optional listener. The caller creates it with a context and a list, may register a listener with
 * setActionSelectListener, then calls show, which builds a new dialog each time.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;

import java.util.List;

public class MenuDialog<T extends MenuAction> {

    private final Context context;
    private List<T> menu;
    private ActionSelectedListener<T> listener;

    public interface ActionSelectedListener<T> {
        void onActionSelected(T action);
    }

    public MenuDialog(Context context, List<T> menu) {
        this.menu = menu;
        this.context = context;
    }

    public void show() {
        // ArrayAdapter with simple_list_item_1 renders each item through its toString, so an
        // action's toString is its menu label.
        final ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_list_item_1, menu);
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                T action = adapter.getItem(which);
                // The dialog closes before the listener runs, and with no listener set a tap only
                // closes the menu.
                dialog.dismiss();

                if (listener != null) {
                    listener.onActionSelected(action);
                }
            }
        });
        adb.setCancelable(true);

        final AlertDialog menuDialog = adb.create();
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.show();
    }

    public void setActionSelectListener(ActionSelectedListener<T> listener) {
        this.listener = listener;
    }
}

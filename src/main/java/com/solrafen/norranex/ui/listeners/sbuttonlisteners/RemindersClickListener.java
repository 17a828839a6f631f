/*
 * Places the boot-completed and wake-lock permissions in front of a form button's normal click. It
 * requests both permissions and runs the inherited click only when the request reports them
 * granted; otherwise it shows a long toast.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.values.SFormValue;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class RemindersClickListener extends SFormButtonClick {

    public static final String TAG = RemindersClickListener.class.getSimpleName();
    private final Context context;

    public RemindersClickListener(Context context, String controlId, SFormValue sFormValue) {
        super(controlId, sFormValue);

        this.context = context;
    }

    @Override
    public void execute() {
        String[] permissions = {Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK};

        // The context must be an RxPermissionDispatcherActivity, or this cast throws
        // ClassCastException.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .request(permissions)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isGranted) {
                        if (!isGranted) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // The qualified super call runs SFormButtonClick.execute. A plain
                            // execute() here would call this override again and request the
                            // permissions once more.
                            RemindersClickListener.super.execute();
                        }
                    }
                });
    }
}

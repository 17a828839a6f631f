/*
 * Requests a runtime permission through RxPermissionDispatcher and runs the given action only once
 * it is granted. The short overload requests write external storage with a storage message. The
 * context must be both an RxPermissionDispatcherActivity and an Activity, because both casts are
 * made.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.utils.Utils;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionResult;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class WriteExternalStoragePermissionHelper {
	/**
	 * The default permission used by the two-argument checkPermission.
	 */
	private static String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private static void doShowRationale(Context context, String rationale) {
		PermissionDialog.Builder.withContext(context)
				.setMessage(rationale)
				.setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
				.setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
				.build().showExplanation();
	}

	public static void checkPermission(final Context context, final Runnable runnable) {
		checkPermission(context, permission, "Storage permission is needed for opening file storage", runnable);
	}

	/**
	 * Runs the action once the permission is granted; when it is refused and Android says so, explains
	 * why it is needed (the rationale) with a way to the app's settings.
	 */
	public static void checkPermission(final Context context, final String permission, final String rationale, final Runnable runnable) {
		new RxPermissionDispatcher((RxPermissionDispatcherActivity) context).requestPermissionResultEach(permission)
				.subscribe(new Action1<PermissionResult>() {
					@Override public void call(PermissionResult permissionResult) {
						// A permission not declared in the manifest shows a generic error toast,
						// and the action never runs.
						if (!permissionResult.isContainsInManifest()) {
							Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
							return;
						}

						if (permissionResult.isGranted()) {
							runnable.run();
							return;
						}

						// A refusal for which Android gives no rationale, for example after the
						// user chose not to be asked again, ends silently without running the
						// action.
						boolean showRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, permission);
						if (showRationale) {
							doShowRationale(context, rationale);
						}
					}
				});
	}
}

/*
 * Downloads the file at the task's URL into a new cached file in the app's downloads storage,
 * naming it with an extension derived from its MIME type. The MIME type is found from the URL's
 * own extension through MimeTypeMap, or otherwise from the content-type header of a HEAD request.
 * doInBackground stores that type in mimeType, sets the destination with setDst, and then hands
 * over to the parent class's download. getMimeType is meant to be read after that work has run.
 */
package com.solrafen.norranex.asynctask;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.Utils;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class XLSXDownloadTask extends FileDownloadTask {

	private static final String TAG = XLSXDownloadTask.class.getSimpleName();

	private String mimeType = "";

	public XLSXDownloadTask(Context context, String url, boolean showProgressDialog) {
		super(context, url, showProgressDialog);
	}

	@Override
	protected void onPreExecute() {
		if (Utils.isConnected()) {
			super.onPreExecute();
		}
	}

	@Override
	protected File doInBackground(Void... params) {
		String fileExtensionFromUrl = "";
		// Kept in a field so getMimeType can report it later; when no type is found it stays empty
		// or null and the extension stays "".
		mimeType = getMimeTypeFromUrl(url);
		if (StringUtils.isNotEmpty(mimeType)) {
			fileExtensionFromUrl = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		}
		File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads()
				.newCachedFile(url, fileExtensionFromUrl);
		// The destination is set before delegating, and the parent's doInBackground result is
		// returned as is.
		setDst(resultFile);
		return super.doInBackground(params);
	}

	private String getMimeTypeFromUrl(String url) {
		final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		// An extension in the URL is mapped locally with no network call; for example
		// ".../report.xlsx" gives "xlsx" and then the map's type for it.
		if (StringUtils.isNotBlank(extension)) {
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		// No extension in the URL: ask the server for the content type
		String result = "";
		OkHttpClient client = HttpClientFactory.createHttpClient();
		Request request = new Request.Builder()
				.head()
				.url(url)
				.build();
		// Any failure, including a non-successful reply rethrown as IOException, is only logged
		// and leaves result as "", so no extension is added.
		try {
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				String type = response.header("content-type");
				if (StringUtils.isNotEmpty(type)) {
					result = type;
				}
			} else {
				throw new IOException("Server request is unsuccessful");
			}
		} catch (IOException e) {
			Log.e(TAG, "Can't determine mime type from server");
		}
		return result;
	}

	public String getMimeType() {
		String type = StringUtils.isNotEmpty(mimeType) ? mimeType : "*/*";
		return type;
	}
}

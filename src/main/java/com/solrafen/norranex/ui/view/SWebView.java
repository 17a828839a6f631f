/*
 * Shows one configured control's web content in a WebView: a downloaded HTML bundle, a remote
 * page, a PDF or inline HTML. Nothing loads until setValue runs. setValue either finds or
 * downloads the zip bundle and then calls showHtmlBundle, or goes straight to startBrowser.
 * startBrowser installs the progress dialog, geolocation handling, the JsApi bridge, the download
 * handler and link routing, then loads the content. It also records siteHost, which openOtherSite
 * later reads to decide whether a link stays in the view or goes to the device browser.
 */
package com.solrafen.norranex.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.api.JsApi;
import com.solrafen.norranex.asynctask.FileDownloadTask;
import com.solrafen.norranex.asynctask.HTMLBundleDownloader;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.ActivityLifecycleListener;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SWebViewValue;

import java.io.File;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class SWebView extends WebView implements ActivityLifecycleListener, BackButtonListener, SView<SWebViewValue>, WaitActivityResult {
	/**
	 * Taken from the configured control in init; callers can replace it through setFrame.
	 */
	private NorranexFrame frame;
	/**
	 * Stays null until setValue, and every loading path reads it, so setValue must come before
	 * startBrowser, showHtmlBundle or checkHTMLBundleExisting.
	 */
	private SWebViewValue value;
	private String controlId;
	/**
	 * Created anew on each startBrowser call; stays null before that, which is why onPause checks
	 * it.
	 */
	private JsApi jsApi;
	private boolean isJsApiResume;
	/**
	 * Host of the last URL loaded by startBrowser; stays null for inline HTML, and openOtherSite
	 * then treats every http(s) host as another site.
	 */
	private String siteHost;

	private static final String TAG = SWebView.class.getSimpleName();
	ProgressDialog progressDialog;

	public SWebView(final Context context, String controlId) {
		super(context);
		init(context, controlId);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context, String controlId) {
		this.controlId = controlId;
		// The control's config must exist for this id, since its frame is read right away.
		Control norranexButton = NorranexApplication.getConfig().getControlById(controlId);
		frame = norranexButton.getFrame();
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		WebSettings webSettings = getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBlockNetworkLoads(false);
		webSettings.setBlockNetworkImage(false);
		webSettings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= 21) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

		setWebChromeClient(new WebChromeClient());
		getSettings().setPluginState(WebSettings.PluginState.ON);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openOtherSite(url);
			}
		});
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				ViewUtils.processInnerScroll(SWebView.this, motionEvent);
				return false;
			}
		});

		if (Build.VERSION.SDK_INT >= 19) {
			// Remote debugging of page content is on only when the app is built debuggable.
			WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		setPadding(0, 0, 0, 0);
		// Starts the page at 100% scale rather than letting the WebView choose an initial zoom.
		setInitialScale(100);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(jsApi != null){
			// Drops the bridge's listeners while paused; jsApi is null if startBrowser never ran.
			jsApi.unregisterListeners();
		}
	}

	private boolean checkHTMLBundleExisting() {
		// The cache key is the zip URL, so the same bundle URL always maps to the same file and a
		// second visit skips the download.
		File file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(value.getZipFileUrl());
		return file.exists();
	}

	public void showHtmlBundle() {
		File file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(value.getZipFileUrl());
		// Builds a file URL under the cached bundle location plus the configured index path, with
		// the user info JSON URL-encoded into the user query parameter, then loads it like any
		// other URL.
		value.setUrl(Uri.fromFile(file).toString() + "/" + value.getIndexPath() + "?user=" + URLEncoder.encode(Utils.getUserInfoInJSON()));
		startBrowser();
	}

	@SuppressLint("AddJavascriptInterface")
	private void startBrowser() {
		WebSettings webSettings = getSettings();
		if (!value.isPDFViewer()) {
			String userAgent = webSettings.getUserAgentString();
			Log.d(TAG, userAgent);
		} else if (!Utils.isConnected()) {
			final File file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(value.getUrl(), "pdf", 2);
			if (file.exists()) {
				loadData("<HTML><BODY><h3>Tap to open file.</h3></BODY></HTML>", "text/html", "utf-8");
				// Replaces the touch listener from init, so inner-scroll handling stops. Every
				// touch is consumed, and a finger lift opens the cached PDF in an external viewer.
				setOnTouchListener(new View.OnTouchListener() {
							@Override public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_UP) {
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file), "application/pdf");
									v.getContext().startActivity(intent);
								}
								return true;
							}
						}
				);
			} else {
				loadData("<HTML><BODY><h3>File not found.</h3></BODY></HTML>", "text/html", "utf-8");
			}
		}

		// Dismisses any dialog from an earlier call first, so repeated loads never stack dialogs.
		removeProgressDialog();
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(Utils.getLocalString("loadingLabel"));
		progressDialog.setCancelable(true);
		progressDialog.show();

		setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// After progress reaches 100 the dialog is set to null, and a later progress call
				// fails on it; the empty catch absorbs that.
				try {
					progressDialog.setProgress(progress);
					if (progress == 100) {
						removeProgressDialog();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				if (callback != null) {
					// Grants the page location access only if the app holds fine or coarse
					// location permission; the final true makes the WebView retain the decision.
					callback.invoke(origin, hasLocationPermissions(), true);
				}
			}

			private boolean hasLocationPermissions() {
				PackageManager pm = getContext().getPackageManager();
				String packageName = getContext().getPackageName();
				return pm.checkPermission(
						"android.permission.ACCESS_FINE_LOCATION",
						packageName) == PackageManager.PERMISSION_GRANTED
						||
						pm.checkPermission(
								"android.permission.ACCESS_COARSE_LOCATION",
								packageName) == PackageManager.PERMISSION_GRANTED;
			}
		});

		jsApi = new JsApi(getContext(), this, getWorkFolder());
		// Page scripts reach the bridge as the global NorranexDroid object, with its files kept in
		// the folder from getWorkFolder.
		addJavascriptInterface(jsApi, "NorranexDroid");
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads the file, then offers a chooser to open it, with the MIME type guessed
				// from the file extension (a .pdf path gives application/pdf). It stops quietly if
				// the task reports errors.
				new FileDownloadTask(SWebView.this.getContext(), url, true) {
					@Override
					protected void onPostExecute(File resultFile) {
						super.onPostExecute(resultFile);
						if (isHasErrors()) {
							return;
						}
						Uri data = Uri.fromFile(resultFile);
						Intent i = new Intent(Intent.ACTION_VIEW);
						String ext = MimeTypeMap.getFileExtensionFromUrl(data.getPath());
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						i.setDataAndType(data, mimeType);
						SWebView.this.getContext().startActivity(Intent.createChooser(i, ""));
					}
				}.execute();
			}
		});

		if (!value.isNewWebTab()) {
			// Replaces the client set in init. With isNewWebTab set, the init client stays and
			// only openOtherSite routing applies.
			setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					Log.v(TAG, "Started loading url: " + url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					Log.v(TAG, "Finished loading url: " + url);
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A mailto link becomes an ACTION_SEND intent filled with the link's to,
					// subject, body and cc. The view then reloads and reports the URL as handled.
					if (MailTo.isMailTo(url)) {
						Activity activity = (Activity) SWebView.this.getContext();
						if (activity != null) {
							MailTo mt = MailTo.parse(url);
							Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
							activity.startActivity(i);
							view.reload();
							return true;
						}
					} else {
						// intent: links that mention market are swallowed: the WebView does not
						// load them and nothing else opens.
						if (url.startsWith("intent:") && url.contains("market")) {
							return true;
						}
					}
					return openOtherSite(url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					Log.e(TAG, "Error: " + errorCode + ", " + description + ", " + failingUrl);
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					Log.e(TAG, "Loading site with untrusted SSL certificate. " + error.toString());
					Toast.makeText(view.getContext(), "Can't load page. Invalid certificate", Toast.LENGTH_LONG).show();
				}
			});
		}

		if (StringUtils.isNotBlank(value.getUrl())) {
			Uri uri;
			if (value.isPDFViewer()) {
				Log.d(TAG, "PDF: " + value.getUrl());
				// PDFs are shown through the online document viewer with the PDF URL encoded as
				// its url parameter, so siteHost becomes that viewer's host.
				uri = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(value.getUrl()));
			} else {
				Log.d(TAG, "URL: " + value.getUrl());
				uri = Uri.parse(value.getUrl());
				if (StringUtils.isEmpty(uri.getScheme())) {
					uri = Uri.parse("http://" + value.getUrl());
				}
			}
			final String url = uri.toString();
			siteHost = uri.getHost();
			Log.v(TAG, "Load url: " + url);
			// Posted so loadUrl runs on the view's message queue after the current setup finishes.
			this.post(new Runnable() {
				@Override
				public void run() {
					loadUrl(url);
				}
			});
		} else if (StringUtils.isNotBlank(value.getHtml())) {
			Log.d(TAG, "HTML: " + value.getHtml());
			String data = value.getHtml()
					.replace("#CDATAOPEN", "<![CDATA[")
					.replace("#CDATACLOSE", "]]>");
			// The placeholders let stored HTML carry CDATA markers. The asset base URL makes
			// relative links resolve against the app's bundled assets.
			loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", "");
		}
	}

	/**
	 * Opens a web page of another site than the view's own (or its subdomains) in the device's browser, so that
	 * only the view's own pages reach its JsApi.
	 *
	 * @return whether the page went to the browser
	 */
	private boolean openOtherSite(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		boolean otherSite = ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && host != null
				&& !(siteHost != null && (host.equals(siteHost) || host.endsWith("." + siteHost) || siteHost.endsWith("." + host)));
		if (otherSite) {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		return otherSite;
	}

	private void removeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When the page is taller than the view, this asks the parent not to steal the gesture so
		// the page itself scrolls.
		if (checkIsScrollNeeded()) {
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	private boolean checkIsScrollNeeded() {
		// Example: a height of 800 with a content height of 1200 and zero padding means scrolling
		// is needed.
		return getHeight() < getContentHeight() + getPaddingBottom() + getPaddingTop();
	}

	@Override
	public boolean onActivityResult(SBundle sbundle) {
		return false;
	}

	public JsApi getJsApi() {
		return jsApi;
	}

	private File getWorkFolder() {
		String url = null;
		// The key is chosen in this order: zip URL for bundles, then page URL, then the inline
		// HTML text itself. The _jsapi suffix keeps the bridge folder apart from the bundle's own
		// cached file.
		if ("Zip file".equals(value.getCodeSource())) {
			url = value.getZipFileUrl();
		} else if (StringUtils.isNotBlank(value.getUrl())) {
			url = value.getUrl();
		} else if (StringUtils.isNotBlank(value.getHtml())) {
			url = value.getHtml();
		}
		if (url == null) {
			Log.e(TAG, "SWebViewValue does not contain a link to resource");
			// JsApi then receives a null folder.
			return null;
		} else {
			File dir = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url + "_jsapi");
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			return dir;
		}
	}

	private Intent newEmailIntent(String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (address != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		// The mail body is passed as rendered HTML text rather than as raw markup.
		if (body != null) intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (cc != null) intent.putExtra(Intent.EXTRA_CC, cc);
		intent.setType("text/html");
		return intent;
	}

	@Override
	public NorranexFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(NorranexFrame frame) {
		this.frame = frame;
	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public SWebViewValue getValue() {
		return value;
	}

	@Override
	public void setValue(SWebViewValue value) {
		this.value = value;

		// While this flag is set, the call only stores the new value, clears the flag and skips
		// reloading.
		if (isJsApiResume) {
			isJsApiResume = false;
			return;
		}

		if ("Zip file".equals(value.getCodeSource())) {
			if (checkHTMLBundleExisting()) {
				showHtmlBundle();
			} else {
				if (Utils.isConnected()) {
					// The downloader is given this view so it can show the bundle once the
					// download finishes.
					HTMLBundleDownloader downloader = new HTMLBundleDownloader(value.getZipFileUrl(), this);
					downloader.execute("");
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
					alertDialog.setTitle(Utils.getLocalString("alertErrorTitle"));
					// Offline with no cached bundle, only an error dialog appears and the view
					// stays empty.
					alertDialog.setMessage("Can't download HTML bundle.");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alertDialog.show();
				}
			}
		} else {
			startBrowser();
		}
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {
	}

	@Override
	public boolean isViewEnabled() {
		return isEnabled();
	}

	@Override
	public void setViewEnabled(boolean isEnabled) {
		setEnabled(isEnabled);
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}

	@Override
	public boolean onBackButtonPressed() {
		// Returns true only when the page history took the back press, so the caller can treat
		// false as not handled.
		boolean canGoBack = canGoBack();
		if (canGoBack) {
			goBack();
		}
		return canGoBack;
	}
}

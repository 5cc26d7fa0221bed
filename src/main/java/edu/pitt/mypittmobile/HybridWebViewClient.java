/*
 * Cordova web-view client that runs the native shell around page loads. On start it shows a splash
 * overlay and arms a 20-second timer that tells the delegate about a significant delay. On finish
 * or error it cancels the timer, hides the spinner and reports to the delegate. Navigation is
 * routed: hpm URLs become messages to MainActivity's handler, tel, mailto, intent and off-site
 * links go to other apps, and calendar links start a download. URLs listed in the bundled cache
 * are served from local assets. The loading flag keeps the start work from repeating, and
 * _pageStopped silences delay and finish callbacks after an error.
 */
package edu.pitt.mypittmobile;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import edu.pitt.utils.BundledURLCache;
import edu.pitt.utils.Common;
import edu.pitt.utils.PermissionsHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class HybridWebViewClient extends SystemWebViewClient {

	/**
	 * Set true by either error callback or through setPageStopped. While true, the delay task and
	 * onPageFinished do not notify the delegate.
	 */
	private boolean _pageStopped;
	private BundledURLCache cache;
	/**
	 * Captures the id query value up to the next ampersand, e.g. "id=com.example.app&hl=en" gives
	 * "com.example.app".
	 */
	private final Pattern pkgIdPattern = Pattern.compile("id=([^&]+)");
	/**
	 * 0 until the first page start reads the user agent, then 1, so the rationale setting is
	 * decided once per client.
	 */
	private int rationaleChecked = 0;

	private WebFragmentCallbacks _delegate;
	// track the webfragment referencing this web view client
	private WebFragment _webFragment;
	private TimerTask timeoutTimerTask;
	private Timer waitTimer;
	private Activity _currentActivity;
	/**
	 * Read only by the no-argument initializeCalendarDownload, together with deferredView.
	 */
	private String deferredUrl;
	private WebView deferredView;
	/**
	 * True from the first onPageStarted of a load until it finishes or fails; it keeps the overlay
	 * and timer from starting twice.
	 */
	boolean loading;
	private CampusApp app;
	/**
	 * Static, so each new client replaces the helper that every other instance and caller sees.
	 */
	public static PermissionsHelper permissionHelper;

	public HybridWebViewClient(SystemWebViewEngine engine, WebFragmentCallbacks delegate,
			WebFragment parent) {
		// Expects the parent fragment to be attached: its activity is cast to MainActivity
		// elsewhere and its application context to CampusApp here.
		super(engine);
		this._delegate = delegate;
		this._webFragment = parent;
		this._currentActivity = parent.getActivity();
		this.permissionHelper = new PermissionsHelper(this._currentActivity);
		this.waitTimer = new Timer();
		XmlResourceParser rp = _currentActivity.getResources().getXml(R.xml.bundled_url_cache);
		this.cache = new BundledURLCache(rp);
		this.app = (CampusApp) this._currentActivity.getApplicationContext();
		// Registers the fragment's onComplete receiver for download-complete broadcasts on the
		// application context, not the activity.
		this.app.registerReceiver(this._webFragment.onComplete, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/*
	 * Private methods
	 */

	/**
	 * Show or hide the splash overlay, optionally hiding the progress spinner
	 * 
	 * @param hide
	 *            true means hide
	 */
	private void requestSplash(boolean hide) {
		// launch the overlay requesting the splash and show/hide spinner
		Intent overlayIntent = new Intent(this._currentActivity, OverlayActivity.class);
		// The overlay activity is started either way; the flag only adds the extra that hides its
		// progress spinner.
		if (hide)
			overlayIntent.putExtra(OverlayActivity.EXTRA_HIDE_PROGRESS, true);
		this._currentActivity.startActivity(overlayIntent);
	}

	/**
	 * Schedule a task that calls the delegate if the page is still loading
	 * after a significant delay
	 */
	private void scheduleTimeoutTask() {
		// schedule a check for a significant delay
		this.timeoutTimerTask = new TimerTask() {
			@Override
			public void run() {
				_currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread so the _pageStopped read and the delegate call
						// happen there. The field is then cleared so a later cancel has nothing to
						// stop.
						if (!_pageStopped) {
							if (HybridWebViewClient.this._delegate != null) {
								_delegate.onSignificantDelay(_webFragment);
							}
						}
						HybridWebViewClient.this.timeoutTimerTask = null;
					}
				});
			}
		};
		// One-shot check after 20000 ms, i.e. 20 seconds after the load started.
		waitTimer.schedule(timeoutTimerTask, 20000);
	}

	/**
	 * cancel the task trigger a significant delay if non-null
	 */
	private void cancelTimeoutTask() {
		// Clearing the field lets the next page start schedule a fresh task; calling this with
		// nothing pending does nothing.
		if (this.timeoutTimerTask != null) {
			this.timeoutTimerTask.cancel();
			this.timeoutTimerTask = null;
		}
	}

	private String getPackageNameFromUri(URI uri) {
		String query = uri.getQuery();
		if (query == null) {
			return null;
		}
		Matcher m = this.pkgIdPattern.matcher(query);
		// The pattern has exactly one group, and find takes the first match in the query.
		if (m.find() && m.groupCount() == 1) {
			return m.group(1);
		}
		return null;
	}
	
	/*
	 * Public methods
	 */
	
	public void setPageStopped(boolean pageStopped)
	{
		this._pageStopped = pageStopped;
	}
	
	
	/*
	 * Overrides
	 */

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// From Lollipop on, each page start forces mixed-content compatibility mode if the setting
		// differs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (view.getSettings().getMixedContentMode() != WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE) {
				view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
		}
		if (rationaleChecked == 0) {
			// A user agent containing "Rationale" switches on the permission helper's rationale
			// display.
			boolean useRationale = view.getSettings().getUserAgentString().contains("Rationale");
			this.permissionHelper.setShowRationale(useRationale);
			rationaleChecked = 1;
		}
		if (!loading) {
			Log.d(Common.generateTag("WebFragment"), "Started loading");
			// The overlay is requested only when MainActivity allows it, but the delay timer is
			// armed on every new load.
			if (((MainActivity)this._currentActivity).canShowOverlay()) {
				requestSplash(false);
			}
			scheduleTimeoutTask();
			loading = true;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Cancelled on every finish, including finishes that follow an error.
		cancelTimeoutTask();
		if (loading) {
			Log.d(Common.generateTag("WebFragment"), "Finished loading");
			loading = false;
			requestSplash(true);
		}
		if (!_pageStopped && _delegate != null) {
			// Map pages ask for coarse location when it is not yet granted, before the delegate
			// hears the page finished.
			if (url.contains("mapBuilding")) {
				// Check to see if permission was granted
				if (!this.permissionHelper.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					this.permissionHelper.askPermission(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionsHelper.LOCATION_REQUEST_CODE);
				}
			}
			if (url.contains("dashboard#profile")) {
			} else if (url.contains("tododetail")) {
			}
			_delegate.finishedLoading(url);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
		// Any SSL error refuses the load. Unlike onReceivedError, the teardown here runs even if
		// the page had already stopped.
		handler.cancel();
		cancelTimeoutTask();
		_pageStopped = true;
		loading = false;
		// The spinner-hiding splash is requested only when MainActivity reports that it cannot
		// show the overlay.
		if (!((MainActivity)_currentActivity).canShowOverlay()) {
			requestSplash(true);
		}
		if (_delegate != null) {
			_delegate.failed(error.getUrl(), error.getPrimaryError(),
					"Ssl Error received");
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		cancelTimeoutTask();
		// Only the first error of a load is reported. Later ones are ignored until _pageStopped is
		// cleared through setPageStopped.
		if (!_pageStopped) {
			if (this._currentActivity != null) {
				if (!((MainActivity)this._currentActivity).canShowOverlay()) {
					requestSplash(true);
				}
				if (_delegate != null) {
					_delegate.failed(failingUrl, errorCode, description);
				}
				_pageStopped = true;
				loading = false;
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Returning true means the app handled the URL; false lets the web view load it. The order
		// of checks sets which rule wins.
		try {
			URI uri = new URI(url);
			URI localURI = new URI(this.app.getConfiguredHostname());

			if (uri.getScheme().equalsIgnoreCase("hpm")) {
				String verb = uri.getAuthority();
				String directObject = uri.getPath().replaceAll("/", "");

				Bundle bundle = new Bundle();
				bundle.putCharSequence(Common.HPM_VERB_KEY, verb);
				bundle.putCharSequence(Common.HPM_DIRECTOBJECT_KEY, directObject);

				// pass the URL from webview to nativeActions in the form of
				// bundle
				Message message = new Message();
				message.setData(bundle);
				((MainActivity)this._currentActivity).hpmRequestsHandler.sendMessage(message);

				return true;
			} else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				this._currentActivity.startActivity(intent);
				return true;

			} else if (!uri.getScheme().equalsIgnoreCase("http")
					&& !uri.getScheme().equalsIgnoreCase("https")) {
				// An intent URL is decoded and the package is taken up to the first semicolon. Its
				// launch intent is used, or a market details link when the package is not
				// installed. If no activity can handle that, the Play Store web page loads in the
				// view. Other non-http schemes fall through and return false.
				if (uri.getScheme().equalsIgnoreCase("intent")) {
					String s = Uri.decode(url);
					Pattern regex = Pattern.compile("package=(.*?);");
					Matcher regexMatcher = regex.matcher(s);

					if (regexMatcher.find()) {
						Context c = view.getContext();
						String packageName = regexMatcher.group(1);
						PackageManager manager = c.getPackageManager();
						Intent i = manager.getLaunchIntentForPackage(packageName);
						if (i == null) {
							i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ packageName));
						}
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						try {
							c.startActivity(i);

						} catch (ActivityNotFoundException e) {
							view.loadUrl("http://play.google.com/store/apps/details?id="
									+ packageName);
							return false;
						}

						return true;
					} else {
						return false;
					}
				}

			} else if (url.contains("downloadics")) {
				// Passes the link, the view's user agent and the current page URL to
				// CalendarDownload, and does not load the link in the view.
				initializeCalendarDownload(view, url);
				return true;
			} else if (uri.getHost().equals("play.google.com")) {
				String pkgName = getPackageNameFromUri(uri);
				if (pkgName != null) {
					Common.launchPackageNamed(this._currentActivity, pkgName);
					// no need to load this URL since it will launch Google Play
					// already
				}
				// Returns true even when no id is found, so Play Store links never load inside the
				// view.
				return true;
			} else if (!uri.getHost().equals(localURI.getHost())
					&& !uri.getHost().contains("passport.pitt.edu")
					&& !uri.getHost().contains("quikpayasp.com")) {
				// Any other host is opened externally. The two allowed hosts match by substring,
				// so their subdomains stay in the view.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				this._currentActivity.startActivity(i);
				return true;
			}

		} catch (URISyntaxException e) {
			/* ignore, returning false */
		}

		// Malformed URLs and the remaining allowed http(s) links load in the web view.
		return false;
	}
	
	public void initializeCalendarDownload(WebView view, String url) {
		CalendarDownload calendarDownload = new CalendarDownload(this.app);
		calendarDownload.execute(url, view.getSettings().getUserAgentString(), view.getUrl());
	}

	public void initializeCalendarDownload() {
		// Only a download that was deferred is run.
		if (this.deferredView == null) {
			return;
		}
		CalendarDownload calendarDownload = new CalendarDownload(this.app);
		calendarDownload.execute(this.deferredUrl, this.deferredView.getSettings()
				.getUserAgentString(), this.deferredView.getUrl());
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(
			WebView view, String url) {
		// A URL listed in the bundled cache is served from assets/www/<path> with its configured
		// MIME type. Returning null, including after a logged read failure, lets the view fetch it
		// from the network.
		BundledURLCache.BundledItem info = this.cache.getBundledFileInfo(url);

		if (info != null) {
			try {
				InputStream is = this._currentActivity.getAssets().open("www" + File.separator + info.getPath(),
						AssetManager.ACCESS_BUFFER);
				return new WebResourceResponse(info.getMimeType(), "UTF-8", is);
			} catch (IOException e) {
				Log.e(Common.generateTag("WebFragment"), "ShouldInterceptRequest error", e);
			}
		}
		
		return null;
	}
}

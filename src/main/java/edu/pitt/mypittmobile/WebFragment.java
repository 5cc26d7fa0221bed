/*
 * Builds a Cordova web view from the plugins and preferences parsed from the app's config,
 * attaches the app's web view client and a download handler, and wraps the load, stop and history
 * calls that the activity uses. onCreateView must run first, because every other method uses the
 * cordovaWebView and client it creates. A download becomes a DownloadManager request held in
 * pendingDownload. It is enqueued at once when storage permission is granted, and otherwise waits
 * for a later resumeDownload call; onComplete then opens the finished file in a viewer.
 */
package edu.pitt.mypittmobile;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import edu.pitt.utils.PermissionsHelper;

import java.util.EnumSet;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Hosts the app's Cordova web view, with the plugins and preferences of res/xml/config.xml.
 */
public class WebFragment extends Fragment {

    public enum ResetFlags {
        HISTORY;

        /**
         * Sets bit n for each flag with ordinal n, so HISTORY, ordinal 0, gives 1 and an empty set
         * gives 0.
         */
        public static long getLongValue(EnumSet<ResetFlags> flags) {
            long value = 0;
            for (ResetFlags flag : flags) {
                value |= 1L << flag.ordinal();
            }
            return value;
        }
    }

    private CordovaWebView cordovaWebView;
    private HybridWebViewClient client;
    private DownloadManager.Request pendingDownload;

    /**
     * Opens a finished download. HybridWebViewClient registers it for ACTION_DOWNLOAD_COMPLETE.
     */
    public final BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 stands for a missing id, and the null check below then skips opening when the
            // manager has no file for it.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri file = dm.getUriForDownloadedFile(id);
            if (file != null) {
                Intent view = new Intent(Intent.ACTION_VIEW, file)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(view);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getActivity());

        HighPointWebView webView = new HighPointWebView(getActivity());
        SystemWebViewEngine engine = new SystemWebViewEngine(webView);
        cordovaWebView = new CordovaWebViewImpl(engine);
        // init takes the activity as a CordovaInterface, so the host activity must implement it or
        // this cast throws.
        cordovaWebView.init((CordovaInterface) getActivity(), parser.getPluginEntries(), parser.getPreferences());

        // The client reports to the activity, which must implement WebFragmentCallbacks. It is set
        // after init, so it replaces any client the engine set on the view.
        client = new HybridWebViewClient(engine, (WebFragmentCallbacks) getActivity(), this);
        webView.setWebViewClient(client);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                // The name is guessed from the Content-Disposition header, the URL and the MIME
                // type, and the file is saved under it in the public Downloads directory.
                String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
                // A new download replaces any request that is still waiting for permission.
                pendingDownload = new DownloadManager.Request(Uri.parse(url))
                        .setMimeType(mimetype)
                        .addRequestHeader("User-Agent", userAgent)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                if (HybridWebViewClient.permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    resumeDownload();
                } else {
                    HybridWebViewClient.permissionHelper.askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            PermissionsHelper.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            }
        });
        return webView;
    }

    /**
     * Enqueues the download that waited for the storage permission.
     */
    public void resumeDownload() {
        if (pendingDownload != null) {
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(pendingDownload);
            // Cleared so that a second call does not enqueue the same file again.
            pendingDownload = null;
        }
    }

    /**
     * Loads the configured base URL.
     */
    public void loadUrl() {
        loadUrl(((CampusApp) getActivity().getApplicationContext()).getConfiguredHostname());
    }

    public void loadUrl(String url) {
        // Clears the stopped mark that stopLoading set, before the new load begins.
        client.setPageStopped(false);
        cordovaWebView.loadUrlIntoView(url, false);
    }

    /**
     * Goes back in the web history; false when there is none.
     */
    public boolean back() {
        return cordovaWebView.backHistory();
    }

    public void stopLoading() {
        client.setPageStopped(true);
        cordovaWebView.stopLoading();
        cordovaWebView.getEngine().stopLoading();
    }

    public String getCurrentURL() {
        return cordovaWebView.getUrl();
    }

    public HybridWebViewClient getHybridWebViewClient() {
        return client;
    }

    public void resetWebview(long flags) {
        // Tests only the HISTORY bit, so resetWebview(1) clears the history, resetWebview(0) does
        // nothing, and other bits are ignored.
        if ((flags & ResetFlags.getLongValue(EnumSet.of(ResetFlags.HISTORY))) != 0) {
            cordovaWebView.clearHistory();
        }
    }
}

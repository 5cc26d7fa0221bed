/*
 * Drives native plugins through the launched activity and checks their answers: a chooser dialog
 * that needs camera and storage permissions first, a plugin's own permission request routed back
 * by request code, a URL shortener served by a local HTTP server, and a screenshot cropped below a
 * faked status bar. Each test launches with the EULA already accepted, calls a plugin action
 * through Host.exec and reads back the answers with Host.answers, whose entries start with the
 * callback id and a status letter.
 */
package edu.pitt.mypittmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import edu.pitt.utils.PermissionsHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Height in pixels that ShadowStatusBarView puts above the visible frame; the screenshot test
     * expects the image to be exactly this much shorter than the window.
     */
    private static final int STATUS_BAR_HEIGHT = 48;

    @Test
    public void chooserAsksForPermissionsThenAnswersTheTappedRow() throws Exception {
        MainActivity activity = Host.launchWithEulaAccepted();
        Host.exec(activity, "Chooser", "present", "[\"Take Photo\",\"Choose Existing\"]");
        // The first present must not show a dialog yet; it only asks Android for both permissions
        // under the chooser's request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionsHelper.FILE_CHOOSER_REQUEST, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);

        // With rationales on, Android gives no hint before the first ask: the request goes out.
        WebView web = (WebView) activity.getWebFragment().getView();
        // After the page reloads with the user-agent marker, the second present below must still
        // send a new request rather than show a rationale, which assertNotSame checks.
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " Rationale");
        activity.getWebFragment().getHybridWebViewClient().onPageStarted(web, "http://localhost:8080/", null);
        Host.finishLoad(web, "http://localhost:8080/");
        Host.exec(activity, "Chooser", "present", "[\"Take Photo\",\"Choose Existing\"]");
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE };
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // The grant is delivered only after both permissions are really granted, so the chooser's
        // permission check passes and its dialog can be shown once the looper idles.
        activity.onRequestPermissionsResult(35, permissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        // Rows are built through the adapter; the text and icon views are looked up by the ids the
        // chooser gives them, and each row's icon is checked against the platform drawable it was
        // created from.
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("Choose Existing", ((TextView) second.findViewById(1337)).getText().toString());
        assertEquals(android.R.drawable.ic_menu_gallery,
                shadowOf(((ImageView) second.findViewById(1338)).getDrawable()).getCreatedFromResId());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(android.R.drawable.ic_menu_camera,
                shadowOf(((ImageView) first.findViewById(1338)).getDrawable()).getCreatedFromResId());

        // Tapping position 1 must answer that index as a number on the first callback.
        rows.performItemClick(second, 1, 1);
        assertTrue(Host.answers(activity).endsWith("Chooser1 n1"));

        Host.exec(activity, "Chooser", "present", "[\"Take Photo\",\"Choose Existing\"]");
        Host.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel closes the dialog without answering, so dismiss finds no open chooser and answers
        // an error string; the single occurrence of Chooser1 shows that Cancel added no answer of
        // its own.
        Host.exec(activity, "Chooser", "dismiss", "[]");
        String answers = Host.answers(activity);
        assertTrue(answers.endsWith("Chooser1 sInvalid action"));
        assertEquals(answers.indexOf("Chooser1"), answers.lastIndexOf("Chooser1"));

        // Android recreates the shown dialog after a rotation, without its chooser.
        Host.exec(activity, "Chooser", "present", "[\"Take Photo\",\"Choose Existing\"]");
        Host.idle();
        Host.controller.recreate();
        AlertDialog restored = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The recreated dialog has no chooser behind it, so a tap must only close it; a null view
        // is passed as Android may do.
        restored.getListView().performItemClick(null, 0, 0);
        assertFalse(restored.isShowing());
    }

    @Test
    public void aPluginThatAsksTheActivityForAPermissionHearsTheResult() {
        MainActivity activity = Host.launchWithEulaAccepted();
        final int[] heard = { 0 };
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                heard[0] = requestCode;
            }
        };
        // Request code 7 is arbitrary; the test checks that the same code reaches Android and then
        // comes back to this plugin, not to the chooser or another plugin.
        activity.requestPermission(plugin, 7, Manifest.permission.CAMERA);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(7, heard[0]);
    }

    @Test
    public void urlShortenerAnswersTheShortUrlOrTheLongOne() throws Exception {
        // The host's part: https for the shortener's address goes to a server on this machine.
        final HttpServer shortener = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        shortener.createContext("/urlshortener/v1/url", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Pulls longUrl out of the JSON body and undoes escaped slashes, then answers an id
            // that depends on that URL's hash, so each caller's short URL can be told apart.
            String longUrl = request.replaceAll("^.*\"longUrl\":\"(.*)\".*$", "$1").replace("\\/", "/");
            byte[] body = ("{\"id\":\"https://short.example/" + Integer.toHexString(longUrl.hashCode()) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shortener.start();
        final int port = shortener.getAddress().getPort();
        // Every https URL is reopened as plain http on the local port with the same path and
        // query; returning null for other protocols leaves them to the JVM's own handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "localhost", port, url.getFile()).openConnection();
            }
        });

        MainActivity activity = Host.launchWithEulaAccepted();
        String longUrl = "http://localhost:8080/app/news/42";
        String otherUrl = "http://localhost:8080/app/news/43";
        Host.exec(activity, "URLShortener", "shorten", "[\"" + longUrl + "\"]");
        // A second request before the first is answered: each caller hears its own short URL.
        Host.cordovaWebView(activity).getPluginManager().exec("URLShortener", "shorten", "URLShortener2", "[\"" + otherUrl + "\"]");
        String answers = Host.answers(activity);
        // The two answers may arrive in separate batches, so a second read is added when the first
        // lacks the second callback.
        answers = answers.contains("URLShortener2") ? answers : answers + Host.answers(activity);
        assertTrue(answers.contains("URLShortener1 shttps://short.example/" + Integer.toHexString(longUrl.hashCode())));
        assertTrue(answers.contains("URLShortener2 shttps://short.example/" + Integer.toHexString(otherUrl.hashCode())));

        // With the server gone the request fails, and the plugin must answer the long URL itself
        // as a success.
        shortener.stop(0);
        Host.exec(activity, "URLShortener", "shorten", "[\"" + longUrl + "\"]");
        assertTrue(Host.answers(activity).endsWith("URLShortener1 s" + longUrl));
    }

    /** Gives the window's decor view a status bar above its visible frame, as a phone has. */
    @Implements(ViewGroup.class)
    public static class ShadowStatusBarView extends ShadowViewGroup {
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect rect) {
            super.getWindowVisibleDisplayFrame(rect);
            // Only the top edge moves down; for a 48-pixel offset on an 800-pixel-high window the
            // visible frame is 752 pixels high, which is the height the screenshot must have.
            rect.top = STATUS_BAR_HEIGHT;
        }
    }

    /**
     * Native graphics give real bitmaps, so the PNG can be decoded and measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowStatusBarView.class)
    public void screenshotAnswersTheWindowWithoutTheStatusBar() {
        MainActivity activity = Host.launchWithEulaAccepted();
        Host.exec(activity, "Screenshot", "getScreenshotAsURI", "[]");
        String answer = Host.answers(activity);
        String prefix = "data:image/png;base64,";
        assertTrue(answer.contains(prefix));
        // The answer is a data URI; everything after the PNG prefix is the base-64 image.
        byte[] png = Base64.decode(answer.substring(answer.indexOf(prefix) + prefix.length()), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);

        View window = activity.getWindow().getDecorView();
        assertEquals(window.getWidth(), image.getWidth());
        assertEquals(window.getHeight() - STATUS_BAR_HEIGHT, image.getHeight());
    }
}

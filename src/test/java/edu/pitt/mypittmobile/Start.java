/*
 * Launches the app next to a campus server on port 8080 fed from stubs/data, prints the visible
 * texts and web view URLs of the window, and saves a PNG of the whole decor view; the server is
 * stopped even when launch or drawing fails.
 */
package edu.pitt.mypittmobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import campusserver.CampusServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app under Robolectric, its host here, beside the campus server's
 * stand-in on port 8080, as Android would launch it; prints what the screen shows and writes it to
 * target/screen.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        CampusServer server = new CampusServer(8080, new File("stubs/data"));
        try {
            MainActivity activity = Host.launch();
            WebView eula = (WebView) activity.findViewById(R.id.eula_web_view);
            // The EULA web view exists only while the agreement is still pending; finishing its
            // load lets the EULA screen show its content before the snapshot.
            if (eula != null) {
                Host.finishLoad(eula, "about:blank");
            }
            View screen = activity.getWindow().getDecorView();
            System.out.println("The screen shows:");
            print(screen, "  ");

            // The bitmap has the decor view's laid-out size, and draw renders the whole view tree
            // into it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so it lands in target only when run
            // from the project root.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first, printing every view at the same indent, so the output is a
     * flat list in drawing order.
     */
    private static void print(View view, String indent) {
        // Hidden views and views with no on-screen area are skipped together with their whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((WebView) view).getUrl());
        }
        // A WebView is a ViewGroup, but its children are not walked; only its URL is printed.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

/*
 * Runs the launcher against a local StandInServer, prints the texts the first screen shows, and
 * saves a picture of it. The reservation link comes from the link system property or a built-in
 * default. Its domain parameter sets the server's port, and the server's URL is put into a system
 * property before the activity is built. A loop then advances the main looper until loading ends.
 * After that, printTexts walks the visible views and the decor view is drawn into a bitmap saved
 * as a PNG.
 */
package com.brivilix.android.digitalkey;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

/**
 * The start (README): runs the stand-in server on the port of the link's domain and the launcher,
 * opened with the reservation link -Dlink (default: Jane Doe's), in Robolectric; prints the texts the
 * screen shows and writes it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Uri link = Uri.parse(System.getProperty("link", "digitalkey://reservation?guId=GUEST-JANE-1001"
                + "&domain=http%3A%2F%2F127.0.0.1%3A8089&tenant=grandhotel&propertyId=P100&isJoiner=no&source=app"));
        String domain = link.getQueryParameter("domain");
        // getPort() gives -1 for a domain URL with no port; 0 is used only when the domain
        // parameter itself is missing.
        StandInServer server = StandInServer.start(domain == null ? 0 : Uri.parse(domain).getPort(), StandInServer.DATA_FILE);
        // The property is set before the activity is built, so it is already in place when the
        // activity starts.
        System.setProperty("dortanex.server", server.url());
        ReservationsListActivity activity = Robolectric.buildActivity(ReservationsListActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // At least 30 rounds and at most 100; each advances looper time by 100 ms and sleeps 50 ms
        // of real time. From round 30 on, the loop ends as soon as the progress block is no longer
        // visible.
        for (int i = 0; i < 100 && (i < 30 || activity.findViewById(R.id.progress_block).getVisibility() == View.VISIBLE); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // the card picture arrives after the row: draw the row again with it
        ((BaseAdapter) ((ListView) activity.findViewById(R.id.list_reservations)).getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size: at xhdpi the 360x640 dp qualifiers give
        // 720x1280 pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/app-start.png")) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen written to target/app-start.png");
        server.stop();
    }

    /**
     * A depth-first walk: an invisible view hides its whole subtree, and each non-empty TextView
     * prints on one line, with newlines turned into spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        }
        // The loop condition also serves as the type check, so a view that is not a ViewGroup
        // never enters the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

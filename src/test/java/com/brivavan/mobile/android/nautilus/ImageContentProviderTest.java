/*
 * Checks the image content provider by opening content URIs under local_resource_authority and
 * decoding what comes back through the pipe as a 500x500 bitmap, with the centre pixel showing
 * which source answered. One test records a small red PNG in a roster and expects a recorded URL,
 * a drawable key and an unknown URL to give three different colors. The other serves a green PNG
 * from a local HTTP server and opens the URI from a background thread, so the cover is fetched
 * over the network.
 */
package com.brivavan.mobile.android.nautilus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.bridge2.DiagnosticLog;
import app.nautilus.NautilusApp;
import app.roster.Rosters;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;

/** The image provider: content://<local_resource_authority>/<key> answers a 500x500 PNG cover. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageContentProviderTest {
    private final NautilusApp app = NautilusApp.getInstance();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(app);
        DiagnosticLog.clearLog();
    }

    /**
     * The key is URL-encoded so that a full URL fits into the single path segment after the
     * authority.
     */
    private int coverColor(String key) throws Exception {
        Uri uri = Uri.parse("content://" + app.getString(R.string.local_resource_authority) + "/" + Uri.encode(key));
        ParcelFileDescriptor pipe = app.getContentResolver().openFileDescriptor(uri, "r");
        // Waits up to five seconds for each StreamCopier thread, so the pipe has been fully
        // written before it is decoded.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ImageContentProvider.StreamCopier) thread.join(5000);
        }
        // Left open: closing a descriptor needs java.io opened to Robolectric on this JDK
        Bitmap cover = BitmapFactory.decodeStream(new FileInputStream(pipe.getFileDescriptor()));
        // The red source is 30x45, yet the result is 500x500, so every source is expected at this
        // size.
        assertEquals(500, cover.getWidth());
        assertEquals(500, cover.getHeight());
        return cover.getPixel(250, 250);
    }

    @Test
    public void coverComesFromRosterDrawableOrPlaceholder() throws Exception {
        // Registers the provider under the authority that coverColor builds its URIs with.
        Robolectric.setupContentProvider(ImageContentProvider.class, app.getString(R.string.local_resource_authority));
        Bitmap red = Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Records the PNG as a finished roster entry with its complete file on disk.
        Rosters.cache(app, "covers", "http://127.0.0.1/cover/1", "image/png", png.toByteArray());

        assertEquals(Color.RED, coverColor("http://127.0.0.1/cover/1"));
        // A drawable/ key is answered from the app's hero drawable.
        assertEquals(0xFF1976D2, coverColor("drawable/hero"));
        // Opened on the test thread, an unrecorded URL gives the placeholder color; the next test
        // opens the same kind of URL from another thread and gets the downloaded image.
        assertEquals(0xFF9E9E9E, coverColor("http://127.0.0.1/cover/unknown"));
    }

    @Test
    public void coverOffTheMainThreadIsDownloaded() throws Exception {
        Robolectric.setupContentProvider(ImageContentProvider.class, app.getString(R.string.local_resource_authority));
        // Picasso takes its context from its provider, which a device creates at start
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso");
        Bitmap green = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            int[] color = new int[1];
            // The one-element array lets the lambda hand back its result; if it throws, color[0]
            // stays 0 and the assertion fails.
            Thread binder = new Thread(() -> {
                try {
                    color[0] = coverColor("http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
                } catch (Exception ignored) {
                }
            });
            binder.start();
            // Waits up to 20 seconds for the fetch and decode.
            binder.join(20000);
            assertEquals(Color.GREEN, color[0]);
        } finally {
            server.stop(0);
        }
    }
}

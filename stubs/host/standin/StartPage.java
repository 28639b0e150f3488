// Stand-in for the web client page (the real one is a web app served by the library's server, and
// Robolectric's WebView runs no script). It does the page's part only: it starts the app and its
// main screen under Robolectric (the host), takes BRIDGE from the client view as the page's script
// would, prints capabilities() and environment(), sends each JSON line of a file to
// clientToShellAsJSON and prints every event the app dispatches to the client and bifocal views.
package standin;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.bridge.WebBridge;
import app.nautilus.NautilusApp;

import com.brivavan.mobile.android.nautilus.LexisApp;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class, shadows = ScriptRecorder.class)
public class StartPage {

    public static void main(String[] args) throws Exception {
        System.setProperty("start.file", args.length > 0 ? args[0] : "stubs/start.jsonl");
        Result result = new JUnitCore().run(StartPage.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BookServer server = BookServer.start(Files.createTempDirectory("books"));
        System.out.println("book: " + server.writeBook("sample", 3, 3) + "openbook.json");
        try {
            Activity_Main activity = Robolectric.buildActivity(Activity_Main.class).setup().get();
            bindMediaService();
            WebView client = findWebView(activity.findViewById(R.id.clientFragment));
            WebBridge bridge = (WebBridge) shadowOf(client).getJavascriptInterface("BRIDGE");
            System.out.println("capabilities: " + bridge.capabilities());
            System.out.println("environment: " + bridge.environment());
            settle();
            for (String line : Files.readAllLines(Path.of(System.getProperty("start.file")))) {
                if (line.isBlank()) continue;
                System.out.println("page: " + line);
                bridge.clientToShellAsJSON(line);
                settle();
            }
        } finally {
            server.stop();
        }
    }

    // The host's part of bindService: create the app's media service and hand its binder to the app.
    private static void bindMediaService() {
        NautilusApp app = NautilusApp.getInstance();
        Intent intent = new Intent(app, NautilusMediaLibraryService.class);
        IBinder binder = Robolectric.buildService(NautilusMediaLibraryService.class, intent).create().get().onBind(intent);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(intent.getComponent(), binder);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // Lets the bridge's executors run and the main looper (and its delayed posts) catch up.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}

// Stand-in for the web pages' script engine: Robolectric's WebView runs no script, so this shadow
// prints each script the app evaluates in a view, the way the page's event listener would see it.
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.nautilus.NautilusApp;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptRecorder extends ShadowWebView {
    private static final Pattern DETAIL = Pattern.compile("\\{ detail: (.*) \\}\\)\\);$", Pattern.DOTALL);

    @RealObject private WebView view;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Matcher m = DETAIL.matcher(script);
        System.out.println((view == clientView() ? "client: " : "bifocal: ") + (m.find() ? m.group(1) : script));
    }

    // The app's client view, as the page's host knows it.
    private static Object clientView() {
        try {
            Field field = NautilusApp.class.getDeclaredField("clientWebView");
            field.setAccessible(true);
            return field.get(NautilusApp.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

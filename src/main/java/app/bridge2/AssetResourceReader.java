/*
 * Loads a text asset and expands resource references in it. readAssetString reads the asset as
 * UTF-8 line by line, then resolveReferences rewrites every @string/name token and then every
 * @color/name token with the current resource value. Each substituted value is resolved again, so
 * references nested inside string values are expanded too.
 */
package app.bridge2;

import android.content.Context;
import android.content.res.Resources;

import app.nautilus.NautilusApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AssetResourceReader {
    public static String readAssetString(String assetName) {
        String text;
        BufferedReader streamReader = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            InputStream input = NautilusApp.getInstance().getAssets().open(assetName);
            streamReader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            while (true) {
                final String inputString = streamReader.readLine();
                if (inputString == null) {
                    break;
                }
                // Every line, the last one included, gets a trailing newline, so CRLF input comes
                // back with LF endings and non-empty output always ends in a newline.
                stringBuilder.append(inputString).append('\n');
            }
            text = resolveReferences(NautilusApp.getInstance(), stringBuilder.toString());
        } catch (final Throwable ex) {
            DiagnosticLog.logException(7003, ex);
            return null;
        } finally {
            IoUtils.closeQuietly(streamReader);
        }
        return text;
    }

    private static int getResourceId(final Context context, final String type, final String name)
    {
        final Resources resources = context.getResources();
        return resources.getIdentifier(name, type, context.getPackageName());
    }

    private static String getResourceValue(final Context context, final String type, final String name)
    {
        // getIdentifier returns 0 for an unknown name, which leaves the result null.
        final int id = getResourceId(context, type, name);
        String result = null;
        if (id != 0)
        {
            result = context.getString(id);
        }

        // Colors come back as "#aarrggbb"; drop the alpha part.
        if (id != 0 && type.equals("color")) {
            // For example, a stored value of "#ff336699" becomes "#336699", because substring(3)
            // drops the hash and the two alpha digits.
            result = String.format("#%s", context.getString(id).substring(3));
        }

        return result;
    }

    private static String replaceResourceRefs(final Context context, final String type, final String input)
    {
        String pattern = null;
        switch (type) {
            case "string" -> pattern = "@string/([A-Za-z0-9-_]*)";
            case "color" -> pattern = "@color/([A-Za-z0-9-_]*)";
        }

        // Only the two supported types have a pattern; any other type returns the input unchanged.
        if (pattern == null)
        {
            return input;
        }

        final Pattern regex = Pattern.compile(pattern);
        final Matcher matcher = regex.matcher(input);
        final StringBuffer sb = new StringBuffer();

        while (matcher.find())
        {
            String replacement = getResourceValue(context, type, matcher.group(1));
            if (replacement == null)
            {
                // An unknown name is replaced by the bare name, so "@string/missing" becomes
                // "missing".
                replacement = matcher.group(1);
            }

            // The value is resolved again before insertion. quoteReplacement keeps any $ or
            // backslash in it from being read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(resolveReferences(context, replacement)));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String resolveReferences(final Context context, final String input)
    {
        // Strings are expanded first; the color pass then handles any color references left in the
        // text.
        String result = replaceResourceRefs(context, "string", input);
        result = replaceResourceRefs(context, "color", result);
        return result;
    }
}

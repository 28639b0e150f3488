/*
 * Keeps a plain-text diagnostic log in the app's internal files directory and forwards errors to
 * Firebase Crashlytics and the web client. Every local entry goes through writeLogEntry, which
 * resolves the shared static logFile via getLogFile, so the first write after process start or
 * after clearLog also adds a log-start entry. Entries carry a numeric code, an optional name and a
 * message. sendDiagnosticsEmail reads the log back through readLog and passes it, with device
 * details, to ShareHelper as an attachment.
 */
package app.bridge2;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.bridge.ClientEvent;
import app.nautilus.NautilusApp;
import org.greenrobot.eventbus.EventBus;

public abstract class DiagnosticLog {
    /**
     * Stays null until getLogFile resolves it while an app instance exists; clearLog resets it.
     */
    private static File logFile = null;

    public static void clearLog() {
        try {
            // Resolves the path first so there is a file to delete even before anything has been
            // logged in this process.
            if (logFile == null) getLogFile();
            logFile.delete();
            logFile = null; // forces log start entry on next call to getLogFile()
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the whole log with each line ended by the platform separator, or an empty string
     * when the file is missing or empty; a read failure is logged under 902 and whatever was
     * already read is still returned.
     */
    private static String readLog() {
        String separator = System.getProperty("line.separator");
        StringBuilder log = new StringBuilder();
        BufferedReader buffer = null;
        try {
            File file = getLogFile();
            if (file.exists() && file.length() > 0) {
                FileInputStream fis = new FileInputStream (file);
                buffer = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = buffer.readLine()) != null) {
                    log.append(line).append(separator);
                }
            }
        } catch (Exception e) {
            writeLogEntry(902, "LogError", e.getMessage());
        } finally {
            try {
                if (null != buffer) buffer.close();
            } catch (Exception e) {}
        }
        return log.toString();
    }

    /**
     * logFile is assigned before the start entry is written because logMessage runs back through
     * writeLogEntry and this method; with the field already set, that nested call returns at once
     * instead of recursing. Without an app instance the result is null. Failures while building
     * the start entry are swallowed and the file is still used.
     */
    private static File getLogFile() {
        final NautilusApp app = NautilusApp.getInstance();
        if (null == logFile && null != app) {
            logFile = new File(app.getFilesDir(), "dewey.log");

            // Include log start entry when log file first opened
            try {
                logMessage(0, String.format("Log start; v%s; %s", "8.3.0", app.rosterManager.getDescription()));
            } catch (Throwable t) { }
        }

        return logFile;
    }

    /**
     * Returns 0 for a missing file or any failure resolving it.
     */
    public static long getLogSize() {
        try {
            File file = getLogFile();
            if (file.exists()) {
                return file.length();
            }
        } catch (Throwable t) {
        }

        return 0;
    }

    /**
     * Logged under 901 as message|source|line, e.g. "x is undefined|app.js|42".
     */
    public static void logConsoleMessage(ConsoleMessage consoleMessage) {
        String message = String.format("%s|%s|%s",
                consoleMessage.message(),
                consoleMessage.sourceId(),
                consoleMessage.lineNumber());
        writeLogEntry(901, ConsoleMessage.class.getName(), message);
    }

    /**
     * Writes a 904 entry only when at least one service name is returned.
     */
    public static void logAccessibilityServices() {
        final List<String> names = DeviceStateUtils.getAccessibilityServices();
        if (names.size() > 0) {
            final String message = String.format("Accessibility service(s) found: %s", TextUtils.join(", ", names));
            logMessage(904, message);
        }
    }

    public static void logAppStarted(String message) {
        final String start = String.format("[APP STARTED v%s] %s", "8.3.0", message);
        logMessage(2, start);

        logAccessibilityServices();
    }

    public static void logMessage(int code, String message) {
        writeLogEntry(code, null, message);
    }

    /**
     * Appends a fixed note when the DeviceStateUtils install check returns true.
     */
    public static void logPlayerDismissed() {
        String message = String.format("Player notification dismissed. isPlaying: %s.", NautilusApp.getInstance().isMediaPlaying());
        if (DeviceStateUtils.isCleanMasterInstalled()) {
            message = String.format("%s %s", message, "Clean Master found.");
        }
        logMessage(903, message);
    }

    /**
     * Logs class and message locally under the code, then sets that code as the Crashlytics
     * errorCode key before recording the throwable.
     */
    public static void logException(int code, Throwable t) {
        writeLogEntry(code, t.getClass().getName(), t.getMessage());
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("errorCode", code);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(t);
    }

    /**
     * Posts the error to the web client on the EventBus and also writes the event JSON locally
     * with code 0; any failure is recorded under 905.
     */
    public static void logDiagnosticError(String source, String message, boolean shouldPersist, JSONObject data) {
        try {
            JSONObject error = new JSONObject();
            error.accumulate("message", message);
            error.accumulate("source", source);
            error.accumulate("shouldPersist", shouldPersist);
            if (null != data) {
                error.accumulate("data", data);
            }

            JSONObject jsonEvent = new JSONObject();
            jsonEvent.accumulate("name", "diagnostics:shell:error");
            jsonEvent.accumulate("dest", "client");
            jsonEvent.accumulate("error", error);
            ClientEvent event = new ClientEvent(jsonEvent);
            EventBus.getDefault().post(event);

            logMessage(0, jsonEvent.toString());
        } catch (Throwable t) {
            logException(905, t);
        }
    }

    /**
     * Records only when the response has an error key, using the error object's JSON text as the
     * exception message; a null response is skipped, and a non-object error value throws from
     * getJSONObject and is swallowed.
     */
    public static void logServerError(JSONObject response) {
        try {
            if (null != response && response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                if (null != error) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("UA", NautilusApp.getInstance().getUserAgent());
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new ResourceLookupException(error.toString()));
                }
            }
        } catch (Throwable t) { }
    }

    /**
     * Sets the certificate details as custom keys before recording a generic exception so they
     * accompany it; nothing is logged locally.
     */
    public static void logSslError(final String url,
                                   final String error,
                                   final String commonName,
                                   final String issuer,
                                   final String validFrom,
                                   final String validBy) {
        try {
            // Log non-fatal error to Crashlytics
            final com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("UA", NautilusApp.getInstance().getUserAgent());
            crashlytics.setCustomKey("url", url);
            crashlytics.setCustomKey("error", error);
            crashlytics.setCustomKey("issuedTo", commonName);
            crashlytics.setCustomKey("issuedBy", issuer);
            crashlytics.setCustomKey("beforeDate", validFrom);
            crashlytics.setCustomKey("afterDate", validBy);
            crashlytics.recordException(new Exception("SSL error"));
        } catch (Throwable t) { }
    }

    /**
     * Crashlytics only: the data key is set just when data is non-empty.
     */
    public static void reportError(final String data, final Throwable t) {
        try {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("UA", NautilusApp.getInstance().getUserAgent());
            if (!TextUtils.isEmpty(data)) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("data", data);
            }
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(t);
        } catch (Throwable throwable) { }
    }

    /**
     * Appends while the file is under 1 MiB (1024 * 1024 = 1,048,576 bytes); at or above that the
     * FileWriter opens without append, truncating the file so it restarts with this entry and no
     * start entry. Entries are tab-separated timestamp, code, optional name and message, then a
     * blank line, e.g. "<time>\t905\tjava.lang.NullPointerException\t<msg>".
     */
    private static void writeLogEntry(int code, String name, String message) {
        PrintWriter writer = null;
        try {
            getLogFile();    // locate/initialize log file
            writer = new PrintWriter(new FileWriter(logFile, getLogSize() < (1024 * 1024)));
            writer.write(String.format(Locale.US,
                    "%s\t%s%s\t%s\n\n",
                    DateFormatter.formatIsoDateTime(new Date()),
                    code, null != name ? "\t" + name : "", message));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != writer) {
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * The log.txt attachment holds the default subject, device information, background setting,
     * installer, install id and the full log; the message text holds only the optional notes and
     * the device information. Empty recipient or subject fall back to the defaults built here, and
     * any failure is dropped silently.
     */
    public static void sendDiagnosticsEmail(String recipient, String subject, String notes) {
        try {
            final NautilusApp app = NautilusApp.getInstance();

            final String email = TextUtils.isEmpty(recipient)
                    ? app.getString(2131886278)
                    : recipient;

            // Always heads the attachment, even when a custom subject replaces it on the email.
            final String defaultSubject = String.format(Locale.US,
                    "%s %s  [%s]",
                    app.getString(2131886111),
                    app.getString(2131886277),
                    app.getVersionName());
            final String emailSubject = TextUtils.isEmpty(subject) ? defaultSubject : subject;

            final String rosterManager = String.format(
                    "[Device Information]\nModel: %s\nDevice: %s\nBrand: %s\nAndroid Build: %s\nAndroid Version: %s",
                    Build.MODEL,
                    Build.DEVICE,
                    Build.BRAND,
                    Build.DISPLAY,
                    Build.VERSION.RELEASE);

            final String backgroundRestriction = String.format("Background Activity Setting: %s",
                    DeviceStateUtils.getBackgroundRestriction());

            final String storeName = String.format("Installer: %s",
                    ReviewUtils.getStoreName(false));

            final String correlationMessage = String.format("Error Correlation: %s",
                    app.getInstallId());

            final String diagnosticsBody = String.format("%s\n\n%s\n%s\n%s\n%s\n\n\n%s",
                    defaultSubject, rosterManager, backgroundRestriction, storeName, correlationMessage, readLog());

            final String notesMessage = TextUtils.isEmpty(notes) ? "" : notes + "\n\n";
            final String attachmentName = "log.txt";
            ShareHelper.sendShareIntent(
                    email,
                    emailSubject,
                    String.format("%s%s\n\n", notesMessage, rosterManager),
                    attachmentName,
                    diagnosticsBody);
        } catch (Throwable t) {
        }
    }
}

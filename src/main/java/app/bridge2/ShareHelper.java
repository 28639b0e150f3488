/*
 * Carries out share requests dispatched from the web client and builds the diagnostics email
 * intent. Text and URLs go straight to a share sheet; files are written into an app-specific
 * documents subfolder and shared through a FileProvider URI, and when that write fails the file is
 * instead fetched with DownloadManager into the same folder. openDownloadedFile later shares such
 * a download from its completion intent once its path is confirmed to lie in that folder.
 * getDownloadFile keeps every written or downloaded file inside the folder, and clearSharedFiles
 * empties it. Failures are logged through DiagnosticLog under codes 8100 to 8107.
 */
package app.bridge2;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONObject;

import app.bridge.DispatchEvent;
import app.nautilus.NautilusApp;

public abstract class ShareHelper {

    /**
     * Deletes each direct entry of the shared folder; a non-empty subdirectory fails to delete and
     * is simply not counted as removed. Counts are written to logcat only in debuggable builds.
     */
    public static void clearSharedFiles() {
        try {
            final File documentsDir = getDocumentsDir();
            if (documentsDir.exists() && documentsDir.isDirectory()) {
                int found = 0, removed = 0;
                final File[] contents = documentsDir.listFiles();
                if (null != contents && contents.length > 0) {
                    found = contents.length;
                    for (File file : contents) {
                        if (file.delete()) removed++;
                    }
                }

                if (NautilusApp.isDebuggable()) {
                    final String message = String.format("shared files found: %s. removed: %s", found, removed);
                    Log.i("nautilus", message);
                }
            }
        } catch (Throwable t) {
            DiagnosticLog.logException(8100, t);
        }
    }

    /**
     * Does nothing when the filename would land outside the shared folder or the URL is empty. The
     * download is hidden from the downloads list but shows a notification, and its destination
     * file URI points into the shared folder, which openDownloadedFile later checks.
     */
    private static void enqueueDownload(final String title, final String filename, final String url, final String mimeType) {
        try {
            File downloadFile = getDownloadFile(filename);
            if (null != downloadFile && !TextUtils.isEmpty(url)) {
                // Generate download parameters
                Uri destination = Uri.parse("file://" + downloadFile.getAbsolutePath());
                Uri source = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(source);
                request.setTitle(title);
                request.setMimeType(mimeType);
                request.setDestinationUri(destination);
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                // Queue the download
                DownloadManager downloadManager = (DownloadManager) NautilusApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
            }
        } catch (Throwable t) {
            DiagnosticLog.logException(8102, t);
        }
    }

    public static void openDownloadedFile(final Activity activity, final Intent intent) {
        if (null == intent || !intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) return;

        // Retrieve file download information
        final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (null != cursor) {
                cursor.moveToFirst();

                String localUrl = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                String localPath = URLDecoder.decode(localUrl, "UTF-8");

                File downloadDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                String filePath = String.format("%s/%s", downloadDirectory, activity.getString(2131886404));

                // Verify downloaded file is located where expected
                if (localPath.contains(filePath)) {
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                    File downloadedFile = new File(localPath.replace("file://", ""));

                    Uri uri = FileProvider.getUriForFile(activity, activity.getString(2131886254), downloadedFile);
                    launchShareSheet(activity, title, title, uri, mimeType);
                }
            }
        } catch (Throwable t) {
            DiagnosticLog.logException(8101, t);
        } finally {
            if (null != cursor) cursor.close();
        }
    }

    /**
     * Returns null when the shared folder does not exist or the name escapes it, e.g. "../x.pdf";
     * otherwise deletes any file already at that name so the new write or download replaces it.
     */
    private static File getDownloadFile(String filename) {
        final File documentsDir = getDocumentsDir();
        if (documentsDir.exists()) {
            File file = new File(documentsDir, filename);
            if (!isInsideDirectory(documentsDir, file)) {
                return null;
            }
            if (file.exists()) {
                file.delete();
            }

            return file;
        }

        return null;
    }

    /**
     * Appending the separator stops a sibling with a longer name from matching: for dir /d/Share,
     * /d/ShareX/a does not start with /d/Share/. Canonical paths resolve .. segments and links; an
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            final String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the text after the last dot, e.g. "notes.v2.pdf" gives "pdf"; a name without a dot is
     * looked up whole because lastIndexOf returns -1. Returns null for an empty name or an unknown
     * extension.
     */
    private static String getMimeType(String filename) {
        String extension = null;
        if (!TextUtils.isEmpty(filename)) {
            extension = filename.substring(filename.lastIndexOf(".") + 1);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return extension;
    }

    /**
     * The folder is a string-resource-named subfolder of the app's external Documents directory;
     * the mkdirs result is ignored because callers check exists themselves.
     */
    private static File getDocumentsDir() {
        final NautilusApp app = NautilusApp.getInstance();
        final File documentsDir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), app.getString(2131886404));
        if (!documentsDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            documentsDir.mkdirs();
        }

        return documentsDir;
    }

    /**
     * Base64 content is decoded to bytes; other content is written with the platform default
     * charset. Returns null when the target is rejected, the content is empty or writing fails,
     * the last being logged under 8103; the stream is closed in every case.
     */
    private static Uri writeShareFile(Context context, String filename, String content, boolean base64Encoded) {
        FileOutputStream fos = null;
        try {
            File shareFile = getDownloadFile(filename);
            if (null != shareFile && !TextUtils.isEmpty(content)) {

                // Copy file contents
                fos = new FileOutputStream(shareFile);
                if (base64Encoded) {
                    byte[] data = Base64.decode(content, Base64.DEFAULT);
                    fos.write(data);
                } else {
                    byte[] data = content.getBytes();
                    fos.write(data);
                }

                // Return shareable URI
                return FileProvider.getUriForFile(context, context.getString(2131886254), shareFile);
            }
        } catch (Throwable t) {
            DiagnosticLog.logException(8103, t);
        } finally {
            IoUtils.closeQuietly(fos);
        }

        return null;
    }

    /**
     * Builds an ACTION_SEND intent with only the non-empty extras. An attachment needs both
     * filename and content; if writing it fails, the content is appended to the message after
     * three line breaks, or becomes the message when there is none, so the data still reaches the
     * recipient.
     */
    public static void sendShareIntent(String email, String subject, String message, String filename, String content) {
        try {
            final Context context = NautilusApp.getInstance();
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);


            // Plain text type on Amazon devices, email type elsewhere
            shareIntent.setType(DeviceStateUtils.isAmazonDevice()
                    ? "text/plain"
                    : "message/rfc822");

            if (!TextUtils.isEmpty(email)) {
                shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
            }

            if (!TextUtils.isEmpty(subject)) {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }

            if (!(TextUtils.isEmpty(filename) || TextUtils.isEmpty(content))) {

                // Retrieve URI for file if write is successful
                Uri attachmentUri = writeShareFile(context, filename, content, false);
                if (null != attachmentUri) {
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachmentUri);
                } else {
                    // If file write failed, overload message
                    message = TextUtils.isEmpty(message) ? content : String.format("%s\n\n\n%s", message, content);
                }
            }

            if (!TextUtils.isEmpty(message)) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            }

            Intent chooser = Intent.createChooser(shareIntent, context.getResources().getString(2131886195));
            // NEW_TASK is required because the chooser is started from the application context
            // rather than an Activity.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Throwable t) {
            DiagnosticLog.logException(8107, t);
        }
    }

    /**
     * Unrecognised event names are ignored; image and file events share one path.
     */
    public static void handleShareAction(final Activity activity, final DispatchEvent event) {
        if (null != event) {
            String name = event.getName();
            switch (name) {
                case "nav:share:url":
                    shareUrlAction(activity, event);
                    break;
                case "nav:share:text":
                    shareTextAction(activity, event);
                    break;
                case "nav:share:image":
                case "nav:share:file":
                    shareFileAction(activity, event);
                    break;
            }
        }
    }

    /**
     * The data field is treated as base64. optString yields an empty string for a missing field,
     * so absent data makes writeShareFile return null and the file is fetched from url instead.
     */
    private static void shareFileAction(final Activity activity, final DispatchEvent event) {
        try {
            JSONObject payload = event.getPayload();
            final String title = payload.optString("title");
            final String content = payload.optString("data");
            final String url = payload.optString("url");
            final String filename = payload.optString("filename");
            final String mimeType = getMimeType(filename);

            Uri uri = writeShareFile(activity, filename, content, true);
            if (null != uri) {
                launchShareSheet(activity, title, title, uri, mimeType);
            } else {
                enqueueDownload(title, filename, url, mimeType);
            }
        } catch (Throwable t) {
            DiagnosticLog.logException(8106, t);
        }
    }

    /**
     * The title labels the chooser and subject; the text is the shared message.
     */
    private static void shareTextAction(final Activity activity, final DispatchEvent event) {
        if (null != event) {
            try {
                final JSONObject payload = event.getPayload();
                final String title = payload.optString("title");
                final String text = payload.optString("text");
                launchShareSheet(activity, title, text, null, "text/plain");
            } catch (Throwable t) {
                DiagnosticLog.logException(8104, t);
            }
        }
    }

    /**
     * Heading is "title - subtitle", e.g. "Book - Part 2", or just the title when the subtitle is
     * empty; the URL is shared as plain text.
     */
    private static void shareUrlAction(final Activity activity, final DispatchEvent event) {
        if (null != event) {
            try {
                final JSONObject payload = event.getPayload();
                final String title = payload.optString("title");
                final String subtitle = payload.optString("subtitle");

                String heading = null;
                if (!TextUtils.isEmpty(subtitle)) {
                    heading = String.format("%s - %s", title, subtitle);
                } else {
                    heading = title;
                }

                final String url = payload.optString("url");
                launchShareSheet(activity, heading, url, null, "text/plain");
            } catch (Throwable t) {
                DiagnosticLog.logException(8105, t);
            }
        }
    }

    /**
     * The title serves as both chooser title and subject; a stream is attached only when a URI is
     * given.
     */
    private static void launchShareSheet(Activity activity, String title, String message, Uri content, String mimeType) {
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(activity);
        builder.setChooserTitle(title);
        builder.setSubject(title);
        builder.setText(message);
        builder.setType(mimeType);
        if (null != content) {
            builder.setStream(content);
        }
        builder.startChooser();
    }
}

/*
 * Runs a media browser service that lets approved client apps browse a user's audiobook titles and
 * control playback through the app controller's player session. After connectToController stores
 * the app controller, that controller supplies titles and the session token, and it serves the
 * top-level browse roots itself. The service builds the resume, chapter and bookmark entries for
 * each title. onLoadChildren routes each parent id by its shape: fixed root ids, a bare title id,
 * or a pipe-separated id such as "CHAPTERS|<titleId>". Pausing or stopping playback starts a 20
 * second idle timer, and the service stops itself when the timer finds the player idle.
 */
package com.brivavan.mobile.android.nautilus.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.format.DateUtils;

import androidx.media.session.MediaButtonReceiver;

import app.NautilusApp;

import auto.BrowseExtras;
import auto.PackageValidator;

import book.AudioContent;
import book.AudioPart;
import book.Marker;

import catalog.AudiobookItem;
import catalog.Cluster;
import catalog.CollectionItem;
import catalog.RootHints;

import com.brivavan.mobile.android.lexisdl.R;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import mediaservice.MediaBrowserServiceBase;

import util.DateFormatter;
import util.EventLog;
import util.ServiceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NautilusMediaService extends MediaBrowserServiceBase {
    private NautilusApp controller;
    private PackageValidator packageValidator;
    /**
     * Holds only a weak reference to this service, so a pending delayed idle check does not keep a
     * destroyed service reachable.
     */
    private IdleStopHandler idleHandler = new IdleStopHandler(this);
    /**
     * Counts how many times connectToController had to wait for the app instance; the count is
     * logged once the connection succeeds.
     */
    private int retryCount = 0;
    /**
     * Returned by onBind for any intent that is not a media browser bind, so in-process callers
     * can reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Installed on the controller's player session in connectToController and detached in
     * onDestroy; it only manages the idle timer and leaves the controls to the default behaviour.
     */
    private MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            return super.onMediaButtonEvent(intent);
        }

        @Override
        public void onPause() {
            // Schedule an idle check that may stop the service
            NautilusMediaService.this.idleHandler.removeCallbacksAndMessages(null);
            // Clearing first keeps at most one check pending, so repeated pauses restart the full
            // 20 second window instead of stacking checks.
            NautilusMediaService.this.idleHandler.sendEmptyMessageDelayed(0, 20000L);
        }

        @Override
        public void onStop() {
            NautilusMediaService.this.idleHandler.removeCallbacksAndMessages(null);
            NautilusMediaService.this.idleHandler.sendEmptyMessageDelayed(0, 20000L);
        }

        @Override
        public void onPlay() {
            // Cancels any pending idle check, so a check scheduled before playback resumed cannot
            // run.
            NautilusMediaService.this.idleHandler.removeCallbacksAndMessages(null);
        }
    };
    /**
     * Registered in onCreate for the becoming-noisy broadcast, for example when headphones are
     * unplugged; it pauses only if the controller is connected and audio is actually playing.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NautilusMediaService.this.controller != null && NautilusMediaService.this.controller.player.isPlaying()) {
                NautilusMediaService.this.controller.player.pause();
            }
        }
    };

    private static class IdleStopHandler extends Handler {
        private final WeakReference<NautilusMediaService> serviceRef;

        @Override
        public void handleMessage(Message message) {
            NautilusMediaService nautilusMediaService = this.serviceRef.get();
            if (nautilusMediaService != null) {
                try {
                    // Stops only when the player is both idle and not playing. Any exception, such
                    // as a controller that is still null, is swallowed, and the check is simply
                    // skipped.
                    if (nautilusMediaService.controller.player.isIdle() && !nautilusMediaService.controller.player.isPlaying()) {
                        nautilusMediaService.stopSelf();
                    }
                } catch (Throwable unused) {
                }
            }
        }

        private IdleStopHandler(NautilusMediaService nautilusMediaService) {
            this.serviceRef = new WeakReference<>(nautilusMediaService);
        }
    }

    public class LocalBinder extends Binder {
        public NautilusMediaService getService() {
            return NautilusMediaService.this;
        }
    }

    /**
     * Unknown callers get null, which refuses browsing. A recognised caller forces lazy controller
     * initialization before the root is returned.
     */
    @Override
    public MediaBrowserServiceBase.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle bundle) {
        if (!this.packageValidator.isKnownCaller(this, clientPackageName, clientUid)) {
            return null;
        }
        if (this.controller != null && !this.controller.initialized) {
            this.controller.initialize();
        }
        Bundle rootExtras = new Bundle();
        rootExtras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        rootExtras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        rootExtras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        // Requests for the recent, offline or suggested roots are all refused with null, so only
        // the normal "ROOT" root is offered, with extras that advertise content-style support.
        if (RootHints.hasRecentHint(bundle)) {
            return null;
        }
        if (RootHints.hasOfflineHint(bundle)) {
            return null;
        }
        if (bundle != null && bundle.containsKey("android.service.media.extra.SUGGESTED")) {
            return null;
        }
        return new MediaBrowserServiceBase.BrowserRoot("ROOT", rootExtras);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceBase.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Routing examples: "ENT_SPACE_ROOT" yields one shelf item whose id "CLUSTER_SHELF" is in
        // turn handed to the controller; "abc" yields the resume entries for title abc;
        // "MARKS|abc" yields its bookmarks.
        ArrayList<MediaBrowserCompat.MediaItem> arrayList = new ArrayList<>();
        try {
            if (parentId.equals("ENT_SPACE_ROOT")) {
                addClusterShelf(arrayList);
                result.sendResult(arrayList);
            } else if (parentId.equals("ROOT") || parentId.equals("DRIVING_SUGGESTIONS_ROOT") || parentId.equals("ENT_SPACE_RESUME_ROOT") || parentId.equals("CLUSTER_SHELF")) {
                // The result is passed to the controller here instead of being sent by this
                // method.
                this.controller.loadChildren(parentId, result);
            } else if (!parentId.contains("|")) {
                addResumeItems(parentId, arrayList, Boolean.FALSE);
                result.sendResult(arrayList);
            } else {
                addChapterItems(parentId, arrayList);
                result.sendResult(arrayList);
            }
        } catch (Throwable unused) {
            // A null result tells the browser that the request failed.
            result.sendResult(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Browser binds get the base class binder; every other action gets the local binder.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver and the validator are set up before the controller connects, because
        // connectToController may defer the connection to a later main-loop pass.
        registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        this.packageValidator = new PackageValidator(this);
        connectToController();
    }

    @Override
    public void onDestroy() {
        ServiceHelper.cancelNotification(this, null, 9645640);
        ServiceHelper.unregisterReceiver(this, this.noisyReceiver);
        EventLog.log(0, "onDestroy media service.");
        if (this.controller != null) {
            // Detaches the session callback so the player cannot schedule idle checks for a
            // destroyed service.
            this.controller.player.setSessionCallback(null);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.controller != null) {
            // Forwards media button intents to the player's session so that hardware key presses
            // reach the session callback.
            MediaButtonReceiver.handleIntent(this.controller.player.getMediaSession(), intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void addClusterShelf(List<MediaBrowserCompat.MediaItem> list) {
        list.add(Cluster.builder().setTitle(getString(R.string.app_name)).setId("CLUSTER_SHELF").build().toMediaItem());
    }

    private static Uri getCoverUri(TitleMetadata metadata) {
        String rootUrl = NautilusApp.getInstance().getString(R.string.root_url);
        String path = metadata.path;
        if (path == null) {
            path = "";
        }
        // Joins the root URL and the metadata path with a slash; for example, root "base" and path
        // "books/7" give "base/books/7", and a null path leaves a trailing slash.
        return Uri.parse(String.format("%s/%s", rootUrl, path));
    }

    private static MediaBrowserCompat.MediaItem buildCollectionItem(String rootId, TitleMetadata metadata) {
        // The id is prefixed with the root id, for example "CLUSTER_SHELF_42" for title 42 on the
        // cluster shelf.
        return CollectionItem.builder().setTitle(metadata.title).setSubtitle(getSubtitle(metadata)).setId(String.format("%s_%s", rootId, metadata.id)).setDescription(metadata.subtitle).setImageUri(metadata.getArtworkUri()).setLinkUri(getCoverUri(metadata)).setType(2).build().toMediaItem();
    }

    private static MediaBrowserCompat.MediaItem buildAudioBookItem(TitleMetadata titleMetadata) {
        Date date = titleMetadata.lastPlayed;
        // Progress is scaled and truncated, so 0.376 becomes 37 percent; a title that was never
        // played gets a fixed fallback last-played value.
        return AudiobookItem.builder().setTitle(titleMetadata.title).setSubtitle(getSubtitle(titleMetadata)).setId(titleMetadata.id).setDescription(titleMetadata.subtitle).setImageUri(titleMetadata.getArtworkUri()).setLinkUri(getCoverUri(titleMetadata)).setType(2).setProgressPercent((int) (titleMetadata.progress * 100.0d)).setLastPlayedTime(date == null ? 2440588L : date.getTime()).build().toMediaItem();
    }

    private static MediaBrowserCompat.MediaItem buildResumeItem(TitleMetadata metadata) {
        Bundle bundle = new Bundle();
        bundle.putString("CONTENT_TYPE", "AUDIO_BOOK");
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s|%s", "RESUME", metadata.id)).setTitle(metadata.title).setSubtitle(getSubtitle(metadata)).setDescription(metadata.title).setExtras(bundle).setIconUri(metadata.getArtworkUri()).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    public static MediaBrowserCompat.MediaItem createMediaItem(String rootId, TitleMetadata titleMetadata) {
        try {
            int rootKind = -1;
            int hashCode = rootId.hashCode();
            boolean downloaded = false;
            // The hash comparison is confirmed with equals, so colliding ids cannot be mismatched.
            // DRIVING_SUGGESTIONS_ROOT gives a resume item, ENT_SPACE_RESUME_ROOT an audiobook
            // item, CLUSTER_SHELF a collection item, and every other root, "ROOT" included, a
            // browsable title item.
            if (hashCode != -1753539739) {
                if (hashCode != -1701072537) {
                    if (hashCode == -1045803542 && rootId.equals("DRIVING_SUGGESTIONS_ROOT")) {
                        rootKind = 0;
                    }
                } else if (rootId.equals("ENT_SPACE_RESUME_ROOT")) {
                    rootKind = 1;
                }
            } else if (rootId.equals("CLUSTER_SHELF")) {
                rootKind = 2;
            }
            if (rootKind != 0) {
                if (rootKind != 1) {
                    if (rootKind != 2) {
                        AudioContent audioContent = titleMetadata.content;
                        if (audioContent != null && audioContent.isDownloaded()) {
                            downloaded = true;
                        }
                        // The title item is browsable, so selecting it loads children under the
                        // bare title id, which yields its resume entries.
                        return buildBrowseItem(titleMetadata.id, titleMetadata.title, getSubtitle(titleMetadata), null, titleMetadata.getArtworkUri(), Boolean.FALSE, downloaded);
                    }
                    return buildCollectionItem(rootId, titleMetadata);
                }
                return buildAudioBookItem(titleMetadata);
            }
            return buildResumeItem(titleMetadata);
        } catch (Throwable th) {
            EventLog.log(9023, rootId);
            EventLog.logError(9023, th);
            return null;
        }
    }

    private Uri getResourceUri(int resId) {
        Resources resources = this.controller.getResources();
        return new Uri.Builder().scheme("android.resource").authority(resources.getResourcePackageName(resId)).appendPath(resources.getResourceTypeName(resId)).appendPath(resources.getResourceEntryName(resId)).build();
    }

    private void addResumeItems(String titleId, List<MediaBrowserCompat.MediaItem> list, Boolean resumeOnly) {
        AudioContent audioContent;
        TitleMetadata metadata = this.controller.getTitle(titleId);
        // An unknown title leaves the list empty, so the browser receives an empty result.
        if (metadata == null) {
            return;
        }
        // The resume entry is playable and has the id "RESUME|<titleId>". Chapters and Bookmarks
        // entries follow only when resumeOnly is false, content exists and it has at least one part.
        String resumeId = String.format("%s|%s", "RESUME", titleId);
        String resumeLabel = getString(R.string.resume_playback);
        boolean downloaded = false;
        AudioContent resumeContent = metadata.content;
        if (resumeContent != null && resumeContent.isDownloaded()) {
            downloaded = true;
        }
        list.add(buildBrowseItem(resumeId, resumeLabel, null, null, metadata.getArtworkUri(), Boolean.TRUE, downloaded));
        // resumeOnly is unboxed here. onLoadChildren always passes FALSE, so Chapters and
        // Bookmarks follow whenever the title has content.
        if (resumeOnly || (audioContent = metadata.content) == null) {
            return;
        }
        List<AudioPart> parts = audioContent.parts;
        if (parts != null && parts.size() > 0) {
            String chaptersId = String.format("%s|%s", "CHAPTERS", titleId);
            String chaptersLabel = getString(R.string.chapters);
            Uri resourceUri = getResourceUri(R.drawable.ic_auto_chapters);
            list.add(buildBrowseItem(chaptersId, chaptersLabel, null, null, resourceUri, Boolean.FALSE, Boolean.FALSE));
            list.add(buildBrowseItem(String.format("%s|%s", "MARKS", titleId), getString(R.string.bookmarks), null, null, getResourceUri(R.drawable.ic_auto_bookmarks), Boolean.FALSE, Boolean.FALSE));
        }
    }

    private void addChapterItems(String parentId, List<MediaBrowserCompat.MediaItem> list) {
        // Splits on runs of pipes or whitespace, so "CHAPTERS|abc" gives ["CHAPTERS", "abc"]. A
        // title id that contains whitespace would be cut short at the first space.
        String[] split = parentId.split("[\\|\\s]+");
        String kind = split[0];
        String titleId = split[1];
        TitleMetadata metadata = this.controller.getTitle(titleId);
        if (metadata == null) {
            return;
        }
        AudioContent audioContent = metadata.content;
        if (audioContent == null) {
            return;
        }
        Uri artworkUri = metadata.getArtworkUri();
        // Any first part other than "MARKS" lists chapters. A null marker list throws, and
        // onLoadChildren then sends a null result.
        List<Marker> markers = kind.equals("MARKS") ? audioContent.getBookmarks() : audioContent.chapters;
        for (Marker marker : markers) {
            // For example, kind CHAPTERS, title abc, prefix "p", marker 3 and offset 1200 give
            // "CHAPTERS|abc|p3|1200".
            String itemId = String.format("%s|%s|%s%s|%s", kind, titleId, audioContent.getMarkerPrefix(), marker.id, marker.offset);
            String itemTitle = marker.title;
            if (marker.progress > 0.0d) {
                // Duration times progress, divided by 1000, gives the seconds that
                // formatElapsedTime expects. A duration of 3600000 at progress 0.25 gives 900
                // seconds, shown as "Intro (15:00)".
                itemTitle = String.format("%s (%s)", itemTitle, DateUtils.formatElapsedTime(((long) (audioContent.getDuration() * marker.progress)) / 1000));
            }
            list.add(buildBrowseItem(itemId, itemTitle, marker.subtitle, null, artworkUri, Boolean.TRUE, Boolean.FALSE));
        }
    }

    private void connectToController() {
        if (NautilusApp.getInstance() == null) {
            this.retryCount++;
            // Retries every 100 ms on the main looper with no upper limit until the app instance
            // exists.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    NautilusMediaService.this.connectToController();
                }
            }, 100L);
            return;
        }
        EventLog.log(0, String.format("MediaService created. Retries: %s. %s", Integer.valueOf(this.retryCount), Thread.currentThread().getName()));
        NautilusApp app = NautilusApp.getInstance();
        this.controller = app;
        if (!app.initialized) {
            app.initialize();
        }
        // Installs the idle-timer callback before publishing the session token, then preloads the
        // "ROOT" children with no result to send.
        this.controller.player.setSessionCallback(this.mediaCallback);
        setSessionToken(this.controller.player.getSessionToken());
        this.controller.loadChildren("ROOT", null);
    }

    private static String getSubtitle(TitleMetadata metadata) {
        String subtitle = metadata.subtitle;
        Date date = metadata.displayDate;
        // A display date, when present, replaces the stored subtitle with its formatted form.
        if (date != null) {
            subtitle = DateFormatter.format(date);
        }
        return subtitle;
    }

    private static MediaBrowserCompat.MediaItem buildBrowseItem(String mediaId, String title, String subtitle, Uri mediaUri, Uri iconUri, Boolean playable, Boolean downloaded) {
        Bundle bundle = new Bundle();
        // The download-status extra is set only for downloaded titles. The final flag is 2
        // (playable) when playable is true and 1 (browsable) otherwise.
        if (downloaded) {
            bundle.putLong(BrowseExtras.DOWNLOAD_STATUS, BrowseExtras.DOWNLOADED);
        }
        // The description repeats the title. Each caller in this class passes a null media URI,
        // and a null playable or downloaded flag would fail on unboxing.
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).setSubtitle(subtitle).setDescription(title).setExtras(bundle).setMediaUri(mediaUri).setIconUri(iconUri).build(), playable ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }
}

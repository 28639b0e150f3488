/*
 * Runs the audiobook playback service: it hosts a Media3 library session over an ExoPlayer wrapped
 * in NautilusPlayer, publishes a browse tree of titles to media controllers, and passes playback
 * commands and progress to and from the app's web layer through EventBus. On creation it waits for
 * the NautilusApp instance, then builds the custom buttons, the player and the session in that
 * order, and the lateinit fields that later callbacks read are set only by that step. Browsing
 * goes ROOT, then SHELF, then TITLE|id, then CHAPTERS|id or MARKS|id, then CHAPTER|id|index or
 * BOOKMARK|id|index. A play request resolves the book's start position on a single background
 * thread and completes a pending future with one part item. Position reports go out as
 * BifocalEvent messages and through the open book's dispatchProgress.
 */
package com.brivavan.mobile.android.nautilus.audio

import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.KeyEvent
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import app.nautilus.NautilusApp
import app.book.TocEntry
import app.book.OpenBook
import app.book.ReadingPosition
import app.bridge.AudioProxyEvent
import app.bridge.BifocalEvent
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.brivavan.mobile.android.nautilus.R
import com.brivavan.mobile.android.nautilus.data.TitleMetadata
import com.brivavan.mobile.android.nautilus.ui.Activity_Main
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import media.PackageValidator
import playback.PlaybackState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import app.store.ConfigEntry
import app.bridge2.DiagnosticLog
import app.bridge2.DateFormatter
import app.bridge2.IntentFlags
import app.bridge2.PlayerPrefs
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A bound service with two entry points: media controllers reach the library session, and
 * in-process callers get the service object through LocalBinder. Callbacks that touch nautilusApp,
 * packageValidator or audioPlayer assume connectToNautilusApp has already succeeded.
 */
class NautilusMediaLibraryService : MediaLibraryService() {

    /**
     * Null until buildSessionNotification runs and again after onDestroy; most callers use a safe
     * call, but handleSeek and buildSessionNotification dereference it with !!.
     */
    private var mediaSession: MediaLibrarySession? = null

    private lateinit var nautilusApp: NautilusApp
    private lateinit var packageValidator: PackageValidator
    /**
     * Reassigned by createPlayer, so restartPlayer can swap the instance; code reads the field at
     * the time of use rather than keeping its own reference.
     */
    private lateinit var audioPlayer: NautilusPlayer

    /**
     * Counts the 100 ms retries made while waiting for the application object; it is only written
     * to the log.
     */
    private var retryCount = 0
    /**
     * Set by the :init, :play and :seek proxy messages and cleared by handleStop; it is one of the
     * conditions that let reportPlaybackState send a report.
     */
    private var playRequested = false
    /**
     * Rebuilt in place by buildCustomLayout. onConnect and publishLayout both derive the allowed
     * session commands from these buttons, so the buttons and the commands stay in step.
     */
    private var customLayout: MutableList<CommandButton> = ArrayList()
    /**
     * One worker thread, so position lookups and book openings run one at a time in the order they
     * are submitted; it is shut down in onDestroy.
     */
    private val backgroundExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    /**
     * Main-thread scope used for the polling waits; delay suspends instead of blocking the main
     * thread while the title list loads.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Updated by persistPosition after a synced reading position has been saved.
     */
    private var lastPositionSentAt = System.currentTimeMillis()
    /**
     * 30 * 500 = 15000 ms. The skip commands use this 15-second step, and so do the player's
     * seekBack and seekForward increments.
     */
    private val skipIntervalMs = 30 * 500

    /**
     * These prefixes form the media ids. Ids are "PREFIX|titleId", and onGetChildren matches
     * parents by prefix, so the strings must stay distinct at their start.
     */
    private val rootId = "ROOT"
    private val shelfId = "SHELF"
    private val titleParentId = "TITLE"
    private val resumeParentId = "RESUME"
    private val chaptersParentId = "CHAPTERS"
    private val marksParentId = "MARKS"

    /**
     * Registered with observeForever in connectToNautilusApp and removed in onDestroy; each new
     * title list makes connected browsers refetch the shelf.
     */
    private val titlesObserver = Observer<List<TitleMetadata>> { list -> onPlayableTitlesUpdated(list) }

    /**
     * On a playback error the wrapper handles the error first, then prepareIfNeeded brings the
     * player back to a prepared state.
     */
    private var playerListener: Player.Listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            DiagnosticLog.logMessage(0, "MediaService onPlayerError: " + error.message)
            error.printStackTrace()
            audioPlayer.handlePlaybackError()
            audioPlayer.prepareIfNeeded()
        }
    }

    private var sessionCallback: MediaLibrarySession.Callback = object : MediaLibrarySession.Callback {

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // Unknown actions fall through the when and still return RESULT_SUCCESS.
            DiagnosticLog.logMessage(0, "MediaService onCustomCommand " + customCommand.customAction)
            when (customCommand.customAction) {
                ACTION_SPEED_DOWN -> {
                    // Speed steps down by 0.05, not below 0.6
                    val requested = audioPlayer.requestedSpeed - 0.05f
                    // For example, a requested speed of 0.63 gives 0.58, which is below 0.6, so
                    // 0.6 is used. The speed is then applied, saved as the rate, shown in the
                    // notification through updateNotificationMetadata(true) and sent to the web
                    // layer.
                    val speed = DateFormatter.roundToHundredths(if (requested < 0.6f) 0.6f else requested)
                    audioPlayer.changeSpeed(speed)
                    PlayerPrefs.setRate(NautilusApp.getInstance(), speed)
                    updateNotificationMetadata(true)
                    nautilusApp.bridge.sendAudioConfig()
                }
                ACTION_SPEED_UP -> {
                    // Speed steps up by 0.05, not above 3.0
                    val requested = audioPlayer.requestedSpeed + 0.05f
                    // For example, a requested speed of 2.98 gives 3.03, which is capped to 3.0
                    // before being applied, saved and announced, in the same way as the speed-down
                    // branch.
                    val speed = DateFormatter.roundToHundredths(if (requested > 3.0f) 3.0f else requested)
                    audioPlayer.changeSpeed(speed)
                    PlayerPrefs.setRate(NautilusApp.getInstance(), speed)
                    updateNotificationMetadata(true)
                    nautilusApp.bridge.sendAudioConfig()
                }
                ACTION_SKIP_FWD -> {
                    // The position is relative to the current part, and the result is not capped
                    // at the part's length before the seek.
                    val position = audioPlayer.getCurrentComponentPosition()
                    audioPlayer.seekTo(position + skipIntervalMs)
                }
                ACTION_SKIP_BACK -> {
                    val position = audioPlayer.getCurrentComponentPosition()
                    // Clamped at the start of the part: from 9000 ms the seek goes to 0, and from
                    // 20000 ms it goes to 5000.
                    audioPlayer.seekTo(if (position > skipIntervalMs) position - skipIntervalMs else 0L)
                }
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            DiagnosticLog.logMessage(0, "MediaService onAddMediaItems count: " + mediaItems.size)
            // Items are accepted unchanged; title lookup and part URLs are resolved in
            // onSetMediaItems instead.
            return Futures.immediateFuture(mediaItems)
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            // Only the match count is announced here. The browser fetches the items through
            // onGetSearchResult, which runs the same search again.
            val matches = searchTitles(query, params)
            DiagnosticLog.logMessage(0, "MediaService onSearch query: " + query + " matches: " + matches.size)
            session.notifySearchResultChanged(browser, query, matches.size, params)
            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            DiagnosticLog.logMessage(0, "MediaService onGetItem $mediaId")
            return super.onGetItem(session, browser, mediaId)
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            DiagnosticLog.logMessage(0, "MediaService onGetLibraryRoot " + browser.packageName)
            // Only callers that PackageValidator recognises get the root; every other caller
            // receives ERROR_PERMISSION_DENIED. Outside debuggable builds an authorised browse
            // also reloads the client.
            if (packageValidator.isKnownCaller(nautilusApp, browser.packageName, browser.uid)) {
                DiagnosticLog.logMessage(0, "MediaService onGetLibraryRoot authorized " + browser.packageName)
                if (!NautilusApp.isDebuggable()) {
                    nautilusApp.reloadClient()
                }
                return Futures.immediateFuture(buildRootItem())
            }
            return Futures.immediateFuture(LibraryResult.ofError<MediaItem>(SessionError.ERROR_PERMISSION_DENIED))
        }

        override fun onMediaButtonEvent(
            session: MediaSession,
            controllerInfo: MediaSession.ControllerInfo,
            intent: Intent
        ): Boolean {
            // The key is the standard Intent.EXTRA_KEY_EVENT. True is returned even when the
            // intent has no key event, so the session's default button handling never runs.
            val keyEvent = intent.getParcelableExtra<KeyEvent>("android.intent.extra.KEY_EVENT")
            if (keyEvent != null) {
                DiagnosticLog.logMessage(0, "MediaService onMediaButtonEvent " + keyEvent.keyCode)
                handleMediaButton(keyEvent)
            }
            return true
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The ROOT id is matched exactly and the others by prefix. page and pageSize are not
            // applied, and each branch returns its whole list.
            DiagnosticLog.logMessage(0, "MediaService onGetChildren: $parentId")
            if (parentId == rootId) {
                return Futures.immediateFuture(buildShelfItems())
            }
            if (parentId.startsWith(shelfId)) {
                return loadChildrenAsync()
            }
            if (parentId.startsWith(titleParentId)) {
                return buildTitleChildren(parentId)
            }
            if (parentId.startsWith(chaptersParentId)) {
                return buildNavigationChildren(parentId, MediaType.CHAPTER)
            }
            if (parentId.startsWith(marksParentId)) {
                return buildNavigationChildren(parentId, MediaType.BOOKMARK)
            }
            return Futures.immediateFuture(LibraryResult.ofError<ImmutableList<MediaItem>>(SessionError.ERROR_UNKNOWN))
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // The current playback is stopped before the new items replace it.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop()
            }
            // The first item must exist. A voice or search play request carries its text in
            // requestMetadata.searchQuery instead of a media id.
            val query = mediaItems[0].requestMetadata.searchQuery
            if (!query.isNullOrEmpty()) {
                DiagnosticLog.logMessage(0, "MediaService query: $query")
                val title = NautilusApp.getInstance().findTitleByQuery("", query)
                if (title != null) {
                    val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
                    // The future is completed later by the resolveStartPosition callback. Until
                    // then the session waits, and the resolved title is returned as a single item
                    // for the resolved part, from the resolved position.
                    backgroundExecutor.execute {
                        // openTitle may build the OpenBook on this worker thread.
                        // resolveStartPosition queues another task on the same single-thread
                        // executor, so that task runs after this one returns.
                        resolveStartPosition(openTitle(title), MediaType.RESUME) { position ->
                            future.set(buildResumeItems(title, position))
                        }
                    }
                    return future
                }
                DiagnosticLog.logMessage(0, "MediaService query not found: $query")
                // No match: the error goes to the session's controllers, and an empty list is
                // returned with the caller's start index and position.
                this@NautilusMediaLibraryService.mediaSession?.sendError(
                    SessionError(SessionError.ERROR_UNKNOWN, getString(2131886126), Bundle.EMPTY)
                )
                return Futures.immediateFuture(
                    MediaSession.MediaItemsWithStartPosition(emptyList(), startIndex, startPositionMs)
                )
            }
            // The type comes from the id, not from the extras. For example, "RESUME|42" yields
            // type RESUME, title id 42 and index 0.
            val bundle = buildBundleFromId(mediaItems[0].mediaId)
            if (bundle.getString(ITEM_TYPE_KEY) == "RESUME") {
                val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
                backgroundExecutor.execute {
                    val title = NautilusApp.getInstance().findTitleById(bundle.getString(TITLE_ID_KEY))
                    resolveStartPosition(openTitle(title), MediaType.RESUME) { position ->
                        future.set(buildResumeItems(title, position))
                    }
                }
                return future
            }
            // Chapter and bookmark items play their entry's part from the entry's offset.
            val type = bundle.getString(ITEM_TYPE_KEY)
            if (type == "CHAPTER" || type == "BOOKMARK") {
                val title = NautilusApp.getInstance().findTitleById(bundle.getString(TITLE_ID_KEY))
                // The index is the id's third segment, and it selects from toc for CHAPTER or
                // getBookmarks for BOOKMARK, in the same order that buildNavigationChildren
                // numbered them. MediaType.valueOf turns the string back into the enum.
                val entry = (if (type == "CHAPTER") title.openBook.toc else title.openBook.getBookmarks())[bundle.getInt(NAV_INDEX_KEY)]
                val item = buildPartItem(title, title.openBook, entry.path, entry.offsetMillis, MediaType.valueOf(type))
                return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(listOf(item), 0, entry.offsetMillis))
            }
            // Any other item goes back unchanged with the caller's start index and position; its
            // extras are only logged.
            val extras = mediaItems[0].requestMetadata.extras
            DiagnosticLog.logMessage(
                0,
                "MediaService onSetMediaItems " + mediaItems[0].mediaId + " " + startIndex + " " + startPositionMs + " " +
                    extras?.getString(ITEM_TYPE_KEY)
            )
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs)
            )
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The same matching as onSearch. Each match becomes a browsable title item, and the
            // paging arguments are not applied.
            val matches = searchTitles(query, params)
            val mediaItems: MutableList<MediaItem> = ArrayList()
            for (title in matches) {
                mediaItems.add(buildTitleItem(title))
            }
            return Futures.immediateFuture(LibraryResult.ofItemList(mediaItems, params))
        }

        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            try {
                // The future is completed from a main-thread coroutine after up to 3000 ms of
                // waiting for titles.
                val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
                serviceScope.launch {
                    waitForPlayableTitles(3000L)
                    // The first title in the list's stored order is taken, not in the expiry-date
                    // order that the shelf listing uses. With no title, the result is an empty
                    // list with unset index and time.
                    val title = nautilusApp.titleList.value?.firstOrNull()
                    if (title == null) {
                        future.set(MediaSession.MediaItemsWithStartPosition(emptyList(), C.INDEX_UNSET, C.TIME_UNSET))
                    } else {
                        resolveStartPosition(openTitle(title), MediaType.RESUME) { position ->
                            future.set(buildResumeItems(title, position))
                        }
                    }
                }
                return future
            } catch (ex: Throwable) {
                DiagnosticLog.logMessage(0, "MediaService onPlaybackResumption error")
                DiagnosticLog.logException(0, ex)
                return Futures.immediateFuture(
                    MediaSession.MediaItemsWithStartPosition(emptyList(), C.INDEX_UNSET, C.TIME_UNSET)
                )
            }
        }

        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            DiagnosticLog.logMessage(
                0,
                "MediaService onConnect package: " + controller.packageName + " isMediaNotificationController: " +
                    session.isMediaNotificationController(controller)
            )
            // The allowed commands are the defaults plus the custom skip and speed commands. The
            // notification controller also gets the button layout; an Auto companion controller
            // gets the commands without the layout; any other controller gets only the player
            // commands, without the custom actions.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            for (button in customLayout) {
                val command = button.sessionCommand
                if (command != null) {
                    sessionCommands.add(command)
                }
            }
            val playerCommands = buildAvailableCommands()
            if (session.isMediaNotificationController(controller)) {
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(sessionCommands.build())
                    .setAvailablePlayerCommands(playerCommands)
                    .setCustomLayout(customLayout)
                    .build()
            }
            if (session.isAutoCompanionController(controller)) {
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(sessionCommands.build())
                    .setAvailablePlayerCommands(playerCommands)
                    .build()
            }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailablePlayerCommands(playerCommands)
                .build()
        }
    }

    /**
     * Returned by onBind for intents that do not use the browser action.
     */
    private val binder: IBinder = LocalBinder()

    val isPlaying: Boolean
        get() = audioPlayer.isPlaying()

    inner class LocalBinder : Binder() {
        fun getService(): NautilusMediaLibraryService {
            return this@NautilusMediaLibraryService
        }
    }

    /**
     * A part index into the book's spine plus an offset in milliseconds inside that part, as
     * produced by resolveStartPosition.
     */
    class PlaybackPosition(private val spineIndex: Int, private val positionMs: Long) {

        fun getPositionMs(): Long {
            return positionMs
        }

        fun getSpineIndex(): Int {
            return spineIndex
        }
    }

    /**
     * The names are written into bundles and media ids. onSetMediaItems compares them with literal
     * strings ("RESUME", "CHAPTER", "BOOKMARK"), so renaming a constant changes that routing.
     * SHELL and RESUME also enable the synced-position lookup.
     */
    enum class MediaType {
        PREPARE,
        RESUME,
        CHAPTER,
        BOOKMARK,
        BIFOCAL,
        SHELL
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Only a bind with the legacy browser action reaches the library service implementation.
        // Any other intent, including one with a null action, gets the LocalBinder.
        if ("android.media.browse.MediaBrowserService" == intent?.action) {
            DiagnosticLog.logMessage(0, "MediaService onBind")
            return super.onBind(intent)
        }

        // Otherwise return the local binder.
        return binder
    }

    override fun onCreate() {
        DiagnosticLog.logMessage(0, "MediaService onCreate")
        // super.onCreate comes first. Connecting may be deferred by retries, while the EventBus
        // registration takes effect at once.
        super.onCreate()
        // Connect. This will succeed once the Application object is available
        connectToNautilusApp()
        // The EventBus subscription is what routes AudioProxyEvent messages to onEvent.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unsubscribing and removing the observer come first, so that no new events or title lists
        // arrive while the player and then the session are released and the executor stops.
        DiagnosticLog.logMessage(0, "MediaService onDestroy")
        EventBus.getDefault().unregister(this)
        nautilusApp.titleList.removeObserver(titlesObserver)
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        backgroundExecutor.shutdown()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the task away stops the service only when the player is not set to play, so
        // audio that is playing continues.
        if (!audioPlayer.playWhenReady) stopSelf()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        DiagnosticLog.logMessage(0, "MediaService onUnbind")
        return super.onUnbind(intent)
    }

    override fun startForegroundService(service: Intent?): ComponentName? {
        // Logs the action, or "null" when there is no intent or action, then delegates.
        val action = service?.action ?: "null"
        DiagnosticLog.logMessage(0, "MediaService startForeground $action")
        return super.startForegroundService(service)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        DiagnosticLog.logMessage(0, "MediaService getSession")
        // The same session is returned for every controller. Before the session exists this
        // returns null, and Media3 then refuses the connection.
        return mediaSession
    }

    // Retries every 100 ms until the NautilusApp instance is available.
    private fun connectToNautilusApp() {
        // The order matters: nautilusApp must be set before the layout and the player are built,
        // and the player must exist before the session is built around it.
        if (NautilusApp.getInstance() != null) {
            val logMsg = String.format(
                "MediaLibraryService created. Retries: %s. %s",
                retryCount,
                Thread.currentThread().name
            )
            DiagnosticLog.logMessage(0, logMsg)

            nautilusApp = NautilusApp.getInstance()!!
            val openBook = nautilusApp.currentRequest
            // Titles are requested unless a usable audiobook is already open.
            if (openBook == null || !(openBook.isAudiobook() && openBook.isUsable())) {
                nautilusApp.requestPlayableTitles()
            }
            // observeForever needs no lifecycle owner, and this code runs on the main thread,
            // either from onCreate or from a main-looper retry.
            nautilusApp.titleList.observeForever(titlesObserver)
            packageValidator = PackageValidator(this)
            buildCustomLayout()
            createPlayer(true)
            buildSessionNotification()

        } else {
            // Not ready yet: the call is posted again to the main looper after 100 ms.
            retryCount++
            Handler(Looper.getMainLooper()).postDelayed({ this.retryInit() }, 100)
        }
    }

    private fun retryInit() {
        connectToNautilusApp()
    }

    private fun createPlayer(enableOffload: Boolean) {
        // The capture policy also records the mode: offload gives ALLOW_CAPTURE_BY_SYSTEM, and
        // isOffloadEnabled later reads that policy back.
        val capturePolicy: Int = if (enableOffload) C.ALLOW_CAPTURE_BY_SYSTEM else C.ALLOW_CAPTURE_BY_ALL
        val attributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .setUsage(C.USAGE_MEDIA)
            .setAllowedCapturePolicy(capturePolicy)
            .build()

        // The true flag lets ExoPlayer manage audio focus, and the noisy flag makes it pause when
        // audio output becomes noisy, such as when headphones are unplugged.
        val player = ExoPlayer.Builder(nautilusApp)
            .setRenderersFactory(AudioRenderersFactory())
            .setAudioAttributes(attributes, true)
            .setSeekBackIncrementMs(skipIntervalMs.toLong())
            .setSeekForwardIncrementMs(skipIntervalMs.toLong())
            .setHandleAudioBecomingNoisy(true)
            .build()

        // The listener is attached to each new wrapper, so a player created by restartPlayer
        // reports errors too.
        audioPlayer = NautilusPlayer(player, this)
        audioPlayer.repeatMode = Player.REPEAT_MODE_OFF
        audioPlayer.addListener(playerListener)
        if (enableOffload) audioPlayer.enableAudioOffload()
    }

    private fun buildSessionNotification() {
        // These session extras ask media UIs to keep the previous and next slots reserved, even
        // though buildAvailableCommands removes those player commands.
        val extras = Bundle()
        extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true)
        extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true)
        val activityIntent = Intent(nautilusApp, Activity_Main::class.java)
        activityIntent.setAction(Intent.ACTION_VIEW)
        activityIntent.putExtra("notification", true)
        // Tapping the session opens Activity_Main with ACTION_VIEW and a "notification" flag
        // extra; the request code is a fixed constant.
        val pendingIntent = PendingIntent.getActivity(nautilusApp, 9645640, activityIntent, IntentFlags.cancelCurrentFlags())
        // addSession registers the session with the service, which then manages its notification.
        mediaSession = MediaLibrarySession.Builder(this, audioPlayer, sessionCallback)
            .setId(nautilusApp.getString(2131886111))
            .setShowPlayButtonIfPlaybackIsSuppressed(false)
            .setSessionActivity(pendingIntent)
            .setExtras(extras)
            .build()
        addSession(mediaSession!!)
    }

    // Skip back, skip forward, speed down and speed up buttons; enabled only while a usable book is open.
    private fun buildCustomLayout() {
        // The list is cleared before rebuilding, so repeated calls from publishLayout do not pile
        // up buttons. The enabled state is read once here, so a change in the book's usability
        // shows only after another publishLayout.
        customLayout.clear()
        val enabled = nautilusApp.currentRequest?.isUsable == true
        customLayout.add(
            CommandButton.Builder()
                .setDisplayName(NautilusApp.getInstance().getString(2131886117))
                .setEnabled(enabled)
                .setSessionCommand(SessionCommand(ACTION_SKIP_BACK, Bundle.EMPTY))
                .setIconResId(2131230883)
                .build()
        )
        customLayout.add(
            CommandButton.Builder()
                .setDisplayName(NautilusApp.getInstance().getString(2131886118))
                .setEnabled(enabled)
                .setSessionCommand(SessionCommand(ACTION_SKIP_FWD, Bundle.EMPTY))
                .setIconResId(2131230884)
                .build()
        )
        customLayout.add(
            CommandButton.Builder()
                .setEnabled(enabled)
                .setDisplayName(NautilusApp.getInstance().getString(2131886119))
                .setSessionCommand(SessionCommand(ACTION_SPEED_DOWN, Bundle.EMPTY))
                .setIconResId(2131230885)
                .build()
        )
        customLayout.add(
            CommandButton.Builder()
                .setEnabled(enabled)
                .setDisplayName(NautilusApp.getInstance().getString(2131886121))
                .setSessionCommand(SessionCommand(ACTION_SPEED_UP, Bundle.EMPTY))
                .setIconResId(2131230886)
                .build()
        )
    }

    private fun buildAvailableCommands(): Player.Commands {
        val builder = Player.Commands.Builder()
        // All commands start allowed, then timeline access, seeking, next/previous, repeat and
        // shuffle are removed. Controllers therefore cannot scrub or skip items directly and use
        // the custom 15-second commands instead.
        builder.addAllCommands()
            .remove(Player.COMMAND_GET_TIMELINE)
            .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
            .remove(Player.COMMAND_SEEK_TO_NEXT)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_BACK)
            .remove(Player.COMMAND_SEEK_FORWARD)
            .remove(Player.COMMAND_SET_REPEAT_MODE)
            .remove(Player.COMMAND_SET_SHUFFLE_MODE)
            .add(Player.COMMAND_PLAY_PAUSE)
            .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
            .add(Player.COMMAND_CHANGE_MEDIA_ITEMS)
            .add(Player.COMMAND_SET_MEDIA_ITEM)
        return builder.build()
    }

    private fun getChapterTitle(): String? {
        // The author is the starting value, which is kept when no book is usable or no entry
        // matches. Otherwise findBookmark's title for the current part and position replaces it,
        // and after an exception the last value set is returned.
        var chapter: String? = ""
        try {
            chapter = nautilusApp.currentTitle.author
            val book = nautilusApp.currentRequest
            if (book != null && book.isUsable) {
                val navItem = book.findBookmark(book.currentSpine, audioPlayer.getCurrentComponentPosition())
                DiagnosticLog.logMessage(
                    0,
                    "MediaService getChapter spineIndex:" + book.currentSpine + " position: " + audioPlayer.getCurrentComponentPosition() + " chapter: " + navItem?.title
                )
                if (navItem != null) {
                    chapter = navItem.title
                }
            }
            return chapter
        } catch (ex: Throwable) {
            DiagnosticLog.logException(9017, ex)
            return chapter
        }
    }

    /**
     * A null position is ignored. The JSON is saved under "possession:position" in the position's
     * scope, and lastPositionSentAt changes only when the save does not throw.
     */
    private fun persistPosition(readingPosition: ReadingPosition?) {
        if (readingPosition != null) {
            try {
                val values: MutableMap<String, Any> = HashMap()
                values["possession:position"] = readingPosition.toJson(true).toString()
                val entry = ConfigEntry()
                entry.scope = readingPosition.scope
                entry.values = values
                nautilusApp.store.save(entry)
                lastPositionSentAt = System.currentTimeMillis()
            } catch (ex: Throwable) {
                DiagnosticLog.logException(2016, ex)
            }
        }
    }

    /**
     * Used for log text only. ".../Audio/Part07.mp3" gives "part07". When "part" or ".mp3" is
     * missing, or comes in the wrong order, the substring call throws, and the whole lowercased
     * path is returned.
     */
    private fun parseFileName(path: String): String {
        val pathLower: String
        try {
            pathLower = path.lowercase(Locale.ROOT)
        } catch (ex: Throwable) {
            return ""
        }
        return try {
            val index = pathLower.indexOf("part")
            val toIndex = pathLower.indexOf(".mp3")
            pathLower.substring(index, toIndex)
        } catch (ex: Throwable) {
            pathLower
        }
    }

    // Builds android.resource://{package_name}/{type}/{resource_name}
    private fun getResourceUri(ix: Int): Uri {
        // An id that does not exist makes the Resources lookups throw Resources.NotFoundException.
        val resources = nautilusApp.resources
        return Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(ix))
            .appendPath(resources.getResourceTypeName(ix))
            .appendPath(resources.getResourceEntryName(ix))
            .build()
    }

    /**
     * The root's title is the literal id "ROOT". The root is browsable only, and its params carry
     * the browsable hint value 2, like the shelf.
     */
    private fun buildRootItem(): LibraryResult<MediaItem> {
        val extras = Bundle()
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
        val metadata = MediaMetadata.Builder()
            .setTitle(rootId)
            .setIsBrowsable(true)
            .setIsPlayable(false)
            .build()
        val rootItem = MediaItem.Builder().setMediaId(rootId).setMediaMetadata(metadata).build()
        return LibraryResult.ofItem(rootItem, LibraryParams.Builder().setExtras(extras).build())
    }

    /**
     * A single browsable folder. Its children are loaded through loadChildrenAsync when a browser
     * opens the SHELF id.
     */
    private fun buildShelfItems(): LibraryResult<ImmutableList<MediaItem>> {
        val extras = Bundle()
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
        val metadata = MediaMetadata.Builder()
            .setTitle(nautilusApp.getString(2131886122))
            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_AUDIO_BOOKS)
            .setArtworkUri(getResourceUri(2131231076))
            .setIsBrowsable(true)
            .setIsPlayable(false)
            .build()
        val shelfItem = MediaItem.Builder().setMediaId(shelfId).setMediaMetadata(metadata).build()
        return LibraryResult.ofItemList(listOf(shelfItem), LibraryParams.Builder().setExtras(extras).build())
    }

    /**
     * The catch only covers creating and launching the coroutine. In that case the list is built
     * at once from whatever titles are present.
     */
    private fun loadChildrenAsync(): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        try {
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            serviceScope.launch {
                future.set(waitForPlayableTitles(3000L))
            }
            return future
        } catch (ex: Throwable) {
            DiagnosticLog.logException(9020, ex)
            return Futures.immediateFuture(processPlayableTitles(nautilusApp.titleList.value))
        }
    }

    // Polls every 100 ms until the playable titles are loaded or the timeout passes.
    private suspend fun waitForPlayableTitles(timeoutMs: Long): LibraryResult<ImmutableList<MediaItem>> {
        // The loop ends as soon as a list exists, even an empty one, or the deadline passes. For
        // example, titles that arrive after 250 ms are seen on the third poll. A null list at the
        // deadline becomes an empty result with no error shown.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (nautilusApp.titleList.value == null && System.currentTimeMillis() < deadline) {
            delay(100L)
        }
        return processPlayableTitles(nautilusApp.titleList.value)
    }

    /**
     * The author is shown unless the title has an expireDate, in which case the relative-days text
     * replaces it.
     */
    private fun getTitleSubtitle(title: TitleMetadata): String? {
        var subtitle: String? = title.author
        val date = title.expireDate
        if (date != null) subtitle = DateFormatter.formatRelativeDays(date)
        return subtitle
    }

    /**
     * Takes a media id, not a raw title id: "TITLE|42" looks up "42". An id without "|" throws on
     * index 1 and yields null.
     */
    private fun findTitleById(mediaId: String): TitleMetadata? {
        return try {
            val identifier = mediaId.split("|")[1]
            nautilusApp.findTitleById(identifier)
        } catch (ex: Throwable) {
            null
        }
    }

    private fun buildResumeMediaId(titleId: String): String {
        return "$resumeParentId|$titleId"
    }

    /**
     * The item's URI is the cover image, not audio. onSetMediaItems recognises the RESUME type and
     * swaps in a part item with the real URL.
     */
    fun buildResumeItem(titleMetadata: TitleMetadata): MediaItem {
        val downloaded = titleMetadata.openBook?.isFromCache == true
        val displayTitle = getString(R.string.action_resume) + " " + titleMetadata.title
        val mb = buildMediaBundle(MediaType.RESUME, titleMetadata.id, downloaded)
        return buildPlayableItem(
            buildResumeMediaId(titleMetadata.id),
            displayTitle,
            titleMetadata.author,
            titleMetadata.coverUri,
            true,
            mb
        )
    }

    fun buildTitleItem(titleMetadata: TitleMetadata): MediaItem {
        // For example "TITLE|42". The download-status extra is set only when the title's open book
        // came from the cache, and the subtitle also fills the album title.
        val mediaId = String.format("%s|%s", titleParentId, titleMetadata.id)
        val extras = Bundle()
        if (titleMetadata.openBook?.isFromCache == true) {
            extras.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
        }
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
        val subtitle = getTitleSubtitle(titleMetadata)
        val metadata = MediaMetadata.Builder()
            .setTitle(titleMetadata.title)
            .setSubtitle(subtitle)
            .setAlbumTitle(subtitle)
            .setExtras(extras)
            .setIsBrowsable(true)
            .setIsPlayable(false)
            .setArtworkUri(titleMetadata.coverUri)
            .build()
        return MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(metadata).build()
    }

    /**
     * The resume item always comes first, then a Contents folder when the table of contents is not
     * empty, then a Marks folder when bookmarks exist. Both folders are browsable because they are
     * built with isPlayable false.
     */
    fun buildTitleChildren(parentId: String): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        val title = findTitleById(parentId)
        val mediaItems: MutableList<MediaItem> = ArrayList()
        if (title != null) {
            mediaItems.add(buildResumeItem(title))
            // Only the current title's book is open; the others list the resume item alone.
            val contents = title.openBook?.toc ?: emptyList()
            if (!contents.isEmpty()) {
                val mediaId = "$chaptersParentId|${title.id}"
                val mb = buildMediaBundle(
                    MediaType.CHAPTER,
                    title.id,
                    false
                )
                val menuItem: MediaItem = buildPlayableItem(
                    mediaId,
                    nautilusApp.getString(R.string.label_nav_contents),
                    null,
                    getResourceUri(R.drawable.ic_format_list_bulleted_white_24dp),
                    false,
                    mb
                )
                mediaItems.add(menuItem)
            }
            val marks = title.openBook?.getBookmarks() ?: emptyList()
            if (!marks.isEmpty()) {
                val mediaId = "$marksParentId|${title.id}"
                val mb = buildMediaBundle(
                    MediaType.BOOKMARK,
                    title.id,
                    false
                )
                val menuItem: MediaItem = buildPlayableItem(
                    mediaId,
                    nautilusApp.getString(R.string.label_marks),
                    null,
                    getResourceUri(R.drawable.ic_library_books_white_24dp),
                    false,
                    mb
                )
                mediaItems.add(menuItem)
            }
        }
        return Futures.immediateFuture(LibraryResult.ofItemList(mediaItems, /* params= */null))
    }

    fun buildNavigationChildren(
        parentId: String,
        itemType: MediaType
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        val title = findTitleById(parentId)
        val mediaItems: MutableList<MediaItem> = ArrayList()
        if (title != null) {
            val marks: List<TocEntry> =
                if (itemType == MediaType.BOOKMARK) title.openBook?.getBookmarks() ?: emptyList() else title.openBook?.toc ?: emptyList()
            val count: Int = marks.size
            for (ix in 0 until count) {
                val navItem = marks[ix]

                // For example "CHAPTER|42|3". The enum's name is the first segment, and ix is the
                // index that onSetMediaItems uses to pick the entry again.
                val mediaId = "$itemType|${title.id}|$ix"
                var display = navItem.title

                // Add time to description
                if (navItem.percent > 0.0) {
                    // The product is divided by 1000 and passed to formatElapsedTime, which takes
                    // seconds: a product of 900,000 becomes 900 and shows "15:00". Entries with a
                    // percent of 0 or less get no time.
                    val posMs: Long = (title.openBook.getAccumulatedTime() * navItem.percent).toLong() / 1000
                    display += " (${DateUtils.formatElapsedTime(posMs)})"
                }
                val mb = buildMediaBundle(
                    itemType,
                    title.id,
                    true
                )
                // The index is also stored in the extras, but onSetMediaItems reads it from the
                // media id.
                mb.putInt(NAV_INDEX_KEY, ix)
                val menuItem: MediaItem = buildPlayableItem(
                    mediaId,
                    display!!,
                    navItem.note,
                    title.coverUri,
                    true,
                    mb
                )
                mediaItems.add(menuItem)
            }
        }
        return Futures.immediateFuture(LibraryResult.ofItemList(mediaItems, /* params= */null))
    }

    // Playable items are leaves; the others are browsable folders. The bundle carries the data needed for playback.
    fun buildPlayableItem(
        mediaId: String,
        title: String,
        description: String?,
        coverUri: Uri,
        isPlayable: Boolean,
        bundle: Bundle
    ): MediaItem {
        // The title also fills the description, and the description argument becomes the subtitle.
        // Playable items are typed as audiobook chapters and the others as audiobook folders. The
        // cover URI serves as artwork, item URI and request URI alike.
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setSubtitle(description)
            .setDescription(title)
            .setExtras(bundle)
            .setIsBrowsable(!isPlayable)
            .setIsPlayable(isPlayable)
            .setArtworkUri(coverUri)
            .setMediaType(if (isPlayable) MediaMetadata.MEDIA_TYPE_AUDIO_BOOK_CHAPTER else MediaMetadata.MEDIA_TYPE_FOLDER_AUDIO_BOOKS)
            .build()
        val requestMetadata = MediaItem.RequestMetadata.Builder()
            .setExtras(bundle)
            .setMediaUri(coverUri)
            .build()
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setUri(coverUri)
            .setRequestMetadata(requestMetadata)
            .setMediaMetadata(metadata)
            .build()
    }

    fun buildMediaBundle(itemType: MediaType, titleId: String, downloaded: Boolean): Bundle {
        val extras = Bundle()
        // The extras hold the type name, the title id and browsable hint 1. onSetMediaItems does
        // not read them; it rebuilds the same keys from the media id.
        extras.putString(ITEM_TYPE_KEY, itemType.name)
        extras.putString(TITLE_ID_KEY, titleId)
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
        return extras
    }

    // The item for one part of a title's book: it plays the part at the book's base URL.
    private fun buildPartItem(title: TitleMetadata, openBook: OpenBook, path: String, seekMs: Long, mediaType: MediaType): MediaItem {
        val bundle = buildMediaBundle(mediaType, title.id, false)
        // The seek offset and part path travel in the extras, the id takes the "TYPE|titleId"
        // form, and the title's name must be non-null because of !!.
        bundle.putLong(POSITION_KEY, seekMs)
        bundle.putString(PATH_KEY, path)
        return buildPlayableItem(String.format("%s|%s", mediaType, title.id), title.title!!, null, title.coverUri, true, bundle)
            .buildUpon().setUri(openBook.getBaseUrl() + path).build()
    }

    // A title that is not the current one has no open book yet; it is opened here, on the
    // background executor.
    private fun openTitle(title: TitleMetadata): OpenBook {
        // The new OpenBook is kept on the title, so later calls reuse it instead of opening the
        // book again.
        if (title.openBook == null) title.openBook = OpenBook(title.openbookUrl)
        return title.openBook
    }

    private fun buildResumeItems(title: TitleMetadata, position: PlaybackPosition): MediaSession.MediaItemsWithStartPosition {
        // A single item, so the start index is 0. The offset is given both in the item's extras
        // and as the session start position.
        val item = buildPartItem(title, title.openBook, title.openBook.spine[position.getSpineIndex()].href, position.getPositionMs(), MediaType.RESUME)
        return MediaSession.MediaItemsWithStartPosition(listOf(item), 0, position.getPositionMs())
    }

    private fun performSeek(path: String?, app: NautilusApp, seekMs: Long, mediaType: MediaType) {
        try {
            // Runs on the main thread. With no path, open book or current title, it logs which of
            // them was missing and returns.
            if (path == null || app.currentRequest == null || app.currentTitle == null) {
                DiagnosticLog.logMessage(
                    1239,
                    "MediaService seek failed; path null: " + (path == null) + ", openbook null: " + (app.currentRequest == null) +
                        ", titlemetadata null: {" + (app.currentTitle == null)
                )
                return
            }
            try {
                DiagnosticLog.logMessage(0, "MediaService handleSeek seek " + parseFileName(path) + " " + seekMs)
            } catch (ignored: Throwable) {
            }
            // Same part already loaded: seek within it.
            if (path == audioPlayer.partName && audioPlayer.isPrepared()) {
                audioPlayer.seekTo(seekMs)
                return
            }
            // Marking the app initialized while audio plays lets reportPlaybackState keep
            // reporting playing while the new part prepares.
            if (isPlaying) {
                app.initialized = true
            }
            // The pending seek is recorded before the new item is set and prepared. Any failure
            // stops the player and is logged.
            val item = buildPartItem(app.currentTitle, app.currentRequest, path, seekMs, mediaType)
            audioPlayer.setPendingSeekPosition(seekMs)
            audioPlayer.setMediaItem(item, seekMs)
            audioPlayer.logQueueState("handleSeekRequest", null)
            audioPlayer.prepare()
        } catch (ex: Throwable) {
            audioPlayer.stop()
            DiagnosticLog.logException(1232, ex)
        }
    }

    private fun processPlayableTitles(titles: List<TitleMetadata>?): LibraryResult<ImmutableList<MediaItem>> {

        val mediaItems = mutableListOf<MediaItem>()
        try {
            DiagnosticLog.logMessage(
                0,
                "MediaService processPlayableTitles: ${titles?.size ?: 0}"
            )

            if (titles != null) {
                // Newest expiry date first. Kotlin's compareValues ranks null below any date, so
                // titles without an expiry date go last.
                titles.sortedWith(compareByDescending { it.expireDate }).forEach { title ->
                    mediaItems.add(buildTitleItem(title))
                }

                // An existing but empty list shows an error through the app handler; a null list
                // yields an empty result silently.
                if (mediaItems.size == 0) {
                    val message = String.format("%s %s", getString(2131886126), getString(R.string.error_testing))
                    nautilusApp.handler.post { showError(message) }
                }
            }
        } catch (ex: Throwable) {
            DiagnosticLog.logException(7007, ex)
        }

        return LibraryResult.ofItemList(mediaItems, null)
    }

    private fun onPlayableTitlesUpdated(titles: List<TitleMetadata>) {
        DiagnosticLog.logMessage(
            0,
            "MediaService PlayableTitles updated. Count: ${titles.size}"
        )
        // Browsers are told that the shelf changed and refetch it.
        notifyControllersChanged()
    }

    fun showError(message: String?) {
        // handleStop only posts its work, so the player stops after the error has been sent and
        // the toast shown.
        handleStop(null)
        mediaSession?.sendError(SessionError(SessionError.ERROR_IO, message ?: getString(R.string.app_error), Bundle.EMPTY))
        Toast.makeText(nautilusApp, R.string.app_error, Toast.LENGTH_LONG).show()
    }

    /**
     * Artist focus searches the artist extra against authors. Album focus takes the album extra
     * but still matches titles. Matching is a case-insensitive substring test, such as "sea"
     * matching "The Sea Wolf". Any exception, such as a missing list or extra, returns the matches
     * gathered so far.
     */
    private fun searchTitles(query: String, params: LibraryParams?): MutableList<TitleMetadata> {
        val matches: MutableList<TitleMetadata> = ArrayList()
        var searchText: String? = query
        try {
            val focus = params?.extras?.getString("android.intent.extra.focus")
            if (TextUtils.equals(focus, "vnd.android.cursor.item/artist")) {
                searchText = params?.extras?.getString("android.intent.extra.artist")
            } else if (TextUtils.equals(focus, "vnd.android.cursor.item/album")) {
                searchText = params?.extras?.getString("android.intent.extra.album")
            }
            for (title in nautilusApp.titleList.value!!) {
                // Artist searches match on the creator, all others on the title.
                if (TextUtils.equals(focus, "vnd.android.cursor.item/artist")) {
                    val creator = title.author
                    if (creator != null) {
                        if (creator.lowercase(Locale.ROOT).contains(searchText!!.lowercase(Locale.ROOT))) {
                            matches.add(title)
                        }
                    }
                    continue
                }
                val name = title.title
                if (name != null) {
                    if (name.lowercase(Locale.ROOT).contains(searchText!!.lowercase(Locale.ROOT))) {
                        matches.add(title)
                    }
                }
            }
        } catch (ignored: Throwable) {
        }
        return matches
    }

    fun handleStop(reason: String?) {
        DiagnosticLog.logMessage(0, "handleStop")
        try {
            // The stop runs later on the main thread, whatever thread called this. Outside
            // debuggable builds it also reloads the client.
            mainHandler.post {
                if (!NautilusApp.isDebuggable()) {
                    nautilusApp.reloadClient()
                }

                playRequested = false

                audioPlayer.stop()
            }
        } catch (ex: Throwable) {
            DiagnosticLog.logException(9010, ex)
        }
    }

    fun handlePause() {
        try {
            // Pausing is skipped when nothing is playing.
            if (audioPlayer.isPlaying()) {
                DiagnosticLog.logMessage(0, "handlePause")

                audioPlayer.pause()
            }
        } catch (ex: Throwable) {
            DiagnosticLog.logException(9009, ex)
        }
    }

    fun handlePlay() {
        DiagnosticLog.logMessage(0, "handlePlay")
        // initialized is set before anything else, so reportPlaybackState counts a preparing or
        // prepared player as playing. A player that is preparing is left alone; otherwise, if it
        // is not prepared, the title state is refreshed.
        nautilusApp.initialized = true
        if (audioPlayer.isPrepared()) audioPlayer.play()
        else if (!audioPlayer.isPreparing()) nautilusApp.refreshTitleState()

    }

    fun handleResume() {
        val playWhenReady = audioPlayer.playWhenReady
        DiagnosticLog.logMessage(
            0,
            "MediaService handleResume playWhenReady: $playWhenReady isPlaying: ${audioPlayer.isPlaying()}")
        if (audioPlayer.isPlaying()) {
            // Nothing to do
        } else if (audioPlayer.isPrepared()) {

            // With no open book, or one served from the cache, resuming becomes a stop.
            if (nautilusApp.currentRequest == null || nautilusApp.currentRequest!!.isFromCache) {
                handleStop(null)
                return
            }

            // When the saved position differs from the current one, the player seeks there and
            // starts when ready; otherwise it starts in place. An unprepared player is prepared
            // instead.
            val startPosition = audioPlayer.savedPosition
            if (startPosition != audioPlayer.getCurrentPosition()) {
                nautilusApp.initialized = true
                audioPlayer.seekTo(startPosition)
                audioPlayer.playWhenReady = true
            } else audioPlayer.startPlayback()

        } else {
            audioPlayer.prepareIfNeeded()
        }
    }

    // NOTE: Seek request may be for the currently loaded media item.
    fun handleSeek(path: String?, seekMs: Long, mediaType: MediaType) {
        val app: NautilusApp = NautilusApp.getInstance()
        // The session must already exist. The seek is posted to the main thread because callers
        // such as prepare run on the background executor.
        val session = mediaSession!!
        DiagnosticLog.logMessage(0, "MediaService handleSeek connected controllers:  " + session.connectedControllers.size)
        app.mainHandler.post { performSeek(path, app, seekMs, mediaType) }
    }

    fun isOffloadEnabled(): Boolean {
        return audioPlayer.audioAttributes.allowedCapturePolicy == C.ALLOW_CAPTURE_BY_SYSTEM
    }

    fun isPlayerPrepared(): Boolean {
        return audioPlayer.isPrepared()
    }

    fun isCurrentBook(path: String?): Boolean {
        if (path == null) return false
        val prepared = audioPlayer.isPrepared()
        // The check compares the full part URL case-insensitively, and it is done only when the
        // player is prepared; otherwise the result is false.
        val playing = if (!prepared) null else audioPlayer.getFullPartUrl()
        if (playing != null) return playing.lowercase(Locale.ROOT)
            .equals(path.lowercase(Locale.ROOT))
        return false
    }

    fun sendAudioProxyEvent(name: String) {
        try {
            // Posts {"dest":"bifocal","name":"audioproxy:<name>"} only when something subscribes
            // to BifocalEvent.
            if (EventBus.getDefault().hasSubscriberForEvent(BifocalEvent::class.java)) {
                val value = JSONObject()
                value.accumulate("dest", "bifocal")
                value.accumulate("name", "audioproxy:$name")
                EventBus.getDefault().post(BifocalEvent(value))
            }
        } catch (ex: Throwable) {
            DiagnosticLog.logException(9011, ex)
        }
    }

    fun ensurePositionReported() {
        // A report is sent only when the player is not idle.
        if (!audioPlayer.isIdleState()) reportPlaybackState(audioPlayer.getCurrentComponentPosition())
    }

    fun reportPlaybackState(position: Long) {
        // Outside debuggable builds this is true in every case. Debuggable builds report only
        // after a play request or while playing.
        val shouldReport = playRequested || !NautilusApp.isDebuggable() || isPlaying
        if (!shouldReport) {
            return
        }
        val activeStates = listOf(PlaybackState.STATE_PREPARING, PlaybackState.STATE_PREPARED)
        val playing = audioPlayer.isPlaying() || (activeStates.contains(audioPlayer.playbackState) && nautilusApp.initialized)
        // While seeking, preparing or running without offload, the position comes from
        // getAdjustedPosition instead of the caller's value.
        val seeking = audioPlayer.isSeekPending() || audioPlayer.isPreparing() || audioPlayer.isOffloadDisabled
        val pos: Long
        if (seeking) pos = audioPlayer.getAdjustedPosition() else pos = position
        reportPosition(playing, seeking, pos, audioPlayer.partName)
    }

    private fun reportPosition(playing: Boolean, seeking: Boolean, position: Long, partName: String?) {
        if (partName == null) return
        try {
            var path: String = partName
            if (path.startsWith("http")) path = path.substring(path.lastIndexOf("/") + 1)
            val isDebug = NautilusApp.isDebuggable()
            // The bifocal event goes out in debuggable builds, or whenever not playing. Otherwise
            // progress goes only through dispatchProgress, which needs a usable book and a
            // prepared player.
            if (isDebug || !playing) {
                if (EventBus.getDefault().hasSubscriberForEvent(BifocalEvent::class.java)) {
                    val value = JSONObject()
                    value.accumulate("dest", "bifocal")
                    value.accumulate("name", "audioproxy:position")
                    value.accumulate("playing", playing)
                    value.accumulate("seeking", seeking)
                    value.accumulate("ms", position)
                    value.accumulate("path", path)
                    val event = BifocalEvent(value)
                    EventBus.getDefault().post(event)
                }
            }
            val book = nautilusApp.currentRequest
            if (book != null && book.isUsable) {
                if (!isPlayerPrepared()) return
                nautilusApp.currentRequest.dispatchProgress(position, playing, seeking)
            }
        } catch (ex: Throwable) {
            DiagnosticLog.logException(9019, ex)
        }
    }

    fun clearPlayerState() {
        val spineIndex = nautilusApp.currentRequest?.currentSpine
        val mediaPosition = audioPlayer.getCurrentComponentPosition()
        DiagnosticLog.logMessage(
            0,
            "notify prestop position; spineIndex $spineIndex, position $mediaPosition"
        )
        val position = audioPlayer.getCurrentComponentPosition()
        // A final not-playing, not-seeking report is sent when the position is above 0;
        // restartPlayer calls this before stopping.
        if (position > 0) reportPosition(false, false, position, audioPlayer.partName)
    }

    fun notifyControllersChanged() {
        val session = this.mediaSession ?: return
        val controllers = session.connectedControllers
        // For each connected controller, the shelf is announced as changed with the current title
        // count, or 0 without a list.
        controllers.forEach { controller ->
            val current = mediaSession
            if (current != null) {
                val titleCount = nautilusApp.titleList.value?.size ?: 0
                current.notifyChildrenChanged(controller, shelfId, titleCount, null)
            }
        }
    }

    // As onSetMediaItems does for a voice query: the matching title plays from its resolved
    // position, and no match is reported as an error.
    fun playFromQuery(query: String?) {
        DiagnosticLog.logMessage(0, "MediaService playFromQuery $query")
        if (audioPlayer.isPlaying()) {
            audioPlayer.stop()
        }
        val title = nautilusApp.findTitleByQuery("", query)
        if (title == null) {
            mediaSession?.sendError(SessionError(SessionError.ERROR_UNKNOWN, getString(2131886126), Bundle.EMPTY))
            return
        }
        // The resolved items are set on the player directly, on the main thread, rather than
        // returned through a session future.
        backgroundExecutor.execute {
            resolveStartPosition(openTitle(title), MediaType.RESUME) { position ->
                val items = buildResumeItems(title, position)
                mainHandler.post {
                    audioPlayer.setMediaItems(items.mediaItems, items.startIndex, items.startPositionMs)
                    audioPlayer.prepare()
                }
            }
        }
    }

    fun prepare(openBook: OpenBook?, mediaType: MediaType) {
        DiagnosticLog.logMessage(
            0,
            "prepare: openbook is null: " + (openBook == null) + ", isPlayable: " + (openBook != null && openBook.isAudiobook() && openBook.isUsable())
        )
        // Only a usable audiobook starts anything. The position is resolved on the executor, and
        // handleSeek then loads that part on the main thread.
        if (openBook != null && openBook.isAudiobook() && openBook.isUsable()) {
            backgroundExecutor.execute {
                DiagnosticLog.logMessage(0, "MediaService prepare type: " + mediaType.name)
                resolveStartPosition(openBook, mediaType) { position ->
                    handleSeek(openBook.spine[position.getSpineIndex()].href, position.getPositionMs(), mediaType)
                }
            }
        }
    }

    // Picks the local position, or the synced one when it is newer, and hands it to the callback.
    private fun resolveStartPosition(
        openBook: OpenBook,
        mediaType: MediaType,
        onResolved: ((PlaybackPosition) -> Unit)?
    ) {
        backgroundExecutor.execute {
            try {
                var position = openBook.getPosition()
                // The synced position is fetched only for SHELL and RESUME. It wins only when its
                // startTime is later, and then it is also saved locally.
                if (mediaType == MediaType.SHELL || mediaType == MediaType.RESUME) {
                    if (position != null) {
                        DiagnosticLog.logMessage(4002, "MediaService local position: " + position.toJson(false))
                    }
                    val synced = openBook.fetchPosition()
                    if (synced != null && (position == null || synced.startTime > position.startTime)) {
                        DiagnosticLog.logMessage(4002, "MediaService synced position: " + synced.toJson(false))
                        persistPosition(synced)
                        position = synced
                    }
                }
                var spineIndex = 0
                val positionMs: Long
                // A part index outside the spine falls back to part 0 at 0 ms: an index of 5 with
                // 4 parts starts the book from the beginning. The offset comes from endTime.
                if (position != null && position.position < openBook.spine.size) {
                    spineIndex = position.position
                    positionMs = position.endTime
                } else {
                    positionMs = 0L
                }
                DiagnosticLog.logMessage(4002, "MediaService use position: spineIndex $spineIndex pos: $positionMs")
                onResolved?.invoke(PlaybackPosition(spineIndex, positionMs))
            } catch (ex: Throwable) {
                DiagnosticLog.logException(4002, ex)
            }
        }
    }

    fun publishLayout() {
        // The enabled flags are refreshed first, then the new buttons and matching commands are
        // sent. Updating the commands needs the notification controller to be connected, because
        // of !!.
        buildCustomLayout()
        mediaSession?.setCustomLayout(customLayout)

        val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
        for (button in customLayout) {
            val command = button.sessionCommand
            if (command != null) {
                sessionCommands.add(command)
            }
        }
        val session = mediaSession
        if (session != null) {
            session.setAvailableCommands(
                session.mediaNotificationControllerInfo!!,
                sessionCommands.build(),
                buildAvailableCommands()
            )
        }
    }

    fun handleMediaButton(keyEvent: KeyEvent?) {
        try {
            // Only key-down events are handled, so the key-up of the same press does nothing.
            if (keyEvent == null || keyEvent.action != KeyEvent.ACTION_DOWN)
                return
            val keyCode: Int = keyEvent.keyCode
            DiagnosticLog.logMessage(0, "keycode $keyCode")
            when (keyCode) {
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> togglePlayPause()
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    if (audioPlayer.isPrepared()) handleResume() else {
                        nautilusApp.initialized = true
                        nautilusApp.refreshTitleState()
                    }
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> handlePause()
                KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_EJECT -> handleStop(null)
                // Next and previous move 15 s forward or back, using the player's increments, and
                // only while playing.
                KeyEvent.KEYCODE_MEDIA_NEXT -> if (audioPlayer.isPlaying()) audioPlayer.seekForward()
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> if (audioPlayer.isPlaying()) audioPlayer.seekBack()
            }
        } catch (ex: Exception) {
            DiagnosticLog.logException(9013, ex)
        }
    }

    private fun togglePlayPause() {
        // Playing pauses, prepared resumes, and otherwise the title state is refreshed with
        // initialized set.
        if (audioPlayer.isPlaying()) {
            handlePause()
        } else if (audioPlayer.isPrepared()) {
            handleResume()
        } else {
            nautilusApp.initialized = true
            nautilusApp.refreshTitleState()
        }
    }

    fun resetIdleTimer() {
        // Marks the player as preparing.
        audioPlayer.markPreparing()
    }

    fun restartPlayer(enableOffload: Boolean) {
        mainHandler.post {
            try {
                // The position is reported and playback stopped before the swap. The release is
                // posted so that it runs after this block, and the new player, built with the
                // offload choice, is then handed to the session.
                clearPlayerState()

                audioPlayer.stop()
                // The old player is released once the stop queued above has run.
                val oldPlayer = audioPlayer
                mainHandler.post { oldPlayer.release() }

                // Create new player instance and hand it to the session
                createPlayer(enableOffload)
                mediaSession?.setPlayer(audioPlayer)
            } catch (ex: Throwable) {
                DiagnosticLog.logException(2017, ex)
            }
        }
    }

    fun updateNotificationMetadata(forceUpdate: Boolean) {
        val book = nautilusApp.currentRequest
        if (book != null && book.isUsable) {
            val mediaItem = audioPlayer.currentMediaItem
            if (mediaItem != null) {
                val title = nautilusApp.currentTitle.title
                val creator = nautilusApp.currentTitle.author
                // With forceUpdate, the subtitle and artist show the speed label, such as "<speed
                // label> 1.25x". Otherwise the subtitle is the chapter and the artist is the
                // author. Only item 0 is replaced.
                val chapter =
                    if (forceUpdate) nautilusApp.getString(R.string.action_speed) + " " + DateFormatter.roundToHundredths(
                        audioPlayer.requestedSpeed
                    ) + "x" else getChapterTitle()
                val metadata = mediaItem.mediaMetadata.buildUpon()
                    .setDisplayTitle(title)
                    .setTitle(title)
                    .setSubtitle(chapter)
                    .setArtist(if (!forceUpdate) creator else chapter)
                    .setAlbumTitle(title)
                    .setAlbumArtist(creator)
                val updated = mediaItem.buildUpon().setMediaMetadata(metadata.build()).build()
                audioPlayer.replaceMediaItem(0, updated)
            }
        }
    }

    @Subscribe
    fun onEvent(event: AudioProxyEvent?) {
        if (event != null) {
            DiagnosticLog.logMessage(0, "MediaService audioproxy: received message: " + event.getPayload())
            // greenrobot's default thread mode delivers on the posting thread, so the handling is
            // moved to the main thread.
            nautilusApp.mainHandler.post { handleAudioProxyEvent(event) }
        }
    }

    private fun handleAudioProxyEvent(event: AudioProxyEvent) {
        val payload = event.getPayload()
        val name = payload.optString("name")
        try {
            var message = String.format("%s, source: %s", name, payload.optString("source"))
            if (payload.has("path")) {
                val path = payload.optString("path")
                message =
                    String.format("%s, path: %s, ms: %s", message, parseFileName(path), payload.optString("ms"))
            }
            DiagnosticLog.logMessage(0, message)
        } catch (ignored: Throwable) {
            // Ignore
        }

        // :init marks play as requested, sends the config, reports the position and takes autoplay
        // as the initialized flag. Playback starts only if the player is already prepared.
        if (name.endsWith(":init")) {
            playRequested = true
            nautilusApp.bridge.sendAudioConfig()
            ensurePositionReported()
            nautilusApp.initialized = payload.optBoolean("autoplay", false)
            if (audioPlayer.isPrepared() && nautilusApp.initialized) {
                audioPlayer.play()
            }
        }
        // These checks are independent ifs, so one message can both configure and then pause, play
        // or seek. Pause, play and seek exclude one another.
        if (name.endsWith(":configure")) {
            // Handle configuration before play commands processed below
            audioPlayer.applySettings(payload)
        }
        if (name.endsWith(":pause")) {
            handlePause()
        } else if (name.endsWith(":play")) {
            playRequested = true
            handlePlay()
        } else if (name.endsWith(":seek")) {
            playRequested = true
            val path = payload.optString("path")
            // The offset is read as an int, with 0 when the "ms" key is absent.
            val pos = payload.optInt("ms", 0).toLong()
            handleSeek(path, pos, MediaType.BIFOCAL)
        }
    }

    companion object {
        /**
         * These keys are shared by the bundle builders and by buildBundleFromId, which
         * onSetMediaItems relies on.
         */
        val ITEM_TYPE_KEY = "itemType"
        val TITLE_ID_KEY = "titleId"
        val NAV_INDEX_KEY = "navIndex"
        val POSITION_KEY = "position"
        val PATH_KEY = "path"
        private val DOWNLOADED_KEY = "downloaded"
        val ACTION_SKIP_BACK = "nautilus.skip.back"
        val ACTION_SKIP_FWD = "nautilus.skip.fwd"
        val ACTION_SPEED_DOWN = "nautilus.speed.down"
        val ACTION_SPEED_UP = "nautilus.speed.up"

        // Media ids have the form itemType|titleId[|navIndex]
        fun buildBundleFromId(mediaId: String): Bundle {
            // "CHAPTER|42|3" gives CHAPTER, 42 and 3; "RESUME|42" gives index 0. "ROOT" keeps only
            // the type, because parts[1] throws. A non-numeric index leaves NAV_INDEX_KEY unset,
            // and getInt then returns 0.
            val extras = Bundle()
            try {
                val parts = mediaId.split("|")
                extras.putString(ITEM_TYPE_KEY, parts[0])
                extras.putString(TITLE_ID_KEY, parts[1])
                extras.putInt(NAV_INDEX_KEY, if (parts.size == 3) parts[2].toInt() else 0)
            } catch (ignored: Throwable) {
            }
            return extras
        }
    }
}

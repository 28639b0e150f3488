/*
 * Wraps a Media3 Player so that playback follows its own PlaybackState machine, tied to the app's
 * current request, and reports positions in request-wide time rather than per-item time. Play,
 * pause, stop and seek are only posted to NautilusApp's mainHandler. The do* methods run there
 * later, reading and setting playbackState. The wrapped player's state changes reach
 * handlePlaybackStateChange the same way. The service is called back to report positions, refresh
 * notification metadata, send proxy events and load the next part when one ends. Two
 * java.util.Timer fields, one repeating while playing and one for sleep, also post their work to
 * mainHandler.
 */
package com.brivavan.mobile.android.nautilus.audio

import android.os.BaseBundle
import app.nautilus.NautilusApp
import com.brivavan.mobile.android.nautilus.data.TitleMetadata
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import org.json.JSONObject
import playback.PlaybackState
import app.bridge2.DiagnosticLog
import app.bridge2.PlayerPrefs

/**
 * Each override forwards to the player handed to ForwardingPlayer. The service receives position
 * reports, notification refreshes, proxy events and next-part loads.
 */
class NautilusPlayer(player: Player, private val service: NautilusMediaLibraryService): ForwardingPlayer(player) {
    /**
     * Repeating timer created by startPlaybackTimer. Its task runs on the timer's own thread and
     * only posts doPlaybackUpdate to mainHandler.
     */
    private var playbackTimer: Timer? = null
    /**
     * Holds either a one-shot timer from setSleepTimerMillis or a one-second polling timer from
     * setSleepTimerAtPosition. Arming either one first cancels the other through stopSleepTimer.
     */
    private var sleepTimer: Timer? = null
    private var pendingUpdate: Boolean = false
    /**
     * True from a requested seek until it is confirmed. It is cleared by doStart, a SEEK
     * discontinuity, the next READY state, or a seek to the position already held.
     */
    private var seekPending: Boolean = false
    /**
     * Part-local position in milliseconds. It is written on pause, on each seek (clamped to zero
     * or more) and by setPendingSeekPosition.
     */
    var savedPosition: Long = 0L
        private set
    /**
     * Path of the current part, taken from the item's PATH_KEY extra on the first READY after
     * prepare.
     */
    var partName: String? = null
    /**
     * Last position and state logged by getCurrentPosition. They are kept only to throttle its log
     * lines.
     */
    private var lastReportedPosition: Long = 0L
    private var lastReportedState: PlaybackState? = null
    /**
     * Read from PlayerPrefs once at construction. applySettings reloads it after storing a new
     * rate, while changeSpeed overrides it without storing.
     */
    var requestedSpeed: Float = PlayerPrefs.getRate(NautilusApp.getInstance())
        private set
    /**
     * The player's own state, kept apart from the wrapped player's Player.STATE_* values. The do*
     * methods switch on it before touching the wrapped player.
     */
    var playbackState: PlaybackState = PlaybackState.STATE_IDLE
        private set
    /**
     * Defaults to 15000 ms. applySettings replaces it and writes the new value to PlayerPrefs.
     */
    private var jumpMilliseconds = 15000

    /**
     * Routed through startPlayback, so a play from any controller passes the same request check.
     */
    @Synchronized
    override fun play() {
        startPlayback()
    }

    @Synchronized
    fun startPlayback() {
        // A missing or expired request turns a play into a stop. Otherwise doStart runs later on
        // mainHandler, so playbackState is unchanged when this returns.
        val request = NautilusApp.getInstance().currentRequest
        if (request != null && !request.isExpired()) {
            NautilusApp.getInstance().mainHandler.post {
                doStart()
            }
            return
        }
        stop()
    }

    @Synchronized
    override fun pause() {
        // @Synchronized only guards the post itself. doPause runs afterwards on mainHandler, so
        // playbackState has not changed yet when this returns.
        NautilusApp.getInstance().mainHandler.post {
            doPause()
        }
    }

    @Synchronized
    override fun prepare() {
        // stop only posts doStop. When prepare runs on mainHandler's thread with a current item,
        // that doStop runs after markPreparing below and finds PREPARING. It then cancels the
        // timers and clears audiobook player state without stopping the wrapped player.
        if (!isIdleState()) {
            stop()
        }
        if (currentMediaItem != null) {
            // Extras come from mediaMetadata and fall back to requestMetadata only when the first
            // bundle is absent.
            val extras: BaseBundle? = currentMediaItem?.mediaMetadata?.extras ?: currentMediaItem?.requestMetadata?.extras
            val titleId = extras?.getString(NautilusMediaLibraryService.TITLE_ID_KEY)
            val loadTitle = NautilusApp.getInstance().findTitleById(titleId)
            // Only a found title with a different id switches the app's current title and sends
            // the bridge to its pending path. The same id leaves app state alone.
            if (loadTitle != null && loadTitle.id != NautilusApp.getInstance().currentTitle!!.id) {
                NautilusApp.getInstance().setCurrentTitle(loadTitle)
                NautilusApp.getInstance().bridge?.goToPendingPath()
            }
            // Autoplay follows the app's initialized flag. READY can still start playback for
            // RESUME, BOOKMARK and CHAPTER items, or for non-audiobook requests.
            setPlayWhenReady(NautilusApp.getInstance().initialized)
            // Set before super.prepare so the READY handler sees PREPARING and moves to PREPARED.
            this.markPreparing()
            DiagnosticLog.logMessage(0, "NautilusPlayer prepare ${NautilusApp.getInstance().currentTitle!!.title} playWhenReady: $playWhenReady, type: ${extras?.getString(NautilusMediaLibraryService.ITEM_TYPE_KEY,"")}")
            super.prepare()
        }
    }

    @Synchronized
    override fun stop() {
        DiagnosticLog.logMessage(0,"NautilusPlayer stop ${playbackState.name}")
        NautilusApp.getInstance().mainHandler.post {
            doStop()
        }
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        // A failure in the wrapped player is caught here rather than thrown to the caller. The
        // error path pauses and then sets STATE_ERROR; the other set and replace overrides below
        // do the same.
        try {
            super.replaceMediaItem(index,mediaItem)
        }
        catch (e: Throwable) {
            handlePlaybackError()
            DiagnosticLog.logMessage(0,"NautilusPlayer replaceMediaItem error ${e.message}")
        }
    }

    override fun addMediaItems(mediaItems: List<MediaItem>) {
        // Unlike the set and replace overrides, additions are not wrapped in try. They only log
        // the queue afterwards.
        super.addMediaItems(mediaItems)
        logQueueState("addMediaItems", null)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        try {
            super.setMediaItem(mediaItem)
            logQueueState("setMediaItem", null)
        }
        catch (e: Throwable) {
            handlePlaybackError()
            DiagnosticLog.logMessage(0,"NautilusPlayer setMediaItem error ${e.message}")
        }
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) {
        try {
            super.setMediaItems(mediaItems, resetPosition)
        }
        catch (e: Throwable) {
            handlePlaybackError()
            DiagnosticLog.logMessage(0,"NautilusPlayer setMediaItems error ${e.message}")
        }
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        try {
            super.setMediaItems(mediaItems, startIndex, startPositionMs)
        }
        catch (e: Throwable) {
            handlePlaybackError()
            DiagnosticLog.logMessage(0,"NautilusPlayer setMediaItems error ${e.message}")
        }
    }

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) {
        super.addMediaItems(index, mediaItems)
        logQueueState("addMediaItemsIndex", null)
    }

    override fun getDuration(): Long {
        val request = NautilusApp.getInstance().currentRequest
        // Returns the request's accumulated time, not the wrapped item's duration. It is 0 when
        // there is no request.
        return request?.getAccumulatedTime() ?: 0L
    }

    fun isPrepared(): Boolean {
        val state = playbackState
        // PREPARED, PAUSED and STARTED count as prepared. PREPARING doesn't, which is why
        // prepareIfNeeded checks both.
        return state == PlaybackState.STATE_PREPARED || state == PlaybackState.STATE_PAUSED || state == PlaybackState.STATE_STARTED
    }

    fun isPreparing(): Boolean {
        return playbackState == PlaybackState.STATE_PREPARING
    }

    fun prepareIfNeeded() {
        // Asks the service to prepare only from the remaining states, so a pending or finished
        // prepare isn't started again.
        if (!isPrepared() && !isPreparing()) {
            service.prepare(NautilusApp.getInstance().currentRequest, NautilusMediaLibraryService.MediaType.PREPARE)
        }
    }

    fun isSeekPending(): Boolean {
        return seekPending
    }

    fun isStreaming(): Boolean {
        val uri = wrappedPlayer.currentMediaItem?.localConfiguration?.uri
        // A null uri becomes the string "null" through toString. So no item, or no local
        // configuration, reads as not streaming. "https" also matches the prefix.
        return uri.toString().startsWith("http")
    }

    fun enableAudioOffload() {
        // Track selection is rebuilt only when offload isn't already enabled. Requiring
        // speed-change support keeps offload from being used where the rate could not then change.
        if (getTrackSelectionParameters().audioOffloadPreferences.audioOffloadMode != TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED) {
            DiagnosticLog.logMessage(0, "NautilusPlayer try enable audio offload.")
            val offloadPreferences = TrackSelectionParameters.AudioOffloadPreferences
                .Builder()
                .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED)
                .setIsSpeedChangeSupportRequired(true)
                .build()
            setTrackSelectionParameters(getTrackSelectionParameters().buildUpon().setAudioOffloadPreferences(offloadPreferences).build())
        }
    }

    fun changeSpeed(speed: Float) {
        // Not written to PlayerPrefs, so a later applySettings reloads the stored rate over it.
        requestedSpeed = speed
        applySpeed(true)
    }

    fun setPendingSeekPosition(position: Long) {
        // Only records the target; no seek is sent to the wrapped player here.
        savedPosition = position
        seekPending = true
    }

    fun partNameOrEmpty(): String {
        return partName ?: ""
    }

    fun getFullPartUrl(): String? {
        if (partName != null && NautilusApp.getInstance().currentRequest != null) {
            // Plain concatenation: no separator is added between the base URL and the part name.
            // The result is null unless both are present.
            return NautilusApp.getInstance().currentRequest!!.getBaseUrl() + partName
        }
        return null
    }

    fun getAdjustedPosition(): Long {
        var position = getCurrentComponentPosition()
        val request = NautilusApp.getInstance().currentRequest
        // Audiobooks are rewound by 2000 ms and clamped at zero, in part-local time. At 60000 the
        // result is 58000; at 1500 it would be -500, which becomes 0. Other requests get the
        // position unchanged.
        val adjustment = if (request != null && request.isAudiobook()) 2000 else 0
        if (adjustment > 0) {
            position -= adjustment.toLong()
        }
        if (position < 0L) {
            position = 0L
        }
        DiagnosticLog.logMessage(0, "NautilusPlayer interruption adjustment $adjustment, curPos: ${getCurrentComponentPosition()}, newPos:$position")
        return position
    }

    fun applySettings(settings: JSONObject?) {
        try {
            if (settings != null) {
                if (settings.has("playbackRate")) {
                    // The rate is only stored here; requestedSpeed picks it up from PlayerPrefs
                    // below.
                    val rate = settings.getDouble("playbackRate").toFloat()
                    PlayerPrefs.setRate(NautilusApp.getInstance(), rate)
                }
                if (settings.has("jumpMilliseconds")) {
                    // optInt yields 0 for a value that isn't a number, and that 0 is then stored
                    // as well.
                    jumpMilliseconds = settings.optInt("jumpMilliseconds")
                    PlayerPrefs.setSkipMillis(NautilusApp.getInstance(), jumpMilliseconds)
                }
                if (settings.has("sleepMilliseconds")) {
                    // A value of 0 or less cancels any sleep timer without arming a new one.
                    setSleepTimerMillis(settings.getLong("sleepMilliseconds"))
                }
                if (settings.has("sleepAtPosition")) {
                    // Runs after the millis key and starts by calling stopSleepTimer. When both
                    // keys are present, only the position timer survives. Values below 0 just
                    // cancel.
                    setSleepTimerAtPosition(settings.getLong("sleepAtPosition"))
                }
            }
            // Reloaded even when settings is null. Keys applied before an exception stay applied;
            // the catch below logs the malformed value.
            requestedSpeed = PlayerPrefs.getRate(NautilusApp.getInstance())
            // When not playing, the new speed waits for the applySpeed in doStart.
            if (isPlaying()) {
                applySpeed(true)
            }
        }
        catch (e: Throwable) {
            DiagnosticLog.logException(1233,e)
        }
    }

    fun getCurrentComponentPosition(): Long {
        // Position within the current item, straight from the wrapped player. It bypasses the
        // global conversion in getCurrentPosition; seeks and savedPosition use this scale.
        return super.getCurrentPosition()
    }

    private fun doStart() {
        try {
            DiagnosticLog.logMessage(0,"NautilusPlayer start currentState: $playbackState")
            // PAUSED, PREPARED and COMPLETED move to STARTED. PREPARING and STARTED are left
            // alone, and READY calls startPlayback again later. Every other state takes the error
            // path, which pauses and reports.
            when (playbackState) {
                PlaybackState.STATE_PAUSED,
                PlaybackState.STATE_PREPARED,
                PlaybackState.STATE_PLAYBACK_COMPLETED -> {
                    playbackState = PlaybackState.STATE_STARTED
                    setPlayWhenReady(true)
                    seekPending = false
                    // Speed is reapplied on every start, and the repeating report timer begins.
                    // Pause, stop and onEvents stop that timer again.
                    applySpeed()
                    startPlaybackTimer()
                    markTitleLastPlayed()
                }
                PlaybackState.STATE_PREPARING,
                PlaybackState.STATE_STARTED -> Unit
                else -> {
                    DiagnosticLog.logMessage(0,"NautilusPlayer start error. ${playbackState.name}")
                    handlePlaybackError()
                }
            }
            // Runs for every state, including the ones ignored above.
            NautilusApp.getInstance().updateAppWidget()
        }
        catch (e: Throwable) {
            DiagnosticLog.logException(1230,e)
            // stop only posts, so doStop runs after this handler has returned.
            stop()
        }
    }

    private fun doPause() {
        try {
            // Cleared in every state. This removes the initialized path by which READY and
            // same-position seeks would restart playback.
            NautilusApp.getInstance().initialized = false
            when (playbackState) {
                PlaybackState.STATE_PAUSED -> Unit
                PlaybackState.STATE_STARTED -> {
                    try {
                        DiagnosticLog.logMessage(0,
                            "NautilusPlayer pause cumulativePosition: ${getCurrentPosition()}; componentPosition: ${getCurrentComponentPosition()}; requestedSpeed: ${requestedSpeed}; playerSpeed: ${getPlaybackParameters().speed}")
                    }
                    catch (e: Throwable) {
                    }
                    playbackState = PlaybackState.STATE_PAUSED
                    super.pause()
                    // Read after super.pause, so it holds the part-local position where the
                    // wrapped player halted.
                    savedPosition = getCurrentComponentPosition()
                    stopPlaybackTimer()
                    NautilusApp.getInstance().updateAppWidget()
                    service.ensurePositionReported()
                }
                else -> {
                    DiagnosticLog.logMessage(0,"NautilusPlayer pause: ${playbackState.name}")
                }
            }
        }
        catch (e: Exception) {
            DiagnosticLog.logException(1234,e)
        }
    }

    private fun doStop() {
        // Both timers are cancelled in every state, even PREPARING, where the wrapped player is
        // otherwise left as it is.
        stopPlaybackTimer()
        stopSleepTimer()
        val request = NautilusApp.getInstance().currentRequest
        if (request?.isAudiobook() == true) {
            service.clearPlayerState()
        }
        try {
            when (playbackState) {
                PlaybackState.STATE_STOPPED -> Unit
                // Active states become STOPPED, stop the wrapped player and empty its queue. A
                // later start then needs a new prepare, because doStart treats STOPPED as an
                // error.
                PlaybackState.STATE_END, PlaybackState.STATE_STARTED, PlaybackState.STATE_PREPARED, PlaybackState.STATE_PLAYBACK_COMPLETED, PlaybackState.STATE_PAUSED -> {
                    playbackState = PlaybackState.STATE_STOPPED
                    super.stop()
                    clearMediaItems()
                    NautilusApp.getInstance().initialized = false
                }
                PlaybackState.STATE_PREPARING -> Unit
                else -> {
                    // IDLE, ERROR and any state not listed take the error path.
                    handlePlaybackError()
                }
            }
        }
        catch (e: Throwable) {
            DiagnosticLog.logException(1231,e)
        }
        NautilusApp.getInstance().updateAppWidget()
    }

    private fun sendEndedEvent() {
        service.sendAudioProxyEvent("ended")
    }

    private fun reportError() {
        this.playbackState = PlaybackState.STATE_ERROR
        service.sendAudioProxyEvent("error")
        val app = NautilusApp.getInstance()
        app.updateAppWidget()
        // isPrepared reads the STATE_ERROR set above, so this field always logs false.
        val errorMessage = String.format("NautilusPlayer onError. isPrepared: %s; isStreaming: %s; isBookNull: %s; isExpired: %s, isAudio: %s; isConnected: %s", isPrepared(), isStreaming(), app.currentRequest == null, app.currentRequest?.isExpired() == true, app.currentRequest?.isAudiobook() == true, app.isNetworkConnected())
        DiagnosticLog.logMessage(0,errorMessage)
    }

    /**
     * persistPosition defaults to false. changeSpeed and applySettings pass true to get a position
     * report once the speed is set.
     */
    private fun applySpeed(persistPosition: Boolean = false) {
        DiagnosticLog.logMessage(0,"NautilusPlayer setSpeed $requestedSpeed")
        NautilusApp.getInstance().mainHandler.post {
            doApplySpeed(persistPosition)
        }
    }

    private fun doApplySpeed(persistPosition: Boolean) {
        try {
            // Offload is only switched on at rate 1.0; at any other rate the current offload mode
            // is kept. verifySpeed turns offload off if the player did not take the rate.
            if (requestedSpeed == 1.0f) {
                enableAudioOffload()
            }
            setPlaybackParameters(PlaybackParameters(requestedSpeed))
        }
        catch (e: Throwable) {
            DiagnosticLog.logException(1238,e)
        }
        if (persistPosition) {
            service.ensurePositionReported()
        }
    }

    fun handleCompletion() {
        val app = NautilusApp.getInstance()
        // Only audiobooks can have a next part; any other request, or none, ends the title.
        val nextHref: String? = if (app.currentRequest?.isAudiobook() == true) {
            app.currentRequest!!.getNextHref()
        }
        else {
            null
        }
        if (nextHref == null) {
            DiagnosticLog.logMessage(0,"NautilusPlayer onCompletion end of title")
            stop()
            // Posts run in order, so the doStop posted by stop() runs before the ended event is
            // sent.
            app.mainHandler.post {
                sendEndedEvent()
            }
        }
        else if (app.currentRequest?.isUsable() == false) {
            DiagnosticLog.logMessage(0,"NautilusPlayer onCompletion title not playable")
            handlePlaybackError()
        }
        else {
            DiagnosticLog.logMessage(0,"NautilusPlayer onCompletion play next file")
            // Setting initialized lets the next part start on its own when it reaches READY.
            app.initialized = true
            // The next part is loaded at offset 0 through the service's seek path.
            service.handleSeek(nextHref, 0L, NautilusMediaLibraryService.MediaType.SHELL)
        }
    }

    fun handlePlaybackError() {
        try {
            DiagnosticLog.logMessage(0,"NautilusPlayer onError curState: ${playbackState.name}")
            // pause only posts doPause, and reportError is posted after it. So STATE_ERROR
            // replaces any PAUSED that doPause sets.
            pause()
            NautilusApp.getInstance().mainHandler.post {
                reportError()
            }
        }
        catch (e: Throwable){
        }
    }

    override fun getCurrentPosition(): Long {
        val request = NautilusApp.getInstance().currentRequest
        // Converts the part-local position to request-wide time through the request. With no
        // request it reports 0.
        val accumulatedPosition = request?.toGlobalTime(super.getCurrentPosition()) ?: 0L
        try {
            // Logs only on a jump of more than 1000 ms or a state change. For example, 10000 then
            // 11200 logs, but 10000 then 10800 doesn't. The stored values update on every call
            // either way.
            if (abs(accumulatedPosition - lastReportedPosition) > 1000L || lastReportedState != playbackState) {
                DiagnosticLog.logMessage(0,"NautilusPlayer getCurrentPosition cumulativePos: $accumulatedPosition partPos: ${super.getCurrentPosition()} playerState: ${playbackState.name}")
            }
            lastReportedPosition = accumulatedPosition
            lastReportedState = playbackState
        }
        catch (e: Throwable) {
            DiagnosticLog.reportError("",e)
        }
        return accumulatedPosition
    }

    fun markPreparing() {
        this.playbackState = PlaybackState.STATE_PREPARING
    }

    override fun seekTo(positionMs: Long) {
        // The target is read in part-local time, the scale of getCurrentComponentPosition, not the
        // global time returned by getCurrentPosition.
        NautilusApp.getInstance().mainHandler.post {
            doSeekTo(positionMs)
        }
    }

    private fun doSeekTo(positionMs: Long) {
        DiagnosticLog.logMessage(0,"NautilusPlayer seekTo: $positionMs, currentState: $playbackState, componentPosition: ${getCurrentComponentPosition()}")

        when (playbackState) {
            // PREPARING is dropped and logged as "while preparing". Any state not listed counts
            // as an error, which pauses and reports instead of seeking.
            PlaybackState.STATE_STOPPED, PlaybackState.STATE_IDLE, PlaybackState.STATE_STARTED, PlaybackState.STATE_PREPARED, PlaybackState.STATE_PLAYBACK_COMPLETED, PlaybackState.STATE_PAUSED -> Unit
            PlaybackState.STATE_PREPARING -> {
                DiagnosticLog.logMessage(0,"NautilusPlayer seek ignored while preparing.")
                return
            }
            else -> {
                DiagnosticLog.logMessage(0,"NautilusPlayer seek error. playerState: ${playbackState.name}")
                handlePlaybackError()
                return
            }
        }

        // Negative targets clamp to 0, so -500 seeks to the start of the part.
        savedPosition = if (positionMs < 0) 0 else positionMs
        // A target equal to the current part position sends no seek. Instead, it may resume a
        // PAUSED or PREPARED player when initialized is set.
        if (savedPosition != getCurrentComponentPosition()) {
            seekPending = true
            DiagnosticLog.logMessage(0, "seekTo: $savedPosition")
            // The position is reported before the wrapped seek is issued, and again when the SEEK
            // discontinuity or READY arrives.
            service.ensurePositionReported()
            super.seekTo(savedPosition)
        } else {
            seekPending = false
            if (NautilusApp.getInstance().initialized == true && (playbackState == PlaybackState.STATE_PAUSED || playbackState == PlaybackState.STATE_PREPARED)) {
                startPlayback()
            }
        }
    }

    private fun setSleepTimerAtPosition(positionMilliseconds: Long) {
        stopSleepTimer()
        // Polling starts at once and repeats every 1000 ms. Each tick only posts the check to
        // mainHandler.
        if (positionMilliseconds > -1) {
            DiagnosticLog.logMessage(0,"NautilusPlayer set sleep timer position: $positionMilliseconds")
            sleepTimer = Timer()
            sleepTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    NautilusApp.getInstance().mainHandler.post {
                        checkSleepPosition(positionMilliseconds)
                    }
                }
            }, 0, 1000)
        }
    }

    private fun checkSleepPosition(sleepPosition: Long) {
        try {
            val currentPosition = getCurrentComponentPosition()
            val globalPosition = NautilusApp.getInstance().currentRequest!!.toGlobalTime(currentPosition)
            // Compared in request-wide time and strictly greater. With sleepPosition 600000, the
            // pause comes on the first tick past it, up to a second late.
            if (globalPosition > sleepPosition) {
                pause()
                stopSleepTimer()
            }
        }
        catch (e: Throwable) {
            // Any failure, such as having no current request, ends the polling for good.
            stopSleepTimer()
        }
    }

    private fun setSleepTimerMillis(milliseconds: Long) {
        stopSleepTimer()
        // One-shot: it fires once after the given delay, pauses playback and cancels itself.
        if (milliseconds > 0) {
            DiagnosticLog.logMessage(0,"NautilusPlayer set sleep timer milliseconds: $milliseconds")
            sleepTimer = Timer()
            sleepTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    NautilusApp.getInstance().mainHandler.post {
                        pause()
                        stopSleepTimer()
                    }
                }
            }, milliseconds)
        }
    }

    private fun startPlaybackTimer() {
        stopPlaybackTimer()
        val request = NautilusApp.getInstance().currentRequest
        // Audiobooks report every 5000 ms and other requests every 100 ms, with the first run at
        // once.
        val reportDelay = if (request?.isAudiobook() == true) 5000 else 100
        DiagnosticLog.logMessage(0,"NautilusPlayer start playback Timer")
        playbackTimer = Timer()
        playbackTimer?.schedule(object : TimerTask() {
            override fun run() {
                postPlaybackUpdate()
            }
        }, 0, reportDelay.toLong())
    }

    private fun postPlaybackUpdate() {
        NautilusApp.getInstance().mainHandler.post {
            doPlaybackUpdate()
        }
    }

    private fun doPlaybackUpdate() {
        try {
            // Position reports and notification refreshes happen only while the wrapped player is
            // playing.
            if (isPlaying()) {
                service.ensurePositionReported()
                service.updateNotificationMetadata(pendingUpdate)
                if (pendingUpdate) {
                    pendingUpdate = false
                }
            }
        }
        catch(e: Throwable) {
        }
    }

    private fun stopPlaybackTimer() {
        DiagnosticLog.logMessage(0,"NautilusPlayer stop playback timer")
        // A cancelled java.util.Timer can't be scheduled again, so startPlaybackTimer always
        // creates a new one.
        playbackTimer?.let {
            it.cancel()
            it.purge()
        }
    }

    private fun stopSleepTimer() {
        DiagnosticLog.logMessage(0,"NautilusPlayer stop sleep timer")
        sleepTimer?.let {
            it.cancel()
            it.purge()
        }
    }

    private fun markTitleLastPlayed() {
        try {
            // Returns silently when the list is missing or the title isn't in it. Only the
            // matching entry's lastPlayed is set; nothing is saved here.
            val titles = NautilusApp.getInstance().titleList.value as List<*>? ?: return
            val title = titles.firstOrNull { (it as TitleMetadata).id == NautilusApp.getInstance().currentTitle?.id }
            val metadata = title as TitleMetadata? ?: return
            metadata.lastPlayed = Date()
        }
        catch (e: Throwable) {
        }
    }

    /**
     * Checks that the player speed matches the requested speed; on a mismatch, audio offload is disabled and the speed applied again
     */
    private fun verifySpeed() {
        try {
            val playerSpeed = getPlaybackParameters().speed
            // An exact float comparison: any difference between the player's rate and the
            // requested one counts as a mismatch.
            if (playerSpeed != requestedSpeed) {
                DiagnosticLog.logMessage(0,"NautilusPlayer speed mismatch detected. Disable audio offload. requestedSpeed: $requestedSpeed; playerSpeed: ${getPlaybackParameters().speed}")
                // After offload is disabled, applySpeed posts the rate again. If that rate is 1.0,
                // doApplySpeed turns offload back on.
                disableAudioOffload()
            }
            else {
                DiagnosticLog.logMessage(0,"NautilusPlayer speed verified. requestedSpeed: $requestedSpeed; playerSpeed: ${getPlaybackParameters().speed}; audio offload enabled: ${getTrackSelectionParameters().audioOffloadPreferences.audioOffloadMode == TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED}")
            }
        }
        catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun disableAudioOffload() {
        val offloadPreferences = TrackSelectionParameters.AudioOffloadPreferences
            .Builder()
            .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                .build()
        setTrackSelectionParameters(getTrackSelectionParameters().buildUpon().setAudioOffloadPreferences(offloadPreferences).build())
        applySpeed()
    }

    private fun handlePlaybackStateChange(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> {
                DiagnosticLog.logMessage(0,"NautilusPlayer PlayerState Buffering")
            }
            Player.STATE_READY -> {
                val app = NautilusApp.getInstance()
                app.mediaService.publishLayout()
                // Same extras lookup as prepare, but done on the wrapped player's current item.
                val extras: BaseBundle? = wrappedPlayer.currentMediaItem?.mediaMetadata?.extras ?: wrappedPlayer.currentMediaItem?.requestMetadata?.extras
                val currentType = extras?.getString(NautilusMediaLibraryService.ITEM_TYPE_KEY)
                // Only the first READY after prepare runs this setup. Later READY states, for
                // example after seeks, go straight to the reports below.
                if (playbackState == PlaybackState.STATE_PREPARING) {
                    playbackState = PlaybackState.STATE_PREPARED
                    when (currentType) {
                        "RESUME", "BOOKMARK", "CHAPTER" -> {
                            setPlayWhenReady(true)
                        }
                    }
                    partName = extras?.getString(NautilusMediaLibraryService.PATH_KEY)
                    app.currentRequest?.seekToHref(partName)
                }
                if (seekPending) {
                    service.ensurePositionReported()
                    seekPending = false
                }
                service.ensurePositionReported()
                DiagnosticLog.logMessage(0,"NautilusPlayer PlayerState READY. isStreaming: ${isStreaming()}, autoPlay: ${NautilusApp.getInstance().initialized}, type: ${currentType} playWhenReady: $playWhenReady ${extractPartName()}")
                // With a null request the last clause is null rather than false, so it adds
                // nothing. Even if another clause holds, startPlayback then stops because there is
                // no request.
                if (playWhenReady || app.initialized == true || app.currentRequest?.isAudiobook() == false) {
                    startPlayback()
                }
            }
            Player.STATE_ENDED -> {
                DiagnosticLog.logMessage(0, "NautilusPlayer PlayerState END")
                // END without a current item is ignored; only a finished item reaches
                // handleCompletion.
                if (wrappedPlayer.currentMediaItem != null) {
                    handleCompletion()
                }
            }
            else -> {
                DiagnosticLog.logMessage(0,"NautilusPlayer PlayerState $state")
            }
        }
    }

    fun logQueueState(source: String, reason: Int?) {
        try {
            // Single-item queues with repeat off log nothing. Anything else is logged with code
            // 8888 and also reported as an error, with an Exception named after source.
            if (getMediaItemCount() > 1 || getRepeatMode() != Player.REPEAT_MODE_OFF) {
                val reasonText = if (reason != null) ", reason: $reason" else ""
                val message = "source: $source, currentItemIndex: ${getCurrentMediaItemIndex()}, itemCount: ${getMediaItemCount()}, repeatMode: ${getRepeatMode()}${reasonText}"
                DiagnosticLog.logMessage(8888,"NautilusMediaPlayer $message")
                DiagnosticLog.reportError(message, Exception(source))
            }
        }
        catch (e: Throwable) {
            DiagnosticLog.reportError("",e)
        }
    }

    override fun getAvailableCommands(): Player.Commands {
        // Drops the timeline, in-item seek, skip, seek back and forward, repeat and shuffle
        // commands. It then adds play/pause and the current-item and item-setting commands.
        val builder = super.getAvailableCommands().buildUpon()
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

    val isOffloadDisabled: Boolean
        get() {
            return false
        }

    private fun extractPartName(): String {
        try {
            val partName = this.partName
            // Returns the text from "Part" up to ".mp3", so "Book_Part03.mp3" gives "Part03". When
            // ".mp3" is missing or comes before "Part", substring throws and the catch returns an
            // empty string.
            if (partName != null && partName.contains("Part")) {
                val index = partName.indexOf("Part")
                val extension = partName.indexOf(".mp3")
                return partName.substring(index, extension)
            }
        }
        catch (e: Throwable) {
        }
        return ""
    }

    fun isIdleState(): Boolean {
        // PREPARING, PREPARED, STARTED and PAUSED are not idle, and prepare stops the player first
        // only from those.
        return when (playbackState) {
            PlaybackState.STATE_END, PlaybackState.STATE_IDLE,
            PlaybackState.STATE_ERROR, PlaybackState.STATE_STOPPED,
            PlaybackState.STATE_PLAYBACK_COMPLETED -> true
            else -> false
        }
    }

    /**
     * Only onPlaybackStateChanged is posted. The other callbacks act directly on the thread that
     * delivers them.
     */
    private val playerListener = object : Player.Listener {
        // Updated after each check, so the rewind only follows a change straight from transient
        // focus loss to none.
        private var lastSuppressionReason = 0

        override fun onPlaybackStateChanged(state: Int) {
            // Posted like play, pause, stop and seek: a stop posted by prepare then runs before
            // the new item's ready state, not after it.
            NautilusApp.getInstance().mainHandler.post { handlePlaybackStateChange(state) }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            super.onPlaybackParametersChanged(playbackParameters)
            DiagnosticLog.logMessage(0,"NautilusPlayer playbackParameters changed. playerSpeed: ${playbackParameters.speed}")
            verifySpeed()
        }

        override fun onPlaybackSuppressionReasonChanged(reason: Int) {
            super.onPlaybackSuppressionReasonChanged(reason)
            DiagnosticLog.logMessage(0,"NautilusPlayer playback suppression changed; reason: $reason; playerState: $playbackState")
            // Transient focus loss ending while STARTED rewinds audiobooks by 2 s through
            // getAdjustedPosition. For other requests the adjustment is 0, the positions match and
            // no seek is made.
            if (reason == Player.PLAYBACK_SUPPRESSION_REASON_NONE && lastSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS && playbackState == PlaybackState.STATE_STARTED) {
                val adjustedPosition = getAdjustedPosition()
                if (adjustedPosition != getCurrentComponentPosition()) {
                    seekTo(adjustedPosition)
                }
            }
            lastSuppressionReason = reason
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            super.onMediaItemTransition(mediaItem, reason)
            logQueueState("onMediaItemTransition", reason)
        }

        override fun onEvents(player: Player, events: Player.Events) {
            super.onEvents(player, events)
            // Catches pauses made on the wrapped player outside doPause: STARTED becomes PAUSED,
            // or STOPPED when no item remains, and the timers are cancelled. doPause sets PAUSED
            // first, so its own pause doesn't come through here.
            if (!player.playWhenReady) {
                if (playbackState == PlaybackState.STATE_STARTED) {
                    DiagnosticLog.logMessage(0,"NautilusPlayer onEvent change state, stop timer")
                    stopPlaybackTimer()
                    stopSleepTimer()
                    playbackState = if (player.currentMediaItem == null) PlaybackState.STATE_STOPPED else PlaybackState.STATE_PAUSED
                    service.ensurePositionReported()
                    NautilusApp.getInstance().updateAppWidget()
                }
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            when (reason) {
                Player.DISCONTINUITY_REASON_SEEK -> {
                    // A finished seek clears seekPending and reports the new position.
                    seekPending = false
                    service.ensurePositionReported()
                }
                // A removal stops playback.
                Player.DISCONTINUITY_REASON_REMOVE -> stop()
            }
        }
    }

    init {
        // Kotlin runs property initializers and init blocks in textual order, so playerListener
        // must stay declared above this block to be non-null here.
        player.addListener(playerListener)
    }
}

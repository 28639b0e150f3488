/*
 * Wraps the platform text-to-speech engine for one bridge client and reports speech activity back
 * as JSON events routed through the app's bridge. initialize has to run first: it creates the
 * engine, and only after the asynchronous setup succeeds does the init listener attach the
 * progress listener, take the default voice and send the voice list to the client. speakJson and
 * speak then queue utterances. The progress listener turns engine callbacks into start, boundary,
 * end and error events. Every event goes to the client named in destination, which initialize and
 * sendParameters can change.
 */
package app.bridge2

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

import app.nautilus.NautilusApp

import org.json.JSONArray
import org.json.JSONObject

class SpeechProxy {

    private var voice: Voice? = null

    /**
     * Name of the client that receives every event; it is also the utterance id of each queued
     * phrase.
     */
    private var destination = "bifocal"

    private lateinit var textToSpeech: TextToSpeech

    /**
     * Runs once the engine finishes its asynchronous setup; on failure the client gets an error
     * event and the status code is logged.
     */
    private val initListener = TextToSpeech.OnInitListener { status ->
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setOnUtteranceProgressListener(progressListener)
            voice = textToSpeech.defaultVoice
            sendParameters(destination)
        } else {
            sendSpeechError()
            DiagnosticLog.logMessage(11008, "TTS init failed: $status")
        }
    }

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = sendSpeechStart()

        override fun onDone(utteranceId: String?) = sendSpeechEnd()

        // An utterance cut short by stop() also sends an end event, so the client learns that
        // speech ended whether the phrase finished or was interrupted.
        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            sendSpeechEnd()
        }

        // This single-argument form is abstract in UtteranceProgressListener, so it must be
        // overridden even though the engine also has the coded form below.
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            sendSpeechError()
            DiagnosticLog.logMessage(0, "speech error")
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            sendSpeechError()
            DiagnosticLog.logMessage(0, "speech error code: $errorCode")
        }

        // Reports the span about to be spoken; end is exclusive, so start 6 and end 11 give
        // charIndex 6 and charLength 5.
        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            try {
                val jsonEvent = JSONObject().apply {
                    put("name", "speechproxy:boundary")
                    put("dest", destination)
                    put("charIndex", start)
                    put("charLength", end - start)
                }

                NautilusApp.getInstance().bridge.routeMessage(jsonEvent)
            } catch (t: Throwable) {
                sendSpeechError()
                DiagnosticLog.logException(11006, t)
            }
        }
    }

    fun initialize(dest: String) {
        destination = dest
        // The engine of an earlier client is released before a new one is made.
        if (::textToSpeech.isInitialized) textToSpeech.shutdown()
        textToSpeech = TextToSpeech(NautilusApp.getInstance(), initListener)
    }

    fun speakJson(data: JSONObject) {
        try {
            // Absent fields fall back to defaults: empty text, 1.0 for pitch, rate and volume, and
            // an empty voice name, which speak treats as no voice change.
            val text = data.optString("text", "")
            val pitch = data.optDouble("pitch", 1.0).toFloat()
            val rate = data.optDouble("rate", 1.0).toFloat()
            val volume = data.optDouble("volume", 1.0).toFloat()
            val voiceObj = data.optJSONObject("voice")
            val voiceName = voiceObj?.optString("name") ?: ""

            speak(text, pitch, rate, volume, voiceName)
        } catch (t: Throwable) {
            DiagnosticLog.logException(11003, t)
            sendSpeechError()
        }
    }

    fun speak(text: String, pitch: Float, rate: Float, volume: Float, voiceName: String) {
        try {
            // The voice changes only when the name differs from the current one and the engine has
            // an exact match. For example, name "" while a voice is set finds no match and keeps
            // the current voice.
            if (voiceName != voice?.name) {
                textToSpeech.voices.find { it.name == voiceName }?.also {
                    voice = it
                    textToSpeech.voice = it
                }
            }

            // Rate and pitch are set on the engine for every call, even when the text is blank,
            // and apply to speech queued after this point.
            textToSpeech.setSpeechRate(rate)
            textToSpeech.setPitch(pitch)

            if (!text.isBlank()) {
                val speechParams = Bundle().apply {
                    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
                }
                // QUEUE_ADD appends behind any speech in progress instead of interrupting it;
                // volume travels per utterance in the params bundle.
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, speechParams, destination)
            }
        } catch (t: Throwable) {
            sendSpeechError()
            DiagnosticLog.logException(11004, t)
        }
    }

    /**
     * The destination changes before the event is built, so this event and all later speech events
     * go to the new client.
     */
    fun sendParameters(dest: String) {
        try {
            destination = dest
            val jsonEvent = JSONObject().apply {
                put("dest", destination)
                put("name", "speechproxy:parameters")
                put("voices", JSONArray().apply {
                    // voices can be null, and the safe call then sends an empty list.
                    textToSpeech.voices?.forEach { voice ->
                        // Exclude voices that require a network connection
                        if (!voice.isNetworkConnectionRequired) {
                            put(JSONObject().apply {
                                put("name", voice.name)
                                put("lang", voice.locale)
                                put("quality", voice.quality)
                            })
                        }
                    }
                })

                // Supported rate and pitch ranges
                put("rate", JSONObject().apply {
                    // These ranges are fixed here and are not read from the engine.
                    put("min", 0.1)
                    put("max", 6.0)
                })

                put("pitch", JSONObject().apply {
                    put("min", 0.25)
                    put("max", 4.0)
                })
            }
            NautilusApp.getInstance().bridge.routeMessage(jsonEvent)
        } catch (t: Throwable) {
            sendSpeechError()
            DiagnosticLog.logException(11002, t)
        }
    }

    /**
     * Failures here are only logged and never routed again, because the other senders fall back to
     * this method when their own routing throws.
     */
    fun sendSpeechError() {
        try {
            val jsonEvent = JSONObject().apply {
                put("name", "speechproxy:error")
                put("dest", destination)
            }
            NautilusApp.getInstance().bridge.routeMessage(jsonEvent)
        } catch (t: Throwable) {
            DiagnosticLog.logException(11001, t)
        }
    }

    /**
     * Drops the current and queued utterances; the engine then calls onStop, which sends an end
     * event.
     */
    fun stop() {
        textToSpeech.stop()
    }

    private fun sendSpeechStart() {
        try {
            val jsonEvent = JSONObject().apply {
                put("name", "speechproxy:start")
                put("dest", destination)
            }

            NautilusApp.getInstance().bridge.routeMessage(jsonEvent)
        } catch (t: Throwable) {
            sendSpeechError()
            DiagnosticLog.logException(11007, t)
        }
    }

    private fun sendSpeechEnd() {
        try {
            val jsonEvent = JSONObject().apply {
                put("name", "speechproxy:end")
                put("dest", destination)
            }
            NautilusApp.getInstance().bridge.routeMessage(jsonEvent)
        } catch (t: Throwable) {
            sendSpeechError()
            DiagnosticLog.logException(11005, t)
        }
    }
}

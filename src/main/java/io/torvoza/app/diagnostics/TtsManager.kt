/*
 * Wraps the platform text-to-speech engine so callers can speak, stop, retune and shut it down,
 * with each step logged to DiagnosticLogStore. The engine starts asynchronously: the constructor
 * creates it, and onInit then decides readiness and installs the progress listener. Until then,
 * speak only logs that speech is unavailable. Each request gets its own utterance id, and its
 * audio byte count stays in audioBytes until a done, error or stop callback removes it.
 */
package io.torvoza.app.diagnostics

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class TtsManager(context: Context) : TextToSpeech.OnInitListener {
    private val managerId = UUID.randomUUID().toString()
    /**
     * Holds audio byte totals keyed by utterance id; an entry exists from an accepted speak
     * request until its done, error or stop callback, or until stop clears the map.
     */
    private val audioBytes = ConcurrentHashMap<String, AtomicLong>()
    private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    /**
     * Rate and pitch are kept here so that values set by configure before initialization are still
     * applied in onInit.
     */
    private var rate = 1.0f
    private var pitch = 1.0f

    init {
        DiagnosticLogStore.record("TTS_INITIALIZE", "manager=$managerId")
        tts = TextToSpeech(context.applicationContext, this)
    }

    override fun onInit(status: Int) {
        // setLanguage runs only after a successful init; its negative results mean the language is
        // missing or unsupported, so ready also needs a non-negative status.
        val languageStatus = if (status == TextToSpeech.SUCCESS) tts?.setLanguage(Locale.US) else null
        ready = status == TextToSpeech.SUCCESS && languageStatus != null && languageStatus >= 0
        if (ready) {
            tts?.setSpeechRate(rate)
            tts?.setPitch(pitch)
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {
                    DiagnosticLogStore.record("TTS_START", "id=$utteranceId")
                }

                override fun onDone(utteranceId: String) {
                    // Removing the entry reports the total and frees it at once; an id with no
                    // entry logs 0.
                    DiagnosticLogStore.record("TTS_DONE", "id=$utteranceId bytes=${audioBytes.remove(utteranceId)?.get() ?: 0L}")
                }

                @Deprecated("Required by UtteranceProgressListener")
                override fun onError(utteranceId: String) {
                    onError(utteranceId, TextToSpeech.ERROR)
                }

                override fun onError(utteranceId: String, errorCode: Int) {
                    audioBytes.remove(utteranceId)
                    DiagnosticLogStore.record("TTS_ERROR", "id=$utteranceId code=$errorCode")
                }

                override fun onAudioAvailable(utteranceId: String, audio: ByteArray) {
                    // Chunks for ids with no entry, for example after stop cleared the map, are
                    // not counted.
                    audioBytes[utteranceId]?.addAndGet(audio.size.toLong())
                }

                override fun onStop(utteranceId: String, interrupted: Boolean) {
                    audioBytes.remove(utteranceId)
                    DiagnosticLogStore.record("TTS_STOPPED", "id=$utteranceId interrupted=$interrupted")
                }
            })
        }
        DiagnosticLogStore.record("TTS_READY", "ready=$ready status=$status languageStatus=$languageStatus manager=$managerId")
    }

    fun speak(text: String) {
        if (!ready) {
            DiagnosticLogStore.record("TTS_UNAVAILABLE")
            return
        }
        // The sequence is shared by all instances, and managerId keeps ids from separate managers
        // apart, e.g. "torvoza-<uuid>-3".
        val id = "torvoza-$managerId-${sequence.incrementAndGet()}"
        audioBytes[id] = AtomicLong()
        val result = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        // A rejected request drops its entry right away, so only accepted utterances are tracked.
        if (result != TextToSpeech.SUCCESS) audioBytes.remove(id)
        DiagnosticLogStore.record("TTS_REQUEST", "id=$id result=$result rate=$rate pitch=$pitch")
    }

    fun stop() {
        tts?.stop()
        audioBytes.clear()
        DiagnosticLogStore.record("TTS_STOP_REQUEST")
    }

    fun configure(rate: Float, pitch: Float) {
        // Both values are clamped to 0.5–2.0, so configure(3f, 0.1f) stores rate 2.0 and pitch
        // 0.5.
        this.rate = rate.coerceIn(0.5f, 2.0f)
        this.pitch = pitch.coerceIn(0.5f, 2.0f)
        if (ready) {
            tts?.setSpeechRate(this.rate)
            tts?.setPitch(this.pitch)
        }
        DiagnosticLogStore.record("TTS_CONFIGURE", "rate=${this.rate} pitch=${this.pitch}")
    }

    fun shutdown() {
        // stop runs first so that pending byte totals are cleared; resetting ready afterwards
        // makes later speak calls log unavailability instead of touching the released engine.
        stop()
        tts?.shutdown()
        tts = null
        ready = false
        DiagnosticLogStore.record("TTS_SHUTDOWN")
    }

    private companion object {
        val sequence = AtomicLong()
    }
}

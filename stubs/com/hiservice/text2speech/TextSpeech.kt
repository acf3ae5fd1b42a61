/*
 * Stand-in for the SDK's text-to-speech module: the device's own engine,
 * android.speech.tts.TextToSpeech, speaks.
 */
package com.hiservice.text2speech

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

object TextSpeech {
    private var engine: TextToSpeech? = null
    private var initialized: CompletableDeferred<Boolean>? = null
    private var listener: UtteranceProgressListener? = null

    /** The one engine, made on first use; null when its init fails, and the next call tries again. */
    private suspend fun engine(context: Context): TextToSpeech? {
        val init = synchronized(this) {
            initialized ?: CompletableDeferred<Boolean>().also { init ->
                initialized = init
                engine = TextToSpeech(context.applicationContext) { init.complete(it == TextToSpeech.SUCCESS) }
                    .apply { listener?.let { setOnUtteranceProgressListener(it) } }
            }
        }
        if (init.await()) {
            return engine
        }
        synchronized(this) {
            if (initialized === init) {
                engine?.shutdown()
                engine = null
                initialized = null
            }
        }
        return null
    }

    suspend fun isLanguageAvailable(context: Context, locale: Locale): Boolean =
        engine(context)?.let { it.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE } == true

    suspend fun isSpeaking(context: Context): Boolean = engine(context)?.isSpeaking == true

    fun setUtteranceProgressListener(listener: UtteranceProgressListener) = synchronized(this) {
        this.listener = listener
        engine?.setOnUtteranceProgressListener(listener)
    }

    suspend fun speak(context: Context, text: String, locale: Locale): Boolean {
        val tts = engine(context) ?: return false
        if (tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
            return false
        }
        val utteranceId = UUID.randomUUID().toString()
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.SUCCESS
    }

    fun stopSpeak(): Boolean {
        val tts = synchronized(this) { engine } ?: return false
        tts.stop()
        return true
    }
}

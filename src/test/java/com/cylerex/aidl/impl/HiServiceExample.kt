/*
 * Prints what each binder method answers for one text and one target language, taken from the text
 * and language system properties or their defaults. It binds, registers en-US and the target
 * language as voices, and builds a callback that prints speech progress. It also makes an image of
 * the text for the OCR calls. All calls run inside onBinderThread, as a binder thread would run
 * them, so the main thread can report the TTS engine's init.
 */
package com.cylerex.aidl.impl

import android.os.Bundle
import com.hiservice.aidl.UtteranceProgressCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: a client app that calls each method of the binder with -Dtext and -Dlanguage. */
@RunWith(RobolectricTestRunner::class)
class HiServiceExample {

    @Test
    fun run() {
        val text = System.getProperty("text") ?: "Good morning, how are you today?"
        val language = System.getProperty("language") ?: "es"
        val service = HiServiceClient.bind()
        HiServiceClient.addVoices("en-US", language)
        val callback = object : UtteranceProgressCallback.Stub() {
            override fun onStart(utteranceId: String?) = println("callback onStart: $utteranceId")
            override fun onDone(utteranceId: String?) = println("callback onDone: $utteranceId")
            override fun onError(utteranceId: String?) = println("callback onError: $utteranceId")
        }
        val image = Bundle()
        image.putParcelable("extra_bitmap", HiServiceClient.textBitmap(listOf(text), 0))
        HiServiceClient.onBinderThread {
            val translation = service.translate(text, null, language)
            show("translate", translation)
            // The split falls after ., ! or ? followed by spaces, keeping the mark: "Hi. Bye!"
            // gives ["Hi.", "Bye!"].
            show("multiTranslate", service.multiTranslate(text.split(Regex("(?<=[.!?]) +")), null, language))
            show("languageIdentify", service.languageIdentify(text))
            show("isLanguageAvailable", service.isLanguageAvailable(language))
            service.registerUtteranceProgress(callback)
            // Speaks the translation, or the original text when the answer lacks it.
            show("speak", service.speak(translation.getString("translate_success_translation") ?: text, language))
            show("isSpeaking", service.isSpeaking())
            show("stopSpeak", service.stopSpeak())
            show("doOcrOnly", service.doOcrOnly(image))
            show("doChooseOcrOnly", service.doChooseOcrOnly(image))
            service.unregisterUtteranceProgress(callback)
        }
    }

    private fun show(call: String, answer: Any?) {
        // Non-Bundle answers, such as Booleans, print on one line.
        if (answer !is Bundle) return println("$call: $answer")
        println("$call:")
        // Sorted keys keep the output order stable, and arrays print as lists rather than as array
        // identities.
        for (key in answer.keySet().sorted()) {
            @Suppress("DEPRECATION")
            val value = answer.get(key)
            println("  $key = ${if (value is Array<*>) value.toList() else value}")
        }
    }
}

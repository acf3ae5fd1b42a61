/*
 * Checks each binder method through the bound service. JUnit makes a new instance for each test,
 * so each test binds a fresh HiService. events() reads the analytics events logged under the
 * DataAnalysis tag. State keys are expected to hold 0 on success and 1 on failure. Speech tests
 * register voices first and call through onBinderThread.
 */
package com.cylerex.aidl.impl

import android.os.Bundle
import android.os.DeadObjectException
import com.hiservice.aidl.HiServiceInterface
import com.hiservice.aidl.UtteranceProgressCallback
import com.hiservice.core.HaveFun
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HiServiceTest {

    private val service = HiServiceClient.bind()

    /**
     * Reading only messages under this tag keeps other logging out of the exact lists expected
     * below.
     */
    private fun events() = ShadowLog.getLogsForTag("DataAnalysis").map { it.msg }

    /**
     * A later bind with other credentials answers the same binder, yet re-initializes the SDK
     * entry with the new key, and that binder still translates.
     */
    @Test
    fun everyBindAnswersTheSameBinderOverTheSdkItInitialized() {
        val hiService = Robolectric.buildService(HiService::class.java).create().get()
        val first = hiService.onBind(HiServiceClient.intent("key-1", "secret-1"))
        val second = hiService.onBind(HiServiceClient.intent("key-2", "secret-2"))
        assertSame(first, second)
        assertEquals("key-2", HaveFun.instance().appKey)
        val translation = HiServiceInterface.Stub.asInterface(second).translate("Hello world", "en", "es")
        assertEquals("Hola Mundo", translation.getString("translate_success_translation"))
    }

    @Test
    fun translateIdentifiesTheSourceAndTranslates() {
        // A null source makes the service identify it, and the answer reports it as en.
        val result = service.translate("Good morning, how are you today?", null, "es")
        assertEquals(0, result.getInt("translate_state"))
        assertEquals("Buenos días, cómo eres hoy?", result.getString("translate_success_translation"))
        assertEquals("en", result.getString("translate_success_source_language"))
        assertEquals(listOf("TR_translate_success"), events())
    }

    @Test
    fun translateFailures() {
        // There is no en-fr pair: the test expects state 1, a message naming the missing eng-fra
        // mode, and no translation key.
        val missingPair = service.translate("Hello", "en", "fr")
        assertEquals(1, missingPair.getInt("translate_state"))
        assertTrue(missingPair.getString("translate_failure_message")!!.contains("Mode eng-fra does not exist"))
        assertNull(missingPair.getString("translate_success_translation"))
        assertEquals(listOf("TR_translate_fail"), events())

        // Digits give no source language, so a null source fails with this message.
        val unidentified = service.translate("12345", null, "es")
        assertEquals(1, unidentified.getInt("translate_state"))
        assertEquals("The source language can't be identified", unidentified.getString("translate_failure_message"))
    }

    @Test
    fun multiTranslateTranslatesEachTextInOrder() {
        val result = service.multiTranslate(listOf("Hello world", "Good morning"), null, "es")
        assertEquals(0, result.getInt("translate_state"))
        assertArrayEquals(
            arrayOf("Hola Mundo", "Buenos días"),
            result.getStringArray("translate_success_translation")
        )
    }

    @Test
    fun languageIdentify() {
        val english = service.languageIdentify("Good morning, how are you today?")
        assertEquals(0, english.getInt("language_id_state"))
        assertEquals("en", english.getString("language_id_success_language"))
        val digits = service.languageIdentify("12345")
        assertEquals(1, digits.getInt("language_id_state"))
        assertEquals("unIdentify", digits.getString("language_id_failure_message"))
    }

    /**
     * Turns each progress call into a "start <id>", "done <id>" or "error <id>" string for on.
     */
    private fun callback(on: (String) -> Unit) = object : UtteranceProgressCallback.Stub() {
        override fun onStart(utteranceId: String) = on("start $utteranceId")
        override fun onDone(utteranceId: String) = on("done $utteranceId")
        override fun onError(utteranceId: String) = on("error $utteranceId")
    }

    /**
     * A callback that throws DeadObjectException, as a dead client's would, must not keep the live
     * one from hearing start and done.
     */
    @Test
    fun speakReportsProgressToRegisteredCallbacksInTheDevicesVoices() {
        HiServiceClient.addVoices("en-US")
        val events = mutableListOf<String>()
        val callback = callback { events += it }
        service.registerUtteranceProgress(callback)
        service.registerUtteranceProgress(callback { throw DeadObjectException() })
        // Runs through onBinderThread so that the engine's init is reported and its posts run.
        assertTrue(HiServiceClient.onBinderThread { service.speak("Hello", "en-US") })
        // The service makes the utterance id, so the test reads it back from the first event.
        val id = events.first().removePrefix("start ")
        assertEquals(listOf("start $id", "done $id"), events)

        // Another proxy of the same binder, as a second incoming call would bring.
        service.unregisterUtteranceProgress(object : UtteranceProgressCallback by callback {})
        assertTrue(HiServiceClient.onBinderThread { service.speak("Hello", "en-US") })
        assertEquals(2, events.size)
        assertTrue(service.stopSpeak())

        // Only en-US was registered as a voice, so fr is unavailable and speak refuses it.
        HiServiceClient.onBinderThread {
            assertTrue(service.isLanguageAvailable("en-US"))
            assertFalse(service.isLanguageAvailable("fr"))
            assertFalse(service.speak("Bonjour", "fr"))
        }
    }

    /**
     * The image is drawn turned 90 degrees counterclockwise, and extra_rotation gives the 90
     * degrees that the service turns it back; doOcrOnly joins lines with a space, doChooseOcrOnly
     * with a newline.
     */
    @Test
    fun ocrReadsTheImageTurnedUpright() {
        val lines = listOf("Hello world", "Good morning")
        val image = Bundle().apply {
            putParcelable("extra_bitmap", HiServiceClient.textBitmap(lines, 90))
            putInt("extra_rotation", 90)
            putString("extra_source_language", "en")
        }
        assertEquals("Hello world Good morning", service.doOcrOnly(image)!!.getString("extra_vision_result"))
        assertEquals("Hello world\nGood morning", service.doChooseOcrOnly(image)!!.getString("extra_vision_result"))

        assertNull(service.doOcrOnly(Bundle()))
        // With fr as the source language, the text is expected to read as empty rather than fail.
        image.putString("extra_source_language", "fr")
        assertEquals("", service.doOcrOnly(image)!!.getString("extra_vision_result"))
    }
}

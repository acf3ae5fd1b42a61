/*
 * Plays Android and a client app for the example and the tests. bind creates a HiService under
 * Robolectric and binds it with a key-and-secret intent. Only the locales given to addVoices count
 * as available to the shadow TTS engine. Speech calls go through onBinderThread, where the main
 * thread reports the engine's init and runs what it posts. textBitmap draws the images that the
 * OCR calls read.
 */
package com.cylerex.aidl.impl

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.hiservice.aidl.HiServiceInterface
import java.util.Locale
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** What the example client and the tests share: they play Android and a client app. */
object HiServiceClient {

    fun bind(): HiServiceInterface {
        // create() runs onCreate before onBind, the order Android keeps.
        val service = Robolectric.buildService(HiService::class.java).create().get()
        return HiServiceInterface.Stub.asInterface(service.onBind(intent("example-key", "example-secret")))
    }

    fun intent(appKey: String, appSecret: String): Intent =
        Intent(HiServiceInterface::class.java.name).putExtra("app_key", appKey).putExtra("app_secret", appSecret)

    fun addVoices(vararg languages: String) =
        languages.forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it)) }

    /**
     * Runs [call] on a worker thread, as a binder thread does, while the main thread reports the
     * TTS engine's init and runs what the engine posts.
     */
    fun <T> onBinderThread(call: () -> T): T {
        var result: Result<T>? = null
        val worker = thread { result = runCatching(call) }
        while (worker.isAlive) {
            // Success is reported every round, so an engine made at any point of the call still
            // gets its init.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The worker has ended, so result is set; getOrThrow rethrows the call's failure, failed
        // assertions included, on the test thread.
        return result!!.getOrThrow()
    }

    /** The lines drawn black on white, then turned [rotation] degrees counterclockwise. */
    fun textBitmap(lines: List<String>, rotation: Int): Bitmap {
        val paint = Paint().apply { textSize = 40f; color = Color.BLACK }
        // The widest line plus a 40-pixel margin on each side; an empty list throws from maxOf.
        val width = lines.maxOf { paint.measureText(it) }.toInt() + 80
        // Each line takes 60 pixels, plus 60 spare: two lines give a height of 180, with baselines
        // at 70 and 130.
        val bitmap = Bitmap.createBitmap(width, lines.size * 60 + 60, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 70f + i * 60, paint) }
        // Android turns positive angles clockwise, so the negated angle turns the image
        // counterclockwise.
        val matrix = Matrix().apply { postRotate(-rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}

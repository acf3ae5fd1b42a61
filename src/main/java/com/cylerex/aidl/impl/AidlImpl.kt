/*
 * Serves binder calls from other processes for translation, language identification,
 * text-to-speech and text recognition. Each call forwards to the HaveFun instance, a top-level
 * helper or TextSpeech, and packs the outcome into a Bundle with fixed keys or returns a Boolean.
 * Suspending work runs inside runBlocking, so the calling binder thread waits until the result is
 * ready. Speech progress comes from one UtteranceProgressListener, set on each speak call, which
 * fans every event out to the remote callbacks in a shared set. The register and unregister
 * methods change that set under its monitor, and onBind passes the intent's key and secret extras
 * to HaveFun.initialization.
 */
package com.cylerex.aidl.impl

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.RemoteException
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.core.os.bundleOf
import com.hiservice.aidl.HiServiceInterface
import com.hiservice.aidl.UtteranceProgressCallback
import com.hiservice.core.HaveFun
import com.hiservice.languageid.LanguageIdentify
import com.hiservice.languageid.identifyLanguage
import com.hiservice.logevent.DataAnalysisHelper
import com.hiservice.text2speech.TextSpeech
import com.hiservice.textrecognize.visionChooseRecognizes
import com.hiservice.textrecognize.visionRecognize
import com.hiservice.translate.multiTranslate
import com.hiservice.translate.translate
import java.io.IOException
import java.util.HashSet
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * The context passed in is used for every analytics event and for the TTS and
 * language-identification calls.
 */
class AidlImpl(private val applicationContext: Context) : HiServiceInterface.Stub() {

    companion object {
        private const val TAG = "HiService"
    }

    /**
     * Always returns translate_state, and the three other keys are always written. Example:
     * isSuccess true but empty text gives state 1, the result's message as failure text, and a
     * TR_translate_fail event.
     */
    override fun translate(text: String, sourceLanguage: String?, targetLanguage: String): Bundle {
        Log.d(
            TAG,
            "translate#start#text=$text  sourceLanguage=$sourceLanguage  targetLanguage=$targetLanguage"
        )
        return try {
            val translateResult =
                HaveFun.instance().translate(sourceLanguage, targetLanguage, text)
            // 0 = success, 1 = failure
            val state = if (translateResult.isSuccess && !(translateResult.result?.text.isNullOrEmpty())) {
                0
            } else {
                1
            }
            // Translation and source are read whatever the state, so a state 1 Bundle can still
            // carry values from a partial result.
            val translation = translateResult.result?.text
            val errorMessage = if (state == 0) {
                null
            } else {
                translateResult.message
            }
            val source = translateResult.result?.source
            Log.d(
                TAG,
                "translate#finish#text=$text  state=$state  translation=$translation  errorMessage=$errorMessage  source=$source"
            )
            DataAnalysisHelper.logEvent(
                applicationContext,
                if (state == 0) "TR_translate_success" else "TR_translate_fail"
            )
            bundleOf(
                "translate_state" to state,
                "translate_success_translation" to translation,
                "translate_failure_message" to errorMessage,
                "translate_success_source_language" to source
            )
        } catch (e: IOException) {
            // IO failures log the fail event with errorcode 1, and other exceptions log it without
            // parameters. Both return only the state and the message.
            e.printStackTrace()
            val state = 1
            val errorMessage = e.message
            DataAnalysisHelper.logEvent(
                applicationContext,
                "TR_translate_fail",
                hashMapOf("errorcode" to "1")
            )
            bundleOf(
                "translate_state" to state,
                "translate_failure_message" to errorMessage
            )
        } catch (e: Exception) {
            e.printStackTrace()
            val state = 1
            val errorMessage = e.message
            DataAnalysisHelper.logEvent(
                applicationContext,
                "TR_translate_fail"
            )
            bundleOf(
                "translate_state" to state,
                "translate_failure_message" to errorMessage
            )
        }
    }

    /**
     * Success needs only a non-null texts array, so an empty array still gives state 0. No
     * analytics event is logged on any path here.
     */
    override fun multiTranslate(texts: List<String>, sourceLanguage: String?, targetLanguage: String): Bundle {
        // Converting to an array lets the list be spread into the vararg parameter of
        // multiTranslate.
        val text = texts.toTypedArray()
        Log.d(
            TAG,
            "translate#start#text=$texts  sourceLanguage=$sourceLanguage  targetLanguage=$targetLanguage"
        )
        return try {
            val translateResult =
                HaveFun.instance().multiTranslate(sourceLanguage, targetLanguage, *text)
            // 0 = success, 1 = failure
            val state = if (translateResult.isSuccess && translateResult.result?.texts != null) {
                0
            } else {
                1
            }
            val translation = translateResult.result?.texts
            val errorMessage = if (state == 0) {
                null
            } else {
                translateResult.message
            }
            Log.d(
                TAG,
                "translate#finish#text=$texts  state=$state  translation=${translation?.toList()}  errorMessage=$errorMessage"
            )
            val source = translateResult.result?.source

            bundleOf(
                "translate_state" to state,
                "translate_success_translation" to translation,
                "translate_failure_message" to errorMessage,
                "translate_success_source_language" to source
            )
        } catch (e: Exception) {
            e.printStackTrace()
            val state = 1
            val errorMessage = e.message
            bundleOf(
                "translate_state" to state,
                "translate_failure_message" to errorMessage
            )
        }
    }

    /**
     * State 0 comes only from a Success result, which also supplies the language code. Every other
     * result gives state 1 with no language. Only UnIdentify sets the message "unIdentify", so
     * other failure kinds return state 1 with a null message.
     */
    override fun languageIdentify(text: String): Bundle {
        return runBlocking {
            val result = identifyLanguage(HaveFun.instance(), applicationContext, text)

            val state: Int
            if (result is LanguageIdentify.Success) {
                DataAnalysisHelper.logEvent(applicationContext, "TR_lan_identify_sucess")
                state = 0
            } else {
                DataAnalysisHelper.logEvent(applicationContext, "TR_lan_identify_fail")
                state = 1
            }
            val language = if (result is LanguageIdentify.Success) {
                result.languageCode
            } else {
                null
            }
            val errorMessage = if (result is LanguageIdentify.UnIdentify){
                "unIdentify"
            } else {
                null
            }
            Log.d(TAG, "languageIdentify#complate#language=$language   errorMessage=$errorMessage")
            bundleOf(
                "language_id_state" to state,
                "language_id_success_language" to language,
                "language_id_failure_message" to errorMessage
            )
        }
    }

    /**
     * The argument is read as a BCP 47 tag, so "zh-CN" becomes language zh with country CN. The
     * availability result also picks which analytics event is logged.
     */
    override fun isLanguageAvailable(language: String): Boolean {
        val result = runBlocking {
            TextSpeech.isLanguageAvailable(applicationContext, Locale.forLanguageTag(language))
        }
        if (result) {
            DataAnalysisHelper.logEvent(applicationContext, "TR_TTS_lan_available_success")
        } else {
            DataAnalysisHelper.logEvent(applicationContext, "TR_TTS_lan_available_fail")
        }
        return result
    }

    override fun isSpeaking(): Boolean {
        // Blocks the binder thread until TextSpeech reports whether speech is in progress.
        return runBlocking {
            TextSpeech.isSpeaking(applicationContext)
        }
    }

    /**
     * Shared between binder threads that register or unregister and the TTS thread that delivers
     * progress events. Iteration, addition and removal hold this set's monitor.
     */
    private val utteranceProgressCallbackSet: MutableSet<UtteranceProgressCallback> = HashSet()

    /**
     * This one listener serves every client. Each event is passed to every registered callback
     * while the set's monitor is held, and a RemoteException from one client is swallowed so the
     * rest still get the event.
     */
    private val onUtteranceProgressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            synchronized(utteranceProgressCallbackSet) {
                utteranceProgressCallbackSet.forEach {
                    try { it.onStart(utteranceId) } catch (e: RemoteException) {}
                }
            }
        }

        override fun onDone(utteranceId: String?) {
            synchronized(utteranceProgressCallbackSet) {
                utteranceProgressCallbackSet.forEach {
                    try { it.onDone(utteranceId) } catch (e: RemoteException) {}
                }
            }
            // Logged once per finished utterance, however many callbacks are registered.
            DataAnalysisHelper.logEvent(applicationContext, "TR_speak_success")
            println("UtteranceProgressListener222#onDone#utteranceId=$utteranceId  utteranceProgressListener=${utteranceProgressCallbackSet.isEmpty()}")
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            synchronized(utteranceProgressCallbackSet) {
                utteranceProgressCallbackSet.forEach {
                    try { it.onError(utteranceId) } catch (e: RemoteException) {}
                }
            }
        }
    }

    override fun speak(text: String, language: String): Boolean {
        // The fan-out listener is set before every utterance, so this utterance's events reach the
        // registered callbacks. The Boolean returned is whatever TextSpeech.speak reports.
        return runBlocking {
            TextSpeech.setUtteranceProgressListener(
                onUtteranceProgressListener
            )
            TextSpeech.speak(applicationContext, text, Locale.forLanguageTag(language))
        }
    }

    override fun stopSpeak(): Boolean {
        // The stop event is logged before stopping, whether or not stopSpeak then succeeds.
        DataAnalysisHelper.logEvent(applicationContext, "TR_stop_speak")
        return TextSpeech.stopSpeak()
    }

    override fun registerUtteranceProgress(callback: UtteranceProgressCallback?) {
        if (callback != null) {
            // Null callbacks are ignored; a binder already registered isn't added again.
            synchronized(utteranceProgressCallbackSet) {
                // Comparing binders rather than interface objects catches the same remote callback
                // arriving wrapped in a different proxy object.
                if (utteranceProgressCallbackSet.none { it.asBinder() == callback.asBinder() }) {
                    utteranceProgressCallbackSet.add(callback)
                }
            }
        }
        synchronized(utteranceProgressCallbackSet) {
            println("UtteranceProgressListener#registerUtteranceProgress#callback=$callback  ${utteranceProgressCallbackSet.size}  ${utteranceProgressCallbackSet.firstOrNull()}")
        }
    }

    override fun unregisterUtteranceProgress(callback: UtteranceProgressCallback?) {
        synchronized(utteranceProgressCallbackSet) {
            println("UtteranceProgressListener#unregisterUtteranceProgress#callback=$callback  ${utteranceProgressCallbackSet.size}  ${utteranceProgressCallbackSet.firstOrNull()}")
        }
        // Drops the registrations whose binder matches the given callback
        if (callback != null) {
            // Matching by binder lets a client unregister with a different proxy for the same
            // callback. An unknown binder leaves the set unchanged.
            val binder = callback.asBinder()
            synchronized(utteranceProgressCallbackSet) {
                utteranceProgressCallbackSet.removeAll { it.asBinder() == binder }
            }
        }

    }

    /**
     * Returns null when the bundle or its extra_bitmap is absent. Otherwise it always returns a
     * Bundle with extra_vision_result, which is an empty string if recognition throws.
     */
    override fun doOcrOnly(bundle: Bundle?): Bundle? {
        // A missing bundle or a missing key both give rotation 0, since getInt defaults to 0.
        val rotation = bundle?.getInt("extra_rotation") ?: 0
        val bitmap = bundle?.getParcelable<Bitmap>("extra_bitmap")
        return if (bitmap != null) {
            val sourceLanguage: String =
                bundle?.getString("extra_source_language") ?: Locale.ENGLISH.language
            Log.d(TAG, "rotation=$rotation  bitmap=$bitmap  sourceLanguage=$sourceLanguage")
            try {
                DataAnalysisHelper.logEvent(applicationContext, "TR_do_ocr")
                val visionResult: String =
                    HaveFun.instance().visionRecognize(bitmap, rotation, sourceLanguage)

                Log.d(TAG, "visionResult=$visionResult")
                bundleOf(
                    "extra_vision_result" to visionResult
                )
            } catch (e: Exception) {
                e.printStackTrace()
                bundleOf(
                    "extra_vision_result" to "",
                )
            }
        } else {
            null
        }
    }

    /**
     * Uses the same inputs, defaults and null rule as doOcrOnly, but calls visionChooseRecognizes
     * and logs no TR_do_ocr event. On an exception it stores an empty string under the same key.
     */
    override fun doChooseOcrOnly(bundle: Bundle?): Bundle? {
        Log.d(TAG, "doChooseOcrOnly.....")
        val rotation = bundle?.getInt("extra_rotation") ?: 0
        val bitmap = bundle?.getParcelable<Bitmap>("extra_bitmap")
        return if (bitmap != null) {
            val sourceLanguage: String =
                bundle?.getString("extra_source_language") ?: Locale.ENGLISH.language
            Log.d(TAG, "rotation=$rotation  bitmap=$bitmap  sourceLanguage=$sourceLanguage")
            try {
                val visionResult =
                    HaveFun.instance().visionChooseRecognizes(bitmap, rotation, sourceLanguage)
                Log.d(TAG, "visionResult=$visionResult")
                bundleOf(
                    "extra_vision_result" to visionResult
                )
            } catch (e: Exception) {
                e.printStackTrace()
                bundleOf(
                    "extra_vision_result" to "",
                )
            }
        } else {
            null
        }
    }

    fun onBind(intent: Intent) {
        // Absent extras become empty strings, so initFunCore always receives non-null values.
        val appKey = intent.getStringExtra("app_key") ?: ""
        val appSecret = intent.getStringExtra("app_secret") ?: ""
        initFunCore(appKey, appSecret)
    }

    fun initFunCore(appKey: String, appSecret: String) {
        // Forwards the stored application context with the key and secret to
        // HaveFun.initialization, and nothing here checks the values first.
        HaveFun.initialization(applicationContext, appKey, appSecret)
    }
}

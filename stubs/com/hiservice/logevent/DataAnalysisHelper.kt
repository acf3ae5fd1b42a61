/*
 * Plain stand-in for the SDK's analytics service, which is not rebuilt here: each event goes to
 * the Android log.
 */
package com.hiservice.logevent

import android.content.Context
import android.util.Log

object DataAnalysisHelper {
    fun logEvent(context: Context, eventName: String, params: Map<String, String>? = null) {
        Log.i("DataAnalysis", if (params == null) eventName else "$eventName $params")
    }
}

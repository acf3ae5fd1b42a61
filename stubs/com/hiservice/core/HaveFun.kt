/*
 * Stand-in for the HiService SDK's entry: it holds the application context and the app's
 * credentials. The vendor's server, which checks them, is not rebuilt here.
 */
package com.hiservice.core

import android.content.Context

class HaveFun private constructor(val context: Context, val appKey: String, val appSecret: String) {
    companion object {
        @Volatile
        private var current: HaveFun? = null

        fun initialization(context: Context, appKey: String, appSecret: String) {
            current = HaveFun(context.applicationContext, appKey, appSecret)
        }

        fun instance(): HaveFun = current ?: throw IllegalStateException("HaveFun is not initialized")
    }
}

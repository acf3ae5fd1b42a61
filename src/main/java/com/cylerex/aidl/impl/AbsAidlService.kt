/*
 * Base bound service that lazily builds one AidlImpl from the application context and returns that
 * same binder from every bind.
 */
package com.cylerex.aidl.impl

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class AbsAidlService : Service() {

    protected val hiBinder by lazy {
        AidlImpl(applicationContext)
    }

    override fun onBind(intent: Intent): IBinder {
        // Each bind intent reaches the binder before it is returned.
        hiBinder.onBind(intent)
        return hiBinder
    }
}

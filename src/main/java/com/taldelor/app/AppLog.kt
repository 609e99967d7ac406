package com.taldelor.app

import android.util.Log

/** The app's own warnings, written to the system log under one tag. */
object AppLog {
    private const val TAG = "Taldelor"

    /**
     * Java callers write AppLog.w(...) without going through INSTANCE.
     */
    @JvmStatic
    fun w(message: String) {
        Log.w(TAG, message)
    }
}

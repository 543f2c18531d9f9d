// Stand-in for Firebase Analytics, which is not served here: each event goes to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }

    companion object {
        /**
         * Returns a new object each call; the real one is shared.
         */
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}

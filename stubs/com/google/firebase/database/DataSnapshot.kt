// Stand-in for Firebase Realtime Database (see FirebaseDatabase.kt): the value at a path.
package com.google.firebase.database

class DataSnapshot internal constructor(val value: Any?) {
    val childrenCount: Long
        get() = (value as? Map<*, *>)?.size?.toLong() ?: 0
}

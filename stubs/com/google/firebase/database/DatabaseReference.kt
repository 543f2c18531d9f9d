// Stand-in for Firebase Realtime Database (see FirebaseDatabase.kt): a path in the in-memory tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    fun child(pathString: String) =
        DatabaseReference(database, path + pathString.split("/").filter { it.isNotEmpty() })

    /** The data is only in memory, so there is nothing to keep synced. */
    fun keepSynced(keepSynced: Boolean) {}

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(path, listener)

    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        // Completed at once, where the real write completes only after the server confirms it.
        return Tasks.forResult(null)
    }
}

// Stand-in for Firebase Authentication (see FirebaseAuth.kt): a signed-up user with its profile.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor() {
    val uid: String = UUID.randomUUID().toString().replace("-", "")
    var displayName: String? = null
        private set
    var photoUrl: Uri? = null
        private set

    /** Keeps the fields that the request sets. */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        if (request.displayName != null) displayName = request.displayName
        if (request.photoUri != null) photoUrl = request.photoUri
        // Completes at once, where the real update is a server call that completes later.
        return Tasks.forResult(null)
    }
}

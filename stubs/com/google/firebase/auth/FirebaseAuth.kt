// Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: accounts live in
// memory for this process. Results come back as completed play-services Tasks, and auth state listeners
// are called on the main thread.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val password: String?, val user: FirebaseUser)

    /** Keyed by e-mail, or by provider and token for credential sign-ins. */
    private val accounts = HashMap<String, Account>()
    private val listeners = ArrayList<AuthStateListener>()
    private val mainThread = Handler(Looper.getMainLooper())

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.containsKey(email))
            return Tasks.forException(Exception("The email address is already in use by another account."))
        val account = Account(password, FirebaseUser())
        accounts[email] = account
        return signIn(account.user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
            ?: return Tasks.forException(Exception("There is no user record corresponding to this e-mail."))
        if (account.password != password)
            return Tasks.forException(Exception("The password is invalid."))
        return signIn(account.user)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Any token is accepted unchecked, where the real service verifies it with the provider.
        val key = credential.provider + ":" + credential.token
        return signIn(accounts.getOrPut(key) { Account(null, FirebaseUser()) }.user)
    }

    fun signOut() {
        // No listener is told here, while the real signOut calls every AuthStateListener.
        currentUser = null
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        notify(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        listeners.forEach { notify(it) }
        return Tasks.forResult(AuthResult())
    }

    private fun notify(listener: AuthStateListener) {
        mainThread.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance() = instance
    }
}

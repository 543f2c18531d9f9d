// Stand-in for Firebase Authentication (see FirebaseAuth.kt): a provider's token, and the providers
// that make one, and the result of a sign-in.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val provider: String, internal val token: String?)

object GoogleAuthProvider {
    /**
     * The accessToken is ignored here; only idToken keys the account.
     */
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential("google.com", idToken)
}

object FacebookAuthProvider {
    fun getCredential(accessToken: String) = AuthCredential("facebook.com", accessToken)
}

class AuthResult internal constructor()

/*
 * Helpers shared by the tests. idle() drains the main looper, so posted callbacks run before an
 * assert. database() and valueAt() use the process-wide FirebaseDatabase. signInNewUser() leaves a
 * fresh account signed in.
 */
package com.seltaria.thairecipes

import android.os.Looper
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dil.thai_recipe.R
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The latest toast's text, from the app's toast_layout or a plain toast. */
fun toastText(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.textToast)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()

fun database(path: String) = FirebaseDatabase.getInstance().reference.child(path)

/**
 * Gets a value only when onDataChange runs before addValueEventListener returns, as
 * FirebaseDatabase.listen does; otherwise it returns null.
 */
fun valueAt(path: String): Any? {
    var value: Any? = null
    database(path).addValueEventListener(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) { value = dataSnapshot.value }
        override fun onCancelled(databaseError: DatabaseError) {}
    })
    return value
}

/** Signs in a new e-mail user; the stand-in's accounts last for the whole test run. */
fun signInNewUser(): FirebaseUser {
    val auth = FirebaseAuth.getInstance()
    // A random address makes each call a new account, since an address used earlier in the run
    // fails as already in use.
    auth.createUserWithEmailAndPassword(UUID.randomUUID().toString() + "@test.example", "secret")
    idle()
    // Throws if the sign-up did not sign anyone in.
    return auth.currentUser!!
}

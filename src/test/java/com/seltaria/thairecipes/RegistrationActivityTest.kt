/*
 * Robolectric tests of the sign-in screen against FirebaseAuth. They cover email sign-in, the
 * registration dialog, Google and Facebook results fed to onActivityResult, and closing. setUp
 * signs out and builds a fresh screen, so each test begins signed out on an open screen. Any
 * successful sign-in must finish the screen; a failure must toast the auth error and leave the
 * screen open.
 */
package com.seltaria.thairecipes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.internal.CallbackManagerImpl
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import dil.thai_recipe.R
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val auth = FirebaseAuth.getInstance()
    private lateinit var activity: RegistrationActivity

    @Before
    fun setUp() {
        // A signed-in user makes the screen finish as soon as it is set up, so every test starts
        // signed out.
        auth.signOut()
        // Started before the screen is built, so the Facebook SDK is initialized when
        // RegistrationActivity is created.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, app.packageName + ".FacebookInitProvider")
        activity = Robolectric.setupActivity(RegistrationActivity::class.java)
        idle()
    }

    /**
     * Fills both fields and presses the sign-in button, as a user would.
     */
    private fun signInWith(email: String, password: String) {
        activity.findViewById<EditText>(R.id.textEmail).setText(email)
        activity.findViewById<EditText>(R.id.textPassword).setText(password)
        activity.findViewById<android.view.View>(R.id.registerButton).performClick()
        idle()
    }

    @Test
    fun emailSignInChecksFieldsTrimsTheEmailAndClosesOnSuccess() {
        // Each empty field has its own toast.
        signInWith("", "secret")
        assertEquals(app.getString(R.string.textNoEmail), toastText())
        signInWith("cook@test.example", "")
        assertEquals(app.getString(R.string.textNoPassword), toastText())

        auth.createUserWithEmailAndPassword("cook@test.example", "secret")
        auth.signOut()
        // The password is not trimmed: a leading space makes it wrong, the auth error text is
        // toasted and the screen stays open.
        signInWith("cook@test.example", " secret")
        assertEquals("The password is invalid.", toastText())
        assertNull(auth.currentUser)
        assertFalse(activity.isFinishing)

        // The email is trimmed, so surrounding spaces still sign in, and success finishes the
        // screen.
        signInWith("  cook@test.example ", "secret")
        assertTrue(auth.currentUser != null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registrationDialogCreatesTheAccountWithItsUsername() {
        activity.findViewById<android.view.View>(R.id.buttonRegEmail).performClick()
        // The email-registration button opens a dialog with its own username, email, password and
        // register fields.
        val dialog = ShadowDialog.getLatestDialog()
        fun fill(username: String, email: String) {
            dialog.findViewById<EditText>(R.id.textUsername).setText(username)
            dialog.findViewById<EditText>(R.id.textEmail).setText(email)
            dialog.findViewById<EditText>(R.id.textPassword).setText("secret")
            dialog.findViewById<android.view.View>(R.id.registerButton).performClick()
            idle()
        }
        fill("", "new@test.example")
        assertEquals(app.getString(R.string.textNoUsername), toastText())

        // An account created directly and then signed out makes this address taken, so the dialog
        // stays up and shows the error.
        auth.createUserWithEmailAndPassword("taken@test.example", "secret")
        auth.signOut()
        fill("Nok", "taken@test.example")
        assertEquals("The email address is already in use by another account.", toastText())
        assertTrue(dialog.isShowing)

        // A leading space in the email is trimmed here too; the new account's display name is the
        // username, and both the dialog and the screen close.
        fill("Nok", " new@test.example")
        assertEquals("Nok", auth.currentUser!!.displayName)
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registrationDialogCancels() {
        activity.findViewById<android.view.View>(R.id.buttonRegEmail).performClick()
        // The cancel button alone dismisses the dialog.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.buttonCancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun googleSignInUsesTheAccountsIdTokenAndPhoto() {
        activity.findViewById<android.view.View>(R.id.buttonGoogle).performClick()
        // The Google button starts its sign-in for result with request code 1, the code the
        // results below use.
        assertEquals(1, shadowOf(activity).nextStartedActivityForResult.requestCode)

        // A cancelled result leaves the user signed out.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, Intent())
        idle()
        assertNull(auth.currentUser)

        val photo = Uri.parse("https://photos.test.example/cook.jpg")
        // The account is built by reflection through a non-public constructor and carries the id
        // token and the photo URI the assertions check.
        val account = GoogleSignInAccount::class.java.getDeclaredConstructor(Int::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, Uri::class.java, String::class.java,
            Long::class.java, String::class.java, List::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
            .newInstance(3, "42", "google-id-token", "cook@test.example", "Cook", photo, null, 0L, "42",
                listOf<Scope>(), null, null)
        // The result intent pairs the account with a success status.
        val result = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        activity.onActivityResult(1, Activity.RESULT_OK, result)
        idle()
        // The new user's photo comes from the Google account.
        assertEquals(photo, auth.currentUser!!.photoUrl)
        val user = auth.currentUser
        auth.signOut()
        // Signing in again with a credential from the same id token returns the same user, so that
        // token created the account.
        auth.signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential("google-id-token", null))
        assertEquals(user, auth.currentUser)
    }

    @Test
    fun facebookLoginSignsInWithTheTokenAndProfilePicture() {
        activity.findViewById<android.view.View>(R.id.buttonFacebookCustom).performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        // Facebook login is started for result with the SDK's login request code.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login.requestCode)

        // Expiry dates at Long.MAX_VALUE keep the token from ever counting as expired; user id
        // 1001 determines the expected photo address.
        val token = AccessToken("fb-token", app.getString(R.string.facebook_app_id), "1001", listOf("email", "public_profile"),
            null, null, AccessTokenSource.WEB_VIEW, Date(Long.MAX_VALUE), Date(), Date(Long.MAX_VALUE))
        val requestClass = Class.forName("com.facebook.login.LoginClient\$Request")
        val request = requestClass.getDeclaredConstructor(LoginBehavior::class.java, Set::class.java,
            DefaultAudience::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
            .newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email", "public_profile"), DefaultAudience.FRIENDS,
                "rerequest", token.applicationId, "auth-id")
        // LoginClient's request and token result are built by reflection through non-public
        // members, then passed back under the login result extra.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", requestClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as android.os.Parcelable
        activity.onActivityResult(login.requestCode, Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", result))
        idle()
        // The photo must be the large profile picture address for user id 1001, and success
        // finishes the screen.
        assertEquals(Uri.parse("https://graph.facebook.com/1001/picture?type=large"), auth.currentUser!!.photoUrl)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signedInUserSeesTheScreenCloseAndTheCloseIconGoesBack() {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)

        signInNewUser()
        // With a user already signed in, a new screen finishes on its own.
        val again = Robolectric.setupActivity(RegistrationActivity::class.java)
        idle()
        assertTrue(again.isFinishing)
    }
}

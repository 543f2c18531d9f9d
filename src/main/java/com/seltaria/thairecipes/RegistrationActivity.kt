/*
 * Signs a user in, or creates an account, with Firebase Authentication through Google, Facebook or
 * email and password. The Google button launches the Google sign-in intent, and onActivityResult
 * passes the account to firebaseAuthWithGoogle, which turns its ID token into a Firebase
 * credential and copies the Google photo onto the profile. Facebook results come back through
 * onActivityResult into callbackManager, whose success callback stores a picture URI before
 * signInWithFacebook uses it. The email form on the screen signs in, while the email dialog
 * creates an account and sets its display name. An auth state listener, added in onStart and
 * removed in onStop, leaves the screen once any user is signed in, so onCreate must first set up
 * auth and that listener.
 */
package com.seltaria.thairecipes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import dil.thai_recipe.R

class RegistrationActivity : AppCompatActivity() {
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    private var emailDialog: Dialog? = null
    private lateinit var googleSignInClient: GoogleSignInClient
    private var callbackManager: CallbackManager? = null
    private var facebookLoginButton: LoginButton? = null
    private var customFacebookButton: RelativeLayout? = null
    /**
     * onActivityResult routes only this request code to the Google handler; every other code goes
     * to the Facebook callbackManager.
     */
    private var signInRequestCode: Int = 1
    /**
     * Set to this when the activity is built and again in onCreate; showToast uses it to build and
     * inflate the toast.
     */
    private var context: Context = this
    /**
     * Written by the Facebook onSuccess callback just before it calls signInWithFacebook, which
     * reads it. It stays null until the first Facebook login.
     */
    private var photoUri: Uri? = null
    private lateinit var auth: FirebaseAuth

    /**
     * The Facebook and Google profile-update listeners have empty bodies, so the outcome of those
     * updates is ignored.
     */
    private val facebookProfileListener: OnCompleteListener<Void> = OnCompleteListener<Void> {
    }
    private val googleProfileListener: OnCompleteListener<Void> = OnCompleteListener<Void> {
    }
    /**
     * Logs only on success; a failed display-name update produces no message.
     */
    private val emailProfileListener: OnCompleteListener<Void> = OnCompleteListener<Void> { task ->
        if (task.isSuccessful) {
            Log.d("", "User profile updated.")
        }
    }


    /**
     * Swaps the Facebook access token string for a Firebase credential. On success it writes the
     * stored photoUri into the profile; on failure it shows the exception message. The completion
     * listener is scoped to this activity.
     */
    private fun signInWithFacebook(token: AccessToken) {
        auth.signInWithCredential(FacebookAuthProvider.getCredential(token.token)).
            addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        val user = auth.currentUser
                        val profileUpdates = UserProfileChangeRequest.Builder()
                            .setPhotoUri(photoUri)
                            .build()
                        // Update profile
                        user?.updateProfile(profileUpdates)?.addOnCompleteListener(facebookProfileListener)
                    } else {
                        showToast(task.exception!!.localizedMessage.toString())
                    }
                }
            })
    }

    /**
     * The ID token exists because onCreate configures the client with requestIdToken. The second
     * argument is null because no Google access token is passed.
     */
    private fun firebaseAuthWithGoogle(account: GoogleSignInAccount) {
        // Credential data
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)

        // Sign In
        auth.signInWithCredential(credential).
            addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        val user = auth.currentUser
                        val profileUpdates = UserProfileChangeRequest.Builder()
                            .setPhotoUri(account.photoUrl)
                            .build()
                        // Update profile
                        user?.updateProfile(profileUpdates)?.addOnCompleteListener(googleProfileListener)
                    } else {
                        // If sign in fails, display a message to the user.
                        showToast(task.exception!!.localizedMessage.toString())
                    }
                }
            })
    }

    /**
     * Shows a short toast that uses the custom toast_layout view instead of the default style,
     * with the message placed in its textToast view.
     */
    private fun showToast(message: String) {
        val myToast = Toast(context)
        val layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
        val text = layout.findViewById<TextView>(R.id.textToast)
        text.text = message
        myToast.view = layout
        myToast.duration = Toast.LENGTH_SHORT
        myToast.show()
    }

    /**
     * Only failures are handled here. On success, leaving the screen is left to authStateListener.
     */
    private fun signInWithEmail(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    Log.d("", "signInWithEmail:onComplete:" + task.isSuccessful)

                    // If sign in fails, display a message to the user. If sign in succeeds
                    // the auth state listener will be notified and logic to handle the
                    // signed in user can be handled in the listener.
                    if (!task.isSuccessful) {
                        showToast(task.exception!!.localizedMessage.toString())
                    }
                }
            })
    }

    /**
     * Called only from the email dialog. On success the new user is signed in, so the display name
     * is set on currentUser, the dialog is closed and authStateListener also fires.
     */
    private fun createAccountWithEmail(email: String, password: String, username: String) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    Log.d("tag", "createUserWithEmail:onComplete:" + task.isSuccessful)

                    // If sign in fails, display a message to the user. If sign in succeeds
                    // the auth state listener will be notified and logic to handle the
                    // signed in user can be handled in the listener.
                    if (task.isSuccessful) {
                        val profileUpdates = UserProfileChangeRequest.Builder()
                            .setDisplayName(username)
                            .build()

                        auth.currentUser!!.updateProfile(profileUpdates).addOnCompleteListener(emailProfileListener)
                        // emailDialog is non-null here, because onClickRegEmail assigns it before
                        // it wires the register button that leads to this call.
                        emailDialog!!.dismiss()
                    } else {
                        showToast(task.exception!!.localizedMessage.toString())
                    }
                }
            })
    }

    // Setup toolbar
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        toolbar.setNavigationIcon(R.drawable.ic_close_grey_24dp)
        // The empty title leaves only the close icon, and that icon acts as back.
        toolbar.title = ""

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun startGoogleSignIn() {
        // Launch google sign in flow
        val intent = googleSignInClient.signInIntent
        startActivityForResult(intent, signInRequestCode)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Google sign-in result uses signInRequestCode. Every other result goes to the
        // Facebook callback manager, which is how the LoginButton flow reaches its registered
        // callback.
        if (requestCode == signInRequestCode) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when Google sign-in failed or was cancelled. The
                // exception is caught below and only logged, so the user sees no message.
                val account = task.getResult(ApiException::class.java)
                    firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                Log.w("", "Google sign in failed", e)
            }

        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * Forwards a click only when it comes from the custom Facebook layout. performClick starts the
     * SDK login, whose result returns through onActivityResult to callbackManager.
     */
    fun onClickFacebook(v: View) {
        if (v === customFacebookButton) {
            facebookLoginButton!!.performClick()
        }
    }

    fun onClickRegEmail(v: View) {
        // Each call builds a new Dialog and replaces the earlier reference, so later lambdas act
        // on the newest dialog.
        emailDialog = Dialog(this)
        emailDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        emailDialog!!.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        emailDialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        emailDialog!!.setContentView(R.layout.dialog_register_email)
        emailDialog!!.setCancelable(true)

        val button: Button = emailDialog!!.findViewById(R.id.registerButton)
        emailDialog!!.findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            emailDialog!!.dismiss()
            // currentFocus belongs to the activity, not the dialog, so this hides a keyboard
            // opened for the activity's own fields.
            val focusedView = currentFocus
            if (focusedView != null) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                inputMethodManager?.hideSoftInputFromWindow(focusedView.windowToken, 0)
            }
        }

        button.setOnClickListener {
            val email = emailDialog!!.findViewById<EditText>(R.id.textEmail)
            val password = emailDialog!!.findViewById<EditText>(R.id.textPassword)
            val username = emailDialog!!.findViewById<EditText>(R.id.textUsername)

            // Fields are checked in the order email, password, username, and the first empty one
            // shows its message. Whitespace counts as content here.
            if (email.length() > 0) {
                if (password.length() > 0) {
                    if (username.length() > 0) {
                        val str = email.text.toString()

                        var startTrim = 0
                        var endTrim = str.length - 1
                        var startFound = false

                        while (startTrim <= endTrim) {
                            if (startFound) {
                                if (str[endTrim] > ' ')
                                    break
                                endTrim--
                            } else if (str[startTrim] > ' ')
                                startFound = true
                            else
                                startTrim++
                        }

                        val emailTrim = str.subSequence(startTrim, endTrim + 1).toString()

                        createAccountWithEmail(emailTrim, password.text.toString(), username.text.toString())
                    } else {
                        showToast(getString(R.string.textNoUsername))
                    }
                } else {
                    showToast(getString(R.string.textNoPassword))
                }
            } else {
                showToast(getString(R.string.textNoEmail))
            }
        }

        // Hides any open activity keyboard before the dialog appears.
        val focusedView = currentFocus
        if (focusedView != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

            inputMethodManager?.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }
        emailDialog!!.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        // Reassigned before any listener can call showToast.
        context = this

        setupToolbar()

        // [START initialize_auth]
        auth = FirebaseAuth.getInstance()
        // [END initialize_auth]

        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // The client comes from the options built above, so its sign-in intent asks for the email
        // and an ID token for the web client id.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        //-------------------------------------Login with Google------------------------------------
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser != null) {
                onBackPressed()
            }
        }

        val googleButton: RelativeLayout = findViewById(R.id.buttonGoogle)
        googleButton.setOnClickListener {
            startGoogleSignIn()
        }
        //------------------------------------------------------------------------------------------

        //-----------------------------------Login with Facebook------------------------------------
        customFacebookButton = findViewById(R.id.buttonFacebookCustom)
        // Must exist before registerCallback and before any non-Google activity result, because
        // onActivityResult dereferences it.
        callbackManager = CallbackManager.Factory.create()
        facebookLoginButton = findViewById(R.id.buttonFacebook)
        facebookLoginButton!!.
            setPermissions("email", "public_profile")
        facebookLoginButton!!.
            registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                // Cancel and error are ignored, so the user gets no feedback on either.
                override fun onCancel() {}
                override fun onError(error: FacebookException) {}

                override fun onSuccess(loginResult: LoginResult) {
                    // Builds the Graph API picture URL from the Facebook user id, and it is stored
                    // for signInWithFacebook to put on the profile.
                    photoUri = Uri.parse("https://graph.facebook.com/" + loginResult.accessToken.userId + "/picture?type=large")
                    signInWithFacebook(loginResult.accessToken)

                }
            })
        //------------------------------------------------------------------------------------------

        //--------------------------------------Login with Email------------------------------------
        val button: Button = findViewById(R.id.registerButton)
        // The sign-in form on the activity layout uses the same checks as the dialog but has no
        // username field.
        button.setOnClickListener {
            val email = findViewById<EditText>(R.id.textEmail)
            val password = findViewById<EditText>(R.id.textPassword)

            if (email.length() > 0) {
                if (password.length() > 0) {
                    val str = email.text.toString()

                    var startTrim = 0
                    var endTrim = str.length - 1
                    var startFound = false

                    // The same edge trim as in the dialog.
                    while (startTrim <= endTrim) {
                        if (startFound) {
                            if (str[endTrim] > ' ')
                                break
                            endTrim--
                        } else if (str[startTrim] > ' ')
                            startFound = true
                        else
                            startTrim++
                    }

                    val emailTrim = str.subSequence(startTrim, endTrim + 1).toString()

                    signInWithEmail(emailTrim, password.text.toString())
                }
                else {
                    showToast(getString(R.string.textNoPassword))
                }
            } else {
                showToast(getString(R.string.textNoEmail))
            }
        }
        //------------------------------------------------------------------------------------------

    }

    public override fun onStart() {
        super.onStart()
        // authStateListener is non-null here because onCreate assigns it before onStart runs.
        auth.addAuthStateListener(authStateListener!!)
    }

    public override fun onStop() {
        // Pairs with the add in onStart so the listener is not kept while the activity is stopped.
        if (authStateListener != null) {
            auth.removeAuthStateListener(authStateListener!!)
        }
        super.onStop()
    }

}

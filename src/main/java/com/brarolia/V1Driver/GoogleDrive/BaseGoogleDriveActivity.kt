package com.brarolia.V1Driver.GoogleDrive

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveClient
import com.google.android.gms.drive.DriveId
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.OpenFileActivityOptions
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.brarolia.V1Driver.MainNavigationActivity
import com.brarolia.V1Driver.R
import com.brarolia.V1Driver.Settings

/**
 * The screen's first start signs the user in afresh, builds both Drive clients from that account,
 * then calls onDriveClientReady. Subclasses run their Drive work from there.
 */
abstract class BaseGoogleDriveActivity : Activity() {
    /**
     * This stays null until a sign-in succeeds; only initializeDriveClient assigns it.
     */
    protected var driveClient: DriveClient? = null
        private set
    protected var driveResourceClient: DriveResourceClient? = null
        private set

    /**
     * Any result that carries an Intent overwrites this, including the sign-in result. A result
     * with null data keeps the previous value.
     */
    public var dataUri : Uri? = null

    /**
     * pickItem replaces this, and onActivityResult completes it for REQUEST_CODE_OPEN_ITEM.
     */
    private var mOpenItemTaskSource: TaskCompletionSource<DriveId>? = null

    /**
     * Set once this screen has asked for a sign-in, so the restart that follows the sign-in screen
     * or the picker does not ask again.
     */
    private var signInRequested = false


    // SIGNIN
    override fun onStart() {
        super.onStart()
        if (!signInRequested) signIn()
    }

    override fun onStop() {
        super.onStop()
        // Asks Drive to sync pending changes. Nothing happens if sign-in never produced a client.
        driveClient?.requestSync()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if( data != null) {
            dataUri = data.data
        }
        when (requestCode) {
            REQUEST_CODE_SIGN_IN -> {
                when (resultCode){
                    Activity.RESULT_OK -> {
                        val signInTask =
                                GoogleSignIn.getSignedInAccountFromIntent(data)
                        // getSignedInAccountFromIntent returns an already-completed task, so its
                        // state can be read right away.
                        if (signInTask.isSuccessful) {
                            initializeDriveClient(signInTask.result!!)
                        } else {
                            Settings.vprint("Sign-in failed.")
                            finish()
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        var returnIntent = Intent()
                        // This lets the caller tell a user cancel apart from a failure. The
                        // failure branches finish without setResult, so the caller gets the
                        // default RESULT_CANCELED.
                        setResult(MainNavigationActivity.RESULT_CLOUD_CANCEL,returnIntent)
                        finish()
                    }
                    else -> {
                        Settings.vprint("Sign-in failed." + resultCode)
                        finish()
                    }

                }
            }

            REQUEST_CODE_OPEN_ITEM -> {
                if (resultCode == Activity.RESULT_OK) {
                    // This assumes the picker returned an Intent. A screen recreated while the
                    // picker was open has no pick waiting, so the result is dropped.
                    val driveId = data!!
                            .getParcelableExtra<DriveId>(
                                    OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID)
                    mOpenItemTaskSource?.setResult(driveId)
                } else {
                    // Any non-OK result, such as the user backing out of the picker, fails the
                    // picker task.
                    mOpenItemTaskSource?.setException(RuntimeException("Unable to open file"))
                }
            }
        }
    }

    protected fun signIn() {
        // The two requestScopes calls add up, so the account grants both the file scope and the
        // app-folder scope.
        val signInOptions = GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN )
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build()
        val client = GoogleSignIn.getClient(this, signInOptions)
        signInRequested = true
        // The result of the sign-in Intent is handled in onActivityResult.
        // Sign out any account that is already signed in before signing in again
        if(GoogleSignIn.getLastSignedInAccount(this) != null) {
            client.signOut()
        }
        startActivityForResult(client.signInIntent, REQUEST_CODE_SIGN_IN)
    }

    private fun initializeDriveClient(signInAccount: GoogleSignInAccount) {
        driveClient = Drive.getDriveClient(applicationContext, signInAccount)
        driveResourceClient =
                Drive.getDriveResourceClient(applicationContext, signInAccount)
        // Sync is requested before subclasses start querying, but it is not awaited.
        driveClient?.requestSync()
        onDriveClientReady()
    }

    /*------------------------- FILE PICKING ------------------------------*/
    /**
     * Prompts the user to select a text file using [OpenFileActivityOptions].
     *
     * @return Task that resolves with the selected item's ID.
     */
    protected fun pickTextFile(): Task<DriveId> {
        val openOptions = OpenFileActivityOptions.Builder()
                .setSelectionFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                .setActivityTitle(getString(R.string.select_file))
                .build()
        return pickItem(openOptions)
    }

    /**
     * Prompts the user to select a folder using [OpenFileActivityOptions].
     *
     * @return Task that resolves with the selected item's ID.
     */
    protected fun pickFolder(): Task<DriveId> {
        val openOptions = OpenFileActivityOptions.Builder()
                .setSelectionFilter(
                        Filters.eq(
                                SearchableField.MIME_TYPE,
                                "application/vnd.google-apps.folder"))
                .setActivityTitle(getString(R.string.select_folder))
                .build()
        return pickItem(openOptions)
    }

    private fun pickItem(openOptions: OpenFileActivityOptions): Task<DriveId> {
        // A new source is created on every call, so a pick still pending loses its source and its
        // task never completes.
        mOpenItemTaskSource = TaskCompletionSource()
        // This requires a successful sign-in first, because driveClient is still null before that.
        driveClient!!
                .newOpenFileActivityIntentSender(openOptions)
                .continueWith { task ->
                    startIntentSenderForResult(
                            task.result, REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0)
                    null
                }
                // A picker that cannot be opened fails the pick.
                .addOnFailureListener { e -> mOpenItemTaskSource?.setException(e) }
        // This task completes when the picker result arrives in onActivityResult, or fails when
        // the picker cannot be opened.
        return mOpenItemTaskSource!!.task
    }

    /*------------------------- FILE PICKING ------------------------------*/


    /**
     * Called after the user has signed in and the Drive client has been initialized.
     */
    protected abstract fun onDriveClientReady()

    protected fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Request code for Google Sign In
         */
        protected const val REQUEST_CODE_SIGN_IN = 0

        /**
         * Request code for the Drive picker to select an item to open
         */
        protected const val REQUEST_CODE_OPEN_ITEM = 1
    }


}

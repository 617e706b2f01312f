// Stand-in for Google sign-in: signs in the one local account when the local sign-in screen answers
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_SIGNED_IN = "signedIn";
    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /** Completed at once: the local account if the result comes from the local sign-in screen, else a failure. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.getBooleanExtra(EXTRA_SIGNED_IN, false)) {
            // The failure here is an IllegalStateException, while the library's task fails with an
            // ApiException that holds a status code.
            return Tasks.forException(new IllegalStateException("No sign-in result"));
        }
        signedIn = GoogleSignInAccount.LOCAL;
        return Tasks.forResult(signedIn);
    }
}

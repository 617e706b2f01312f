// Stand-in for the Google sign-in client: its sign-in intent opens the local sign-in screen
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, LocalSignInActivity.class);
    }

    public Task<Void> signOut() {
        // The account is cleared at once here, while the library's signOut completes later.
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}

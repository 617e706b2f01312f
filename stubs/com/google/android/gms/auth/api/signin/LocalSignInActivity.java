// Stand-in for the Google sign-in screen: answers at once that the local account signed in
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LocalSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This always answers OK, while the real screen may be cancelled.
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_SIGNED_IN, true));
        finish();
    }
}

// Stand-in for Google sign-in options: the local account grants every scope, so requested scopes are not kept
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {}

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {}

        /**
         * The scope is dropped here, while the library's builder adds it to the requested scopes.
         */
        public Builder requestScopes(Scope scope) { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}

// Stand-in for a Google account: the one local account the sign-in stand-in answers with
package com.google.android.gms.auth.api.signin;

/**
 * Unlike the library's account, this has no email, id or token.
 */
public final class GoogleSignInAccount {
    static final GoogleSignInAccount LOCAL = new GoogleSignInAccount();

    private GoogleSignInAccount() {}
}

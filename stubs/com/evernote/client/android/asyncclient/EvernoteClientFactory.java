/*
 * Stand-in for the Evernote Android SDK's client factory (com.evernote:android-sdk): only the
 * calls the app makes, each refusing while the session is not signed in.
 */
package com.evernote.client.android.asyncclient;

import com.evernote.client.android.AuthenticationResult;
import com.evernote.client.android.EvernoteSession;
import com.squareup.okhttp.OkHttpClient;

public class EvernoteClientFactory {
    private final EvernoteSession session;

    public EvernoteClientFactory(EvernoteSession session) {
        this.session = session;
    }

    public EvernoteHtmlHelper getHtmlHelperDefault() {
        AuthenticationResult result = signedIn();
        return new EvernoteHtmlHelper(new OkHttpClient(), result.getAuthToken(), result.getWebApiUrlPrefix());
    }

    /** The user store's client talks Thrift, which no job here uses: it only checks the sign-in. */
    public void getUserStoreClient() {
        signedIn();
    }

    /** The note store's client talks Thrift, which no job here uses: it only checks the sign-in. */
    public void getNoteStoreClient() {
        signedIn();
    }

    private AuthenticationResult signedIn() {
        AuthenticationResult result = session.getAuthenticationResult();
        if (result == null) {
            throw new IllegalStateException("not logged in");
        }
        return result;
    }
}

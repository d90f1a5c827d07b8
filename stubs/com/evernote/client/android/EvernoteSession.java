/*
 * Stand-in for the Evernote Android SDK's session (com.evernote:android-sdk): the served 2.0.0-RC3
 * keeps the calls the app makes non-public. Only those calls, written from them: a session signed
 * in with a token the app already has (no OAuth flow of its own), kept in preferences.
 */
package com.evernote.client.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.evernote.client.android.asyncclient.EvernoteClientFactory;

import java.util.Locale;

public final class EvernoteSession {
    public enum EvernoteService {
        SANDBOX, PRODUCTION
    }

    private static EvernoteSession instance;

    private final SharedPreferences preferences;
    private AuthenticationResult authenticationResult;

    private EvernoteSession(Context context) {
        preferences = context.getSharedPreferences("evernote.preferences", Context.MODE_PRIVATE);
        authenticationResult = AuthenticationResult.fromPreferences(preferences);
    }

    public static EvernoteSession getInstance() {
        return instance;
    }

    public EvernoteSession asSingleton() {
        instance = this;
        return this;
    }

    public synchronized boolean isLoggedIn() {
        return authenticationResult != null;
    }

    /** Forgets the signed-in account; false when none was. */
    public synchronized boolean logOut() {
        if (authenticationResult == null) {
            return false;
        }
        authenticationResult = null;
        preferences.edit().clear().apply();
        return true;
    }

    public synchronized void setAuthenticationResult(AuthenticationResult authenticationResult) {
        this.authenticationResult = authenticationResult;
    }

    public synchronized AuthenticationResult getAuthenticationResult() {
        return authenticationResult;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    public EvernoteClientFactory getEvernoteClientFactory() {
        return new EvernoteClientFactory(this);
    }

    /**
     * The service, locale and linked-notebook settings shape the SDK's own sign-in screens, which
     * this stand-in has not; they are taken and not used.
     */
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setEvernoteService(EvernoteService evernoteService) {
            return this;
        }

        public Builder setSupportAppLinkedNotebooks(boolean supportAppLinkedNotebooks) {
            return this;
        }

        public Builder setForceAuthenticationInThirdPartyApp(boolean force) {
            return this;
        }

        public Builder setLocale(Locale locale) {
            return this;
        }

        public EvernoteSession build(String consumerKey, String consumerSecret) {
            return new EvernoteSession(context);
        }
    }
}

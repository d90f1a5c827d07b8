/*
 * Stand-in for the Evernote Android SDK's AuthenticationResult (com.evernote:android-sdk), whose
 * constructor and persist() the served 2.0.0-RC3 keeps non-public: the signed-in account.
 */
package com.evernote.client.android;

import android.content.SharedPreferences;

public class AuthenticationResult {
    private static final String KEY_TOKEN = "evernote.mAuthToken";
    private static final String KEY_NOTE_STORE_URL = "evernote.notestoreUrl";
    private static final String KEY_WEB_API_URL_PREFIX = "evernote.webApiUrlPrefix";
    private static final String KEY_HOST = "evernote.mEvernoteHost";
    private static final String KEY_USER_ID = "evernote.userId";
    private static final String KEY_LINKED = "evernote.isAppLinkedNotebook";

    private final String authToken;
    private final String noteStoreUrl;
    private final String webApiUrlPrefix;
    private final String evernoteHost;
    private final int userId;
    private final boolean appLinkedNotebook;

    public AuthenticationResult(String authToken, String noteStoreUrl, String webApiUrlPrefix,
                                String evernoteHost, int userId, boolean appLinkedNotebook) {
        this.authToken = authToken;
        this.noteStoreUrl = noteStoreUrl;
        this.webApiUrlPrefix = webApiUrlPrefix;
        this.evernoteHost = evernoteHost;
        this.userId = userId;
        this.appLinkedNotebook = appLinkedNotebook;
    }

    /** Saves the account in the session's preferences, where the next session finds it. */
    public void persist() {
        EvernoteSession.getInstance().getPreferences().edit()
                .putString(KEY_TOKEN, authToken)
                .putString(KEY_NOTE_STORE_URL, noteStoreUrl)
                .putString(KEY_WEB_API_URL_PREFIX, webApiUrlPrefix)
                .putString(KEY_HOST, evernoteHost)
                .putInt(KEY_USER_ID, userId)
                .putBoolean(KEY_LINKED, appLinkedNotebook)
                .apply();
    }

    static AuthenticationResult fromPreferences(SharedPreferences preferences) {
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        return new AuthenticationResult(token, preferences.getString(KEY_NOTE_STORE_URL, null),
                preferences.getString(KEY_WEB_API_URL_PREFIX, null), preferences.getString(KEY_HOST, null),
                preferences.getInt(KEY_USER_ID, 0), preferences.getBoolean(KEY_LINKED, false));
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getWebApiUrlPrefix() {
        return webApiUrlPrefix;
    }
}

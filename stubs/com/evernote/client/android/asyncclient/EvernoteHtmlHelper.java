/*
 * Stand-in for the Evernote Android SDK's EvernoteHtmlHelper (com.evernote:android-sdk): fetches
 * notes and their resources over the web API with the account's token as cookie.
 */
package com.evernote.client.android.asyncclient;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class EvernoteHtmlHelper {
    private final OkHttpClient httpClient;
    private final String authToken;
    private final String webApiUrlPrefix;

    EvernoteHtmlHelper(OkHttpClient httpClient, String authToken, String webApiUrlPrefix) {
        this.httpClient = httpClient;
        this.authToken = authToken;
        this.webApiUrlPrefix = webApiUrlPrefix;
    }

    /** GETs the note's HTML: webApiUrlPrefix + "note/" + guid. */
    public Response downloadNote(String noteGuid) throws IOException {
        return fetchEvernoteUrl(webApiUrlPrefix + "note/" + noteGuid);
    }

    public Response fetchEvernoteUrl(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("Cookie", "auth=" + authToken)
                .build();
        return httpClient.newCall(request).execute();
    }

    /** The inner HTML of the answer's body element; the whole answer when it has none. */
    public String parseBody(Response response) throws IOException {
        String html = response.body().string();
        String lower = html.toLowerCase();
        int open = lower.indexOf("<body");
        int close = lower.lastIndexOf("</body>");
        if (open < 0 || close < 0) {
            return html;
        }
        return html.substring(lower.indexOf('>', open) + 1, close);
    }
}

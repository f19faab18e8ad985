/*
 * Fetches this app's Play Store page on a background thread and pulls the displayed version out of
 * the HTML with a regular expression. doInBackground reads the whole body into memory, decodes it
 * as UTF-8 and returns the first match's group, or null on any exception or when nothing matches.
 * onPostExecute then runs on the main thread and calls the listener only for a non-null version,
 * so a failure produces no callback at all.
 */
package com.solroria.edxschoolkiosk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Play Store listing of this app in the background and hands the version shown there
 * to the listener on the main thread; null when the listing cannot be read or shows none.
 */
public class VersionChecker extends AsyncTask<Void, Void, String> {
    private static final String TAG = "VersionChecker";
    /**
     * Captures the text after the softwareVersion element's opening tag, with surrounding
     * whitespace trimmed: for itemprop="softwareVersion"> 1.2.3 </div> the group is 1.2.3. A value
     * containing a space is not matched.
     */
    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([^<\\s]+)\\s*<");

    public interface VersionCheckerListener {
        void returnStoreVersion(String storeVersion);
    }

    private final VersionCheckerListener listener;

    public VersionChecker(VersionCheckerListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            URL url = new URL("https://play.google.com/store/apps/details?id=" + MainActivity.theApp.getPackageName());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; it would return 0
            // only for an empty buffer.
            for (int n; (n = in.read(buffer)) > 0; )
                page.write(buffer, 0, n);
            in.close();
            Matcher m = VERSION.matcher(page.toString("UTF-8"));
            return m.find() ? m.group(1) : null;
        } catch (Exception e) {
            Log.e(TAG, "store version not read: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String storeVersion) {
        if (storeVersion != null)
            listener.returnStoreVersion(storeVersion);
    }
}

/*
 * Downloads one blob from a storage container, addressed by a SAS token, into a local file on a
 * background thread. It then hands a JSON result to MainActivity.blobdownloadfinish on the UI
 * thread. onPreExecute creates the response, doInBackground fills it with either success details
 * or code 0 plus error fields, and onPostExecute delivers it. The execute parameters are not read.
 */
package com.solroria.edxschoolkiosk;

import android.os.AsyncTask;
import android.util.Log;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class BlobDownloadAsyncTask extends AsyncTask<String, Void, Void> {
    public static final String AZURE_CONTAINER = "sisters";
    String sourceBlobName;
    String target_filepath;
    String SASToken;
    int postID;
    JSONObject response;
    MainActivity act;
    String userdata;
    /**
     * 1 selects the UAT host; any other value selects production.
     */
    int isUAT;

    public BlobDownloadAsyncTask(MainActivity act, int PostID, String aSourceBlobName, String aTarget_filepath, String userdata, String aSASToken, int isUAT)
    {
        sourceBlobName = aSourceBlobName;
        target_filepath = aTarget_filepath;
        SASToken = aSASToken;
        this.act = act;
        postID = PostID;
        this.userdata = userdata;
        this.isUAT = isUAT;
    }

    protected void onPreExecute() {
        super.onPreExecute();

        response = new JSONObject();

    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        act.blobdownloadfinish(response);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            String accountUri;
            // The SAS token is appended right after the container name, with no separator added
            // between them.
            if (isUAT ==1)
                accountUri = String.format("https://uat-storage.example/%s%s", AZURE_CONTAINER, SASToken);
            else
                accountUri = String.format("https://prod-storage.example/%s%s", AZURE_CONTAINER, SASToken);
            // Open the container from its SAS URI.
            CloudBlobContainer container = new CloudBlobContainer(new URI(accountUri));

            // Get a reference to a block blob, using the sourceBlobName as the blob name.
            CloudBlockBlob blob = container.getBlockBlobReference(sourceBlobName);

            blob.downloadToFile(target_filepath);

            // A successful result holds code 1 plus the post ID, the caller's userdata and the
            // local file path under "uri".
            response.put("code", 1);
            response.put("postID", postID);
            response.put("userdata",userdata);
            response.put("uri", target_filepath);

        } catch (Throwable t) {
            t.printStackTrace();
            try {
                // Any throwable, errors included, ends here with code 0 and the post ID; only
                // storage and I/O failures add errorCode and errorStatus.
                response.put("code", 0);
                response.put("postID", postID);
                if (t instanceof URISyntaxException)
                {

                }else if (t instanceof StorageException)
                {
                    response.put("errorStatus", ((StorageException) t).getErrorCode());
                    // errorStatus carries the storage service's error code text and errorCode
                    // carries the HTTP status as a string, e.g. 404 becomes "404".
                    response.put("errorCode", Integer.toString(((StorageException) t).getHttpStatusCode()));
                    Log.d("download", "Error Code : " + ((StorageException) t).getErrorCode() + "\n" + "HttpStatusCode:" + ((StorageException)t).getHttpStatusCode());
                }else if (t instanceof IOException)
                {
                    response.put("errorCode", "-1");
                    response.put("errorStatus", "IOError");
                }



            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
}

/*
 * Uploads one local file as a block blob, on a background thread, to a container addressed by a
 * SAS token. It then hands a JSON result to MainActivity.blobuploadfinish on the UI thread. The
 * URL template and container name come from the caller. onPreExecute creates the response,
 * doInBackground fills it with success fields or with code 0 plus error fields, and onPostExecute
 * delivers it. The execute parameters are not read.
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

public class BlobUploadAsyncTask extends AsyncTask<String, Void, Void> {
    /**
     * Templates with two %s slots, filled with the container name and then the SAS token.
     */
    public static final String AZURE_URL_PROD = "https://prod-storage.example/%s%s";
    public static final String AZURE_URL_UAT = "https://uat-storage.example/%s%s";
    public static final String AZURE_CONTAINER = "sisters";

    String sourceBlobName;
    String target_filepath;
    String SASToken;
    String eventID;
    String userID;
    int postID;
    JSONObject response;
    MainActivity act;
    int uat;
    /**
     * URL template with the same two slots, container first and token second; a_container fills
     * the first slot.
     */
    String azure_url;
    String a_container;

    public BlobUploadAsyncTask(MainActivity act, int postID, String aSourceBlobName, String aTarget_filepath, String aSASToken
                                , String aEventID, String aUserID, int aUAT, String aAZURE_URL, String aAZURE_CONTAINER)
    {
        sourceBlobName = aSourceBlobName;
        target_filepath = aTarget_filepath;
        SASToken = aSASToken;
        eventID = aEventID;
        userID = aUserID;
        this.postID = postID;
        this.act = act;
        uat = aUAT;
        azure_url = aAZURE_URL;
        a_container = aAZURE_CONTAINER;
    }

    private String TAG = "BlobUploadAsyncTask";

    protected void onPreExecute() {
        super.onPreExecute();

        response = new JSONObject();

        Log.v(TAG, "onPreExecute: response="+response);
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Log.v(TAG, "onPostExecute: response="+response);
        act.blobuploadfinish(response);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            Log.v(TAG, "doInBackground:1");

            String accountUri;
            accountUri = String.format(azure_url, a_container, SASToken);

            if (uat > 0)
                accountUri = String.format(azure_url, a_container, SASToken);
            // Log the address without the SAS token
            Log.v(TAG, "connectionString=" + String.format(azure_url, a_container, ""));

            // Open the container from its SAS URI.
            CloudBlobContainer container = new CloudBlobContainer(new URI(accountUri));

            // Get a reference to a block blob, using the sourceBlobName as the blob name.
            CloudBlockBlob blob = container.getBlockBlobReference(sourceBlobName);

            // Upload the local file.
            blob.uploadFromFile(target_filepath);

            Log.v(TAG, "doInBackground:2");
            // A successful result holds code 1, the post, event and user IDs, and, under
            // "filepath", the blob name rather than the local path.
            response.put("code", 1);
            response.put("postID", postID);
            response.put("eventID", eventID);
            response.put("userID", userID);
            response.put("filepath", sourceBlobName);
        } catch (Throwable t) {
            Log.v(TAG, "doInBackground:3  error!");
            try {
                // Every throwable lands here with code 0 and the post ID. URI, storage and I/O
                // failures also add errorCode and errorStatus; any other type adds nothing more.
                response.put("code", 0);
                response.put("postID", postID);
                if (t instanceof URISyntaxException)
                {
                    // URI and I/O failures share errorCode "-1" and differ only in errorStatus.
                    response.put("errorCode", "-1");
                    response.put("errorStatus", "URIError");
                }else if (t instanceof StorageException)
                {
                    // errorStatus carries the service's error code text and errorCode carries the
                    // HTTP status as a string, e.g. 403 gives "403".
                    response.put("errorStatus", ((StorageException) t).getErrorCode());
                    response.put("errorCode", Integer.toString(((StorageException) t).getHttpStatusCode()));
                    Log.d("upload", "Error Code : " + ((StorageException) t).getErrorCode() + "\n" + "HttpStatusCode:" + ((StorageException)t).getHttpStatusCode());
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

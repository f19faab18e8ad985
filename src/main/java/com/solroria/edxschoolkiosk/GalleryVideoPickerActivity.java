/*
 * Lets the user pick a video from shared storage, hands its file path to TrimVideoActivity, then
 * closes itself. onCreate launches the system picker straight away. onActivityResult routes the
 * outcome: a resolved path starts the trimmer, and a cancel calls the native onVideoPickerCancel.
 */
package com.solroria.edxschoolkiosk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

public class GalleryVideoPickerActivity extends Activity {
    private static final String TAG = "VideoPicker";
    private String selectedVideoPath;
    private static final int SELECT_VIDEO = 1;

    /**
     * Implemented in native code; called only when the picker returns anything other than
     * RESULT_OK.
     */
    public static native void onVideoPickerCancel();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(intent, SELECT_VIDEO);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result with any other request code just falls through to finish.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_VIDEO) {
                Uri selectedVideoUri = data.getData();
                selectedVideoPath = getPath(selectedVideoUri);
                if (selectedVideoPath != null) {
                    Intent intent = new Intent(getApplicationContext(),TrimVideoActivity.class);
                    // The chosen path travels under the extra key "selectstr".
                    intent.putExtra("selectstr",selectedVideoPath);

                    startActivity(intent);
                } else {
                    Log.e(TAG, "selected video path = null!");
                    finish();
                }
            }
        } else {
            onVideoPickerCancel();
        }
        // Runs on every path, so this activity always closes once the picker returns; a trimmer it
        // started keeps running.
        finish();
        Log.v(TAG, "onActivityResult resultCode=" + resultCode);
    }

    /**
     * Returns the file path from the first row, or null when the query yields no cursor or no row.
     * managedQuery ties the cursor's lifetime to this activity.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(projection[0]);
            return cursor.getString(column_index);
        } else
            return null;
    }
}

/*
 * Lets the user pick one file from a folder named in the starting intent and imports it for native
 * code. onCreate builds and sorts the name list once. onListItemClick copies the chosen file into
 * the app's files dir through ImagePicker and reports its bare name, or reports a cancel when the
 * copy throws. Back also reports a cancel, so each way out of the picker ends in one of the two
 * native callbacks.
 */
package com.solroria.edxschoolkiosk;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the files of the folder "dirstr" whose names end in "." + "extstr". The chosen file is
 * copied into the app's files dir and its bare name goes to native code; back reports a cancel.
 */
public class FileExplore extends ListActivity {
    private static final String TAG = "FileExplore";
    private File dir;
    /**
     * The adapter and onListItemClick share this list, so a clicked position indexes it directly;
     * it must not change after onCreate.
     */
    private ArrayList<String> names = new ArrayList<String>();

    public static native void onImportFinish(String file);
    public static native void onImportCancel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dir = new File(getIntent().getStringExtra("dirstr"));
        String ext = "." + getIntent().getStringExtra("extstr");
        // listFiles returns null for a missing or unreadable folder; the list then stays empty and
        // no rows are shown.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // The extension includes the dot, so with extstr "pdf" the name "a.pdf" matches
                // but "apdf" does not; folders are skipped.
                if (f.isFile() && f.getName().endsWith(ext))
                    names.add(f.getName());
            }
        }
        Collections.sort(names);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String name = names.get(position);
        try {
            ImagePicker.getInstance().copy(new File(dir, name).getPath(), getFilesDir() + "/" + name);
            onImportFinish(name);
        } catch (IOException e) {
            Log.e(TAG, "copy error " + e);
            onImportCancel();
        }
        // Runs after either outcome, so a failed copy closes the picker too.
        finish();
    }

    @Override
    public void onBackPressed() {
        onImportCancel();
        super.onBackPressed();
    }
}

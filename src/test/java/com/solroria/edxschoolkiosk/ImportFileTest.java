/*
 * Tests file import end to end. MainActivity is asked to import from a folder holding two PDFs and
 * a text file, and the activity intent it starts is used to build FileExplore. The picks are then
 * checked in the engine log and the files dir.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImportFileTest extends EngineTest {
    private FileExplore open() throws Exception {
        File dir = new File(app.getCacheDir(), "docs");
        dir.mkdirs();
        // b.pdf is written before a.pdf, so the expected order can only come from sorting, not
        // from the order the files were written.
        Files.write(new File(dir, "b.pdf").toPath(), "%PDF-b".getBytes());
        Files.write(new File(dir, "a.pdf").toPath(), "%PDF-a".getBytes());
        Files.write(new File(dir, "notes.txt").toPath(), "text".getBytes());
        MainActivity.callImportFile(dir.getPath());
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(FileExplore.class, intent).setup().get();
    }

    @Test
    public void listsThePdfFilesAndImportsTheChosenOne() throws Exception {
        FileExplore explore = open();
        // notes.txt is filtered out, which leaves two rows with a.pdf first.
        assertEquals(2, explore.getListAdapter().getCount());
        assertEquals("a.pdf", explore.getListAdapter().getItem(0));
        // After sorting, row 1 is b.pdf; its bytes must arrive in the files dir under the same
        // name.
        shadowOf(explore.getListView()).performItemClick(1);
        assertTrue(engine().contains("onImportFinish(b.pdf)"));
        assertArrayEquals("%PDF-b".getBytes(), Files.readAllBytes(new File(app.getFilesDir(), "b.pdf").toPath()));
        assertTrue(explore.isFinishing());
    }

    @Test
    public void backCancels() throws Exception {
        open().onBackPressed();
        assertTrue(engine().contains("onImportCancel()"));
    }
}

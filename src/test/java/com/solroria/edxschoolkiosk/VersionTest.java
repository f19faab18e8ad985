/*
 * Checks the two version calls. The app version is reported at once from the package's own data.
 * The store version is read from a listing page in the STORE_DIR folder, with the softwareVersion
 * text trimmed of spaces, and the test waits for it.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VersionTest extends EngineTest {
    @Test
    public void appVersionComesFromTheManifestAndStoreVersionFromTheListing() throws Exception {
        MainActivity.callGetVersion();
        assertTrue(engine().contains("getAppVersionString(com.solroria.edxschoolkiosk:1.0:1)"));

        File listing = new File(System.getenv("STORE_DIR"), "com.solroria.edxschoolkiosk.html");
        Files.writeString(listing.toPath(), "<html><div class=\"x\"><span itemprop=\"softwareVersion\"> 2.3.4 </span></div></html>");
        MainActivity.callGetStoreVersion();
        assertTrue(awaitEngine("getStoreAppVersionString(").equals("getStoreAppVersionString(2.3.4)"));
    }
}

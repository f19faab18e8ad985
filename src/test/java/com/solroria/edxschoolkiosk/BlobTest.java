/*
 * Tests blob upload and download against a storage container reached over the network, using
 * MainActivity's static calls as the entry points and the engine log as the only output. Each test
 * waits for the JSON answer line the engine receives and parses its argument. The first test
 * uploads random bytes and downloads them again to compare them. The second checks that a missing
 * blob reports the storage error, and that an upload request carrying only a blob name produces no
 * upload line.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.SharedAccessBlobPermissions;
import com.microsoft.azure.storage.blob.SharedAccessBlobPolicy;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Date;
import java.util.EnumSet;

import org.json.JSONObject;
import org.junit.Test;

public class BlobTest extends EngineTest {
    /** A read/write SAS for the container "sisters", made with the account key as the school's server would. */
    private static String sas() throws Exception {
        // The account key is read from the environment, so these tests need it set;
        // createIfNotExists makes sure the container exists before a signature is made for it.
        CloudBlobContainer container = new CloudBlobContainer(URI.create("https://prod-storage.example/sisters"),
                new StorageCredentialsAccountAndKey("prod-storage", System.getenv("AZURE_KEY")));
        container.createIfNotExists();
        SharedAccessBlobPolicy policy = new SharedAccessBlobPolicy();
        policy.setPermissions(EnumSet.of(SharedAccessBlobPermissions.READ, SharedAccessBlobPermissions.WRITE,
                SharedAccessBlobPermissions.CREATE));
        // The signature lasts one hour from now, well beyond the engine wait of up to 60 seconds.
        policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 3600_000));
        return "?" + container.generateSharedAccessSignature(policy, null);
    }

    private static JSONObject answer(String prefix) throws Exception {
        String line = awaitEngine(prefix);
        // Strips the prefix and the closing parenthesis: for blobuploadReturn({"code":1}), only
        // {"code":1} is left to parse.
        return new JSONObject(line.substring(prefix.length(), line.length() - 1));
    }

    @Test
    public void uploadedBlobDownloadsWithTheSameBytes() throws Exception {
        String sas = sas();
        File source = new File(app.getCacheDir(), "work.jpg");
        byte[] bytes = new byte[70000];
        // A fixed seed gives the same 70000 bytes on every run, so a failure can be reproduced.
        new java.util.Random(1).nextBytes(bytes);
        Files.write(source.toPath(), bytes);
        MainActivity.callUploadBlob(new JSONObject().put("blobName", "post/9/work.jpg").put("filepath", source.getPath())
                .put("postID", 9).put("eventID", "e1").put("user_aid", "u7").put("sas", sas).put("uat", 0)
                .put("url", "https://prod-storage.example/%s%s").put("container", "sisters").toString());
        JSONObject up = answer("blobuploadReturn(");
        // Code 1 marks success in both answers; the upload answer echoes eventID and returns
        // user_aid under the key userID.
        assertEquals(1, up.getInt("code"));
        assertEquals("e1", up.getString("eventID"));
        assertEquals("u7", up.getString("userID"));

        File target = new File(app.getFilesDir(), "copy.jpg");
        MainActivity.callDownloadBlob("post/9/work.jpg", target.getPath(), sas, 9, "mine", 0);
        JSONObject down = answer("blobdownloadReturn(");
        assertEquals(1, down.getInt("code"));
        assertEquals(target.getPath(), down.getString("uri"));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingBlobGivesItsErrorAndBadJsonGivesNothing() throws Exception {
        // Only blobName is given, so there is no file, signature or container; the final assertion
        // requires that no blobupload line appears at all.
        MainActivity.callUploadBlob("{\"blobName\":\"x\"}");
        File target = new File(app.getFilesDir(), "none.jpg");
        MainActivity.callDownloadBlob("no/such/blob", target.getPath(), sas(), 3, "", 0);
        JSONObject down = answer("blobdownloadReturn(");
        assertEquals(0, down.getInt("code"));
        // The storage service's HTTP status and error name are passed through as strings.
        assertEquals("404", down.getString("errorCode"));
        assertEquals("BlobNotFound", down.getString("errorStatus"));
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("blobupload")));
    }
}

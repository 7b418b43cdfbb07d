/*
 * Builds a one-entry zip in the app's data folder, names it in version.json's needZip and launches
 * again. Accepting the start dialog extracts the entry into the assets and clears needZip.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ZipExportTest extends AppTest {
    /** An archive named in version.json's needZip is offered at start and exported into the assets. */
    @Test
    public void offlineArchiveExportedAtStart() throws IOException, JSONException {
        launch();
        File zip = new File(activity.getApplicationInfo().dataDir, "offline.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry keeps this relative path under the assets folder, as the read below shows.
            out.putNextEntry(new ZipEntry("offline/site/scp-999.html"));
            out.write("<p>999</p>".getBytes(StandardCharsets.UTF_8));
        }
        write(assetsFile("version.json"), "{\"version\": 1, \"needZip\": \"" + zip.getPath() + "\"}");
        launch();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> messages.contains("操作完成"));
        assertEquals("<p>999</p>", read(assetsFile("offline/site/scp-999.html")));
        // After the export, needZip holds an empty string.
        assertEquals("", new JSONObject(read(assetsFile("version.json"))).getString("needZip"));
    }
}

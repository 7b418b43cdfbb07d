/*
 * Drives the local files page with storage permission granted. A long press on the offline folder
 * copies its tree into scplf on external storage. A long press on a folder deleted after listing
 * must end the copy and close its dialog. A zip placed in scplf is unpacked into the assets, and a
 * tapped file is deleted with the neutral button. The archive holds one plain entry and one ../
 * entry, and only the plain one may land in the assets.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LocalTest extends AppTest {
    private ListView files() {
        return activity.findViewById(R.id.lv_fragment_local_files);
    }

    /**
     * Finds a row by the "name" in each adapter item's Bundle; a missing name fails the test with
     * that name as the message.
     */
    private int row(String name) {
        for (int i = 0; i < files().getAdapter().getCount(); i++) {
            if (name.equals(((Bundle) files().getAdapter().getItem(i)).getString("name"))) return i;
        }
        throw new AssertionError(name);
    }

    /** Export a folder tree, unzip an archive into the assets, delete a file. */
    @Test
    public void exportImportAndDelete() throws IOException {
        // Granted before launch, so the page opens with the external button enabled and the
        // permission button showing its granted label.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        write(assetsFile("offline/a/b/c.html"), "c");
        activity.launch("local", null);
        Button external = shownPage().findViewById(R.id.btn_fragment_local_open_external);
        assertTrue(external.isEnabled());
        assertEquals("已获取权限", ((Button) activity.findViewById(R.id.btn_fragment_local_permission)).getText().toString());

        activity.findViewById(R.id.btn_fragment_local_open_internal).performClick();
        // The long press is called with a null view and the row found by name; the positive button
        // confirms the export.
        files().getOnItemLongClickListener().onItemLongClick(files(), null, row("offline"), 0);
        press(DialogInterface.BUTTON_POSITIVE);
        File scplf = new File(Environment.getExternalStorageDirectory(), "scplf");
        waitFor(() -> new File(scplf, "offline/a/b/c.html").isFile());
        // a folder gone since it was listed: the copy ends and its dialog closes
        File gone = assetsFile("gone");
        gone.mkdirs();
        activity.findViewById(R.id.btn_fragment_local_open_internal).performClick();
        // Removed after the list was built but before the long press, so its row is still there to
        // press.
        gone.delete();
        files().getOnItemLongClickListener().onItemLongClick(files(), null, row("gone"), 0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        File zip = new File(scplf, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry stays inside the target and one climbs out with ../; both hold the same
            // JSON text.
            for (String name : new String[]{"imported/x.json", "../outside.json"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("[]".getBytes(StandardCharsets.UTF_8));
            }
        }
        external.performClick();
        files().performItemClick(null, row("pack.zip"), 0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> messages.contains("解压并导入完毕"));
        assertEquals("[]", read(assetsFile("imported/x.json")));
        // The ../ entry must not be written next to the assets folder.
        assertFalse(assetsFile("../outside.json").exists());

        activity.findViewById(R.id.btn_fragment_local_open_internal).performClick();
        files().performItemClick(null, row("tagColor.json"), 0);
        // Tapping a file opens a dialog whose neutral button deletes it, here tagColor.json from
        // the assets.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(assetsFile("tagColor.json").exists());
    }
}

/*
 * Drives the startup image settings page through its widgets and checks what lands in
 * startupImg.json. It picks the second grid entry, edits its note, mode and display flag, saves,
 * and reads the file back. It then empties the file's content list, reopens the page and checks
 * that saving reports a failure instead.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class StartupImageTest extends AppTest {
    /** An entry chosen, its note, mode and display edited and saved to startupImg.json. */
    @Test
    public void editAndSaveStartupImage() throws JSONException {
        launch();
        activity.launch("setting", null);
        // The eighth row of the settings list is the one that opens this page, as the title check
        // below confirms.
        shownPage().<android.widget.ListView>findViewById(R.id.lv_fragment_list_list).performItemClick(null, 7, 7);
        GridView grid = shownPage().findViewById(R.id.gridView_fragment_startup_image_imgs);
        // The grid fills after the page shows, so the test waits for its three items before
        // checking the title or clicking.
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals("同人图设置", activity.getTitleView().getTitle());
        // The second entry is picked, and the save check later reads content index 1, so grid
        // position and array index are expected to match.
        grid.performItemClick(null, 1, 1);
        assertEquals("/scp-096.jpg", ((EditText) activity.findViewById(R.id.edt_fragment_startup_image_name)).getText().toString());
        ((EditText) activity.findViewById(R.id.edt_fragment_startup_image_note)).setText("新备注");
        ((Spinner) activity.findViewById(R.id.spinner_fragment_startup_image_mode)).setSelection(0);
        // The click toggles the box, and the assertion after it shows the box started checked.
        activity.findViewById(R.id.cb_fragment_startup_image_display).performClick();
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_fragment_startup_image_display)).isChecked());
        activity.findViewById(R.id.btn_fragment_startup_image_save).performClick();

        JSONObject saved = new JSONObject(read(assetsFile("startupImg.json"))).getJSONArray("content").getJSONObject(1);
        assertEquals("新备注", saved.getString("note"));
        // Spinner position 0 is stored as "stretch".
        assertEquals("stretch", saved.getString("mode"));
        assertFalse(saved.getBoolean("display"));
        // The message is waited for rather than asserted at once, since it may appear after the
        // click returns.
        waitFor(() -> messages.contains("保存成功"));

        // with no entries, save reports that none was found
        write(assetsFile("startupImg.json"), "{\"root\": \"[root]/Art\", \"content\": []}");
        // The emptied file is written first, so the page reopened through the same list row reads
        // an empty content array.
        activity.recycle();
        shownPage().<android.widget.ListView>findViewById(R.id.lv_fragment_list_list).performItemClick(null, 7, 7);
        shownPage().findViewById(R.id.btn_fragment_startup_image_save).performClick();
        waitFor(() -> messages.contains("保存失败(not found)"));
    }
}

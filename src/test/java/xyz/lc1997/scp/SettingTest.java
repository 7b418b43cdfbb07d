/*
 * Steps through the settings list by row index, tapping each row and checking the matching
 * SettingUtil value. It then checks the shown labels, the font size dialog and both background
 * choices. Rows are mapped to settings only by position, so reordering the list breaks this test.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;

import xyz.lc1997.scp.util.SettingUtil;
import xyz.lc1997.scp.util.Util;

public class SettingTest extends AppTest {
    private ListView list;

    private void tap(int row) {
        list.performItemClick(null, row, row);
    }

    /** Each setting row changes its setting and shows the new value. */
    @Test
    public void settingRowsChangeSettings() {
        launch();
        activity.launch("setting", null);
        list = shownPage().findViewById(R.id.lv_fragment_list_list);
        waitFor(() -> list.getChildCount() > 2);
        assertEquals("软件设置", activity.getTitleView().getTitle());

        tap(0);
        // The surrounding spaces are trimmed before saving, and the result is read back both
        // through SettingUtil and through Util.
        find(dialogView(), EditText.class, null).setText(" http://127.0.0.1:1 ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:1", SettingUtil.getBaseURL());
        assertEquals("http://127.0.0.1:1", Util.getBaseURL());

        // Each of rows 1 to 6 and row 10 is checked after a single tap; row 8 sets offline mode to
        // 2, and row 7 is not tapped.
        tap(1);
        assertFalse(SettingUtil.getZoom());
        tap(2);
        assertTrue(SettingUtil.isNight());
        tap(3);
        assertFalse(SettingUtil.checkDecorator());
        tap(4);
        assertFalse(SettingUtil.checkFilter());
        tap(5);
        assertFalse(SettingUtil.checkTagColorful());
        tap(6);
        assertTrue(SettingUtil.checkImageBlock());
        tap(8);
        assertEquals(2, SettingUtil.getOfflineMode());
        tap(10);
        assertFalse(SettingUtil.checkMsgShow());
        // The rows' second lines are read only after this wait, then checked to show the new zoom
        // and night values.
        waitFor(() -> texts(list).contains("网页缩放\n关闭"));
        assertTrue(texts(list).contains("夜间模式\n开启"));

        tap(9);
        ((SeekBar) find(dialogView(), SeekBar.class, null)).setProgress(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, SettingUtil.getFontSize());

        // background: a picture from the local grid, then none
        tap(11);
        // The negative button opens the grid of local pictures, and picking the first sets a path
        // under the assets' Art folder.
        press(DialogInterface.BUTTON_NEGATIVE);
        GridView grid = find(dialogView(), GridView.class, null);
        grid.performItemClick(null, 0, 0);
        assertTrue(SettingUtil.getBackgroundPath().startsWith(Util.getAssetsDir() + "/Art/"));
        tap(11);
        // The neutral button clears the background, leaving an empty path.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", SettingUtil.getBackgroundPath());
    }
}

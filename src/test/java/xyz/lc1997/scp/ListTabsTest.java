/*
 * Visits the settings and data tabs, checking each tab's title, its row count and that its first
 * row launches a page. It also checks that the data list's adapter rebinds a recycled row to its
 * new position.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

import xyz.lc1997.scp.fragment.SettingFragment;

public class ListTabsTest extends AppTest {
    /**
     * Looked up on each call, since switching tabs changes the page shown.
     */
    private ListView shownList() {
        return shownPage().findViewById(R.id.lv_fragment_list_list);
    }

    /** The data and setting tabs' rows launch their actions. */
    @Test
    public void listRowsLaunchTheirActions() {
        launch();
        activity.findViewById(R.id.navigation_setting).performClick();
        waitFor(() -> shownList().getChildCount() == 4);
        assertEquals("设置", activity.getTitleView().getTitle());
        // The settings tab's version row shows its label over the version string.
        assertTrue(texts(shownList()).contains("当前版本\nV4.1.0"));
        shownList().performItemClick(shownList().getChildAt(0), 0, 0);
        waitFor(() -> activity.currentFragment instanceof SettingFragment);
        assertEquals("软件设置", activity.getTitleView().getTitle());

        activity.findViewById(R.id.navigation_data).performClick();
        waitFor(() -> shownList().getChildCount() == 3);
        assertEquals("资料", activity.getTitleView().getTitle());
        // a row recycled for another position shows that position's item
        assertTrue(texts(shownList().getAdapter().getView(1, shownList().getChildAt(0), shownList())).contains("历史记录\n最近浏览的页面"));
        shownList().performItemClick(shownList().getChildAt(0), 0, 0);
        // The data tab's first row loads a page whose content includes the first catalog group.
        waitFor(() -> loadedData().contains("001至099"));
    }
}

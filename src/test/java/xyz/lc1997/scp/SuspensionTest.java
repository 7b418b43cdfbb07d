/*
 * Checks the floating ball on the main screen. Its progress bar shows while an article loads and
 * hides once the text is in. A tap opens a dialog whose grid offers eleven entries. One entry
 * switches the offline mode, and three more set night mode and turn two features off, each with a
 * message. A thread snapshot taken before launch isolates the one worker started from Suspension's
 * classes, which must end when the activity is destroyed.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import xyz.lc1997.scp.component.Suspension;

import xyz.lc1997.scp.util.SettingUtil;

public class SuspensionTest extends AppTest {
    /** The ball turns while a page loads; its menu from suspensionMenu.json runs its actions; queued messages all show. */
    @Test
    public void menuRunsActionsAndMessagesQueue() {
        // Taken before launch so the later difference holds only threads the app started.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        launch();
        View progress = activity.findViewById(R.id.pb_suspension_progressBar);
        activity.launch("general", "/scp-173");
        // Checked straight after the launch call, before the page has loaded.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> loadedData().contains("特殊收容措施"));
        assertEquals(View.INVISIBLE, progress.getVisibility());

        activity.findViewById(R.id.sp_activity_main_suspension).performClick();
        View menu = dialogView();
        GridView grid = menu.findViewById(R.id.gridView_item_suspension_menu_grid);
        assertEquals(11, grid.getAdapter().getCount());
        // Position 0's view is passed back as the reused view for position 1, so its title must be
        // rewritten to "本地" rather than keep the old one.
        View recycled = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals("本地", ((TextView) recycled.findViewById(R.id.tv_item_suspension_menu_item_title)).getText().toString());
        TextView mode = menu.findViewById(R.id.tv_item_suspension_offline);
        assertEquals("状态：离线优先", mode.getText().toString());
        // The ninth entry moves the mode from "离线优先" to "离线优先：非HTML", which is stored as offline
        // mode 2.
        grid.performItemClick(null, 8, 8);
        assertEquals("状态：离线优先：非HTML", mode.getText().toString());
        assertEquals(2, SettingUtil.getOfflineMode());

        grid.performItemClick(null, 9, 9);
        grid.performItemClick(null, 10, 10);
        grid.performItemClick(null, 7, 7);
        assertTrue(SettingUtil.isNight());
        waitFor(() -> messages.contains("修饰器已关闭") && messages.contains("过滤器已关闭"));

        // the message worker ends with the activity
        Set<Thread> workers = new HashSet<>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
        // Only threads whose class name starts with Suspension's, such as its nested or anonymous
        // classes, are kept.
        workers.removeIf(t -> !t.getClass().getName().startsWith(Suspension.class.getName()));
        assertEquals(1, workers.size());
        controller.pause().stop().destroy();
        waitFor(() -> !workers.iterator().next().isAlive());
    }
}

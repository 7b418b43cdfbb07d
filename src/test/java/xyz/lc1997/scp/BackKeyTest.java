/*
 * Checks the back key. Back from a pushed settings page returns to the home tab. Inside articles,
 * back first returns to the earlier article and then leaves for the home tab. On a tab, the first
 * press only shows a message and the second finishes the activity.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import xyz.lc1997.scp.fragment.SettingFragment;
import xyz.lc1997.scp.fragment.ViewFragment;

public class BackKeyTest extends AppTest {
    private void back() {
        // Sends the key straight to the activity's onKeyDown, as a hardware press would arrive.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Back pops pushed pages, walks the article's own history, and a double press on a tab exits. */
    @Test
    public void backKey() {
        launch();
        activity.launch("setting", null);
        assertTrue(activity.currentFragment instanceof SettingFragment);
        back();
        assertTrue(activity.currentFragment instanceof ViewFragment);
        assertEquals("主页", activity.getTitleView().getTitle());

        openArticle("/scp-173", "特殊收容措施");
        openArticle("/scp-096", "羞涩的人");
        back();
        waitFor(() -> loadedData().contains("特殊收容措施"));
        back();
        assertTrue(activity.currentFragment instanceof ViewFragment);

        // On a tab, the first back only warns; finishing needs a second press.
        back();
        assertFalse(activity.isFinishing());
        waitFor(() -> messages.contains("再按一次退出程序"));
        back();
        assertTrue(activity.isFinishing());
    }
}

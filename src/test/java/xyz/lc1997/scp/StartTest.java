package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
    /** The first start releases the assets and shows the home tab; a later start keeps them unless the bundle is newer. */
    @Test
    public void startReleasesAssetsOnceAndShowsHome() {
        launch();
        assertTrue(assetsFile("page_home.json").isFile());
        assertTrue(assetsFile("Art/scp-173.jpg").isFile());
        assertEquals("主页", activity.getTitleView().getTitle());
        assertTrue(messages.contains("欢迎使用此软件，当前版本为[V4.1.0]，祝您愉快~"));

        // A released file is overwritten here, so the unchanged content after the next launch
        // shows a second start does not release the assets again.
        File colors = assetsFile("tagColor.json");
        write(colors, "[]");
        launch();
        assertEquals("[]", read(colors));

        // A stored version of 0 makes the bundled assets count as newer, so this launch releases
        // them again.
        write(assetsFile("version.json"), "{\"version\": 0}");
        launch();
        assertNotEquals("[]", read(colors));
        assertEquals("主页", activity.getTitleView().getTitle());

        // a broken page file is reported, and the splash stays instead of opening a tab
        write(assetsFile("page_home.json"), "{");
        MainActivity broken = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        waitFor(() -> "严重错误！".equals(ShadowToast.getTextOfLatestToast()));
        // Waits 2.5 more seconds so that a tab opened late after the splash would have had time to
        // appear.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(broken.currentFragment);
    }
}

/*
 * Checks the browser action. A page fetched from the site starts a VIEW intent with its web
 * address. For a page read from an offline copy, no activity starts and a message says local files
 * can't be opened.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import xyz.lc1997.scp.util.Util;

public class BrowserTest extends AppTest {
    /** The current page handed to an outside browser; the app's local files refused. */
    @Test
    public void browserOpensPageButNotLocalFiles() {
        launch();
        openArticle("/scp-173", "特殊收容措施");
        activity.launch("browser", null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(site.url() + "/scp-173", intent.getDataString());

        // The name follows the same Util.urlClean rule as offlineFile, so opening /scp-096 shows
        // this copy instead of the fetched page.
        write(assetsFile("offline/" + Util.urlClean(site.url() + "/scp-096")), "<div id=\"page-content\">副本</div>");
        openArticle("/scp-096", "副本");
        activity.launch("browser", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitFor(() -> messages.contains("本地文件暂不支持浏览器打开"));
    }
}

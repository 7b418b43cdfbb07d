package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import xyz.lc1997.scp.util.Util;

public class DownloadTest extends AppTest {
    /** The current page saved under offline/, then read from there in offline mode. */
    @Test
    public void downloadThenReadOffline() {
        launch();
        openArticle("/scp-096", "羞涩的人");
        activity.launch("download", null);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> find(dialogView(), EditText.class, null) != null);
        // The expected name comes from the absolute address, so the saved file and the later
        // offline lookup use one key.
        String name = Util.urlClean(site.url() + "/scp-096");
        assertEquals(name, find(dialogView(), EditText.class, null).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(read(assetsFile("offline/" + name)).contains("羞涩的人"));

        activity.launch("offlineMode", null);
        activity.launch("offlineMode", null);
        waitFor(() -> activity.generalFragment.getCurrentURL().startsWith("file://"));
        assertTrue(loadedData().contains("羞涩的人"));
    }
}

package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;

import org.junit.Test;

import wikisite.WikiSite;
import xyz.lc1997.scp.fragment.SettingFragment;
import xyz.lc1997.scp.util.SettingUtil;
import xyz.lc1997.scp.util.Util;

public class OfflineModeTest extends AppTest {
    /** Offline first prefers a saved copy, online fetches, offline only reads the cache, non-HTML from copies. */
    @Test
    public void offlineModes() throws IOException {
        launch();
        // The saved copy's text differs from the site's, so seeing it proves the load read
        // offline/.
        write(assetsFile("offline/" + Util.urlClean(site.url() + "/scp-682")),
                "<div id=\"page-title\">离线副本</div><div id=\"page-content\">离线内容</div>");
        // OFFLINE_ALL is the default mode.
        assertEquals(SettingFragment.OFFLINE_ALL, SettingUtil.getOfflineMode());
        openArticle("/scp-682", "离线内容");
        assertTrue(activity.generalFragment.getCurrentURL().startsWith("file://"));

        SettingUtil.setOfflineMode(SettingFragment.ONLINE);
        openArticle("/scp-096", "羞涩的人");
        // Online, the site's text is shown even though a saved copy exists.
        openArticle("/scp-682", "不灭孽蜥");

        // offline only: the page fetched before comes from the cache with the site gone
        String url = site.url();
        // The site URL is kept before stopping, for the image address below.
        site.stop();
        SettingUtil.setOfflineMode(SettingFragment.OFFLINE);
        openArticle("/scp-096", "羞涩的人");
        // a page neither saved nor cached is a failed load, kept out of the history
        int entries = SettingUtil.getHistory().size();
        activity.launch("general", "/scp-999");
        waitFor(() -> messages.contains("文章页面加载出错，错误原因：未知"));
        assertEquals(entries, SettingUtil.getHistory().size());

        SettingUtil.setOfflineMode(SettingFragment.OFFLINE_NOT_HTML);
        String image = url + "/local--files/scp-173/scp-173.jpg";
        write(assetsFile("offline/" + Util.urlClean(image)), "jpeg");
        // The X5 view wraps a system WebView; its client is reached through getView.
        com.tencent.smtt.sdk.WebView x5 = activity.findViewById(R.id.wv_fragment_general_web);
        WebView web = (WebView) x5.getView();
        // Offline-not-HTML: the saved image is served from offline/ by intercepting the request.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, image);
        assertEquals("jpeg", new String(response.getData().readAllBytes()));
        // site is shared by the other tests, so it is started again after being stopped.
        site = WikiSite.start();
    }
}

package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import xyz.lc1997.scp.util.SettingUtil;

public class ArticleTest extends AppTest {
    /** An article opened from the home page, its menu filled from the page, a tag link and back. */
    @Test
    public void readArticleFromHome() {
        launch();
        // Waits for the home modules to be filled from the site.
        waitFor(() -> find(activity.findViewById(R.id.frame_main), TextView.class, "SCP-173 雕像") != null);
        activity.findViewById(R.id.cell_item_module_row1_cell).findViewById(R.id.img_cell_pic).performClick();
        waitFor(() -> loadedData().contains("特殊收容措施"));
        assertEquals("SCP-173", activity.getTitleView().getTitle());
        // The last history entry is the newest; element 0 is its URL.
        assertEquals(site.url() + "/scp-173", SettingUtil.getHistory().get(SettingUtil.getHistory().size() - 1)[0]);
        assertEquals("+2851", ((TextView) activity.findViewById(R.id.menu_bottom_grade)).getText().toString());
        // four posts in the thread, nested replies included
        assertEquals("4", ((TextView) activity.findViewById(R.id.menu_bottom_comment_count)).getText().toString());
        activity.findViewById(R.id.menu_bottom_comment).performClick();
        waitFor(() -> find(dialogView(), TextView.class, "研究员乙") != null);
        // text after the last paragraph is kept
        assertTrue(texts(dialogView()).contains("清洁时能眨眼吗？（已编辑）"));
        activity.findViewById(R.id.menu_bottom_tag).performClick();
        TextView tag = find(dialogView(), TextView.class, "雕像");
        tag.performClick();
        // The tag link goes through webviewLoadUrl, which puts the article in history for the back
        // button.
        waitFor(() -> loadedData().contains("标签：雕像"));
        assertTrue(loadedData().contains("SCP-173"));
        activity.findViewById(R.id.menu_bottom_back).performClick();
        waitFor(() -> loadedData().contains("特殊收容措施"));
    }

    /** The filter keeps only the title and content; the decorator adds its script. */
    @Test
    public void filterAndDecorator() {
        launch();
        // Set after launch; they apply because every load reads the settings afresh.
        SettingUtil.setFilter(true);
        SettingUtil.setDecorator(false);
        openArticle("/scp-096", "羞涩的人");
        assertFalse(loadedData().contains("控制，收容，保护"));
        // "maxWidth" appears only through the decorator's script.
        assertFalse(loadedData().contains("maxWidth"));
        SettingUtil.setFilter(false);
        SettingUtil.setDecorator(true);
        // Reloads the current URL with the new settings.
        activity.launch("refresh", null);
        waitFor(() -> loadedData().contains("控制，收容，保护"));
        assertTrue(loadedData().contains("maxWidth"));
    }

    /** Scrolling down hides the title and menu, up shows them; a long-pressed image is saved. */
    @Test
    public void scrollHidesBarsAndLongPressSavesImage() {
        launch();
        openArticle("/scp-173", "特殊收容措施");
        com.tencent.smtt.sdk.WebView x5 = activity.findViewById(R.id.wv_fragment_general_web);
        // Asserted right away, without waitFor.
        x5.getView().scrollTo(0, 300);
        assertEquals(View.GONE, activity.getTitleView().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mb_fragment_general_menu).getVisibility());
        x5.getView().scrollTo(0, 0);
        waitFor(() -> activity.getTitleView().getVisibility() == View.VISIBLE);

        // These constructors and setters are hidden, so reflection is used.
        WebView.HitTestResult hit = ReflectionHelpers.callConstructor(WebView.HitTestResult.class);
        ReflectionHelpers.callInstanceMethod(hit, "setType", ReflectionHelpers.ClassParameter.from(int.class, WebView.HitTestResult.IMAGE_TYPE));
        ReflectionHelpers.callInstanceMethod(hit, "setExtra", ReflectionHelpers.ClassParameter.from(String.class, site.url() + "/local--files/scp-173/scp-173.jpg"));
        shadowOf((WebView) x5.getView()).setHitTestResult(hit);
        // The save goes to DCIM, which must exist. Exactly one file is expected there afterwards.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // the system web view's own performLongClick does not reach its listener here
        Object listeners = ReflectionHelpers.callInstanceMethod(View.class, x5.getView(), "getListenerInfo");
        ((View.OnLongClickListener) ReflectionHelpers.getField(listeners, "mOnLongClickListener")).onLongClick(x5.getView());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).list().length);
    }

    /** A page that can't be fetched is reported with its reason. */
    @Test
    public void failedFetchReported() {
        launch();
        // nothing listens on port 1
        activity.launch("general", "http://127.0.0.1:1/scp-682");
        waitFor(() -> messages.contains("文章页面加载出错，错误原因：网络错误"));
    }
}

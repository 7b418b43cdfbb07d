package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import xyz.lc1997.scp.util.SettingUtil;

public class ArticleTest extends AppTest {
    /** Job 6: an article opened from the home page, its menu filled from the page, a tag link and back. */
    @Test
    public void readArticleFromHome() {
        launch();
        waitFor(() -> find(activity.findViewById(R.id.frame_main), TextView.class, "SCP-173 雕像") != null);
        activity.findViewById(R.id.cell_item_module_row1_cell).findViewById(R.id.img_cell_pic).performClick();
        waitFor(() -> loadedData().contains("特殊收容措施"));
        assertEquals("SCP-173", activity.getTitleView().getTitle());
        assertEquals(site.url() + "/scp-173", SettingUtil.getHistory().get(SettingUtil.getHistory().size() - 1)[0]);
        assertEquals("+2851", ((TextView) activity.findViewById(R.id.menu_bottom_grade)).getText().toString());
        // four posts in the thread, nested replies included
        assertEquals("4", ((TextView) activity.findViewById(R.id.menu_bottom_comment_count)).getText().toString());
        activity.findViewById(R.id.menu_bottom_comment).performClick();
        waitFor(() -> find(dialogView(), TextView.class, "研究员乙") != null);
        assertTrue(texts(dialogView()).contains("清洁时能眨眼吗？"));
        activity.findViewById(R.id.menu_bottom_tag).performClick();
        TextView tag = find(dialogView(), TextView.class, "雕像");
        tag.performClick();
        waitFor(() -> loadedData().contains("标签：雕像"));
        assertTrue(loadedData().contains("SCP-173"));
        activity.findViewById(R.id.menu_bottom_back).performClick();
        waitFor(() -> loadedData().contains("特殊收容措施"));
    }

    /** The filter keeps only the title and content; the decorator adds its script. */
    @Test
    public void filterAndDecorator() {
        launch();
        SettingUtil.setFilter(true);
        SettingUtil.setDecorator(false);
        openArticle("/scp-096", "羞涩的人");
        assertFalse(loadedData().contains("控制，收容，保护"));
        assertFalse(loadedData().contains("maxWidth"));
        SettingUtil.setFilter(false);
        SettingUtil.setDecorator(true);
        activity.launch("refresh", null);
        waitFor(() -> loadedData().contains("控制，收容，保护"));
        assertTrue(loadedData().contains("maxWidth"));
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

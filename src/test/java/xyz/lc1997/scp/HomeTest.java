/*
 * Launches to home and waits until the panel read from the site has rendered. It then checks the
 * banner, module and panel texts together and clicks one panel's cell to open its article.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class HomeTest extends AppTest {
    /** Banner and module cells from JSON, panels read from the site; a panel opens its page. */
    @Test
    public void homeShowsModulesAndPanelsOpenPages() {
        launch();
        View frame = activity.findViewById(R.id.frame_main);
        waitFor(() -> texts(frame).contains("· 最新翻译"));
        String shown = texts(frame);
        for (String text : new String[]{"· SCP-173", "站点动态", "SCP-173 雕像，最初的收容物。", "推荐文档", "· SCP-173 雕像",
                "经典项目", "· SCP-096", "· SCP-682", "索引", "系列一", "Euclid", "Keter", "首页"}) {
            assertTrue(text, shown.contains(text));
        }
        // The clickable cell sits next to the title, so it is reached through the title's parent
        // view.
        View panel = (View) find(frame, TextView.class, "· 最新翻译").getParent();
        panel.findViewById(R.id.img_cell_shadow).performClick();
        waitFor(() -> loadedData().contains("特殊收容措施"));
    }
}

/*
 * Covers likes from both ends. From the article's bottom sheet, a tag is created, picked and
 * saved, and the stored link and the button tint are checked. A like seeded straight into the
 * database must then appear under its tag in the like tab, and tapping it opens its page.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;

import xyz.lc1997.scp.bean.LikeItemBean;
import xyz.lc1997.scp.util.Util;

public class LikeTest extends AppTest {
    /** A new tag added in the article's like sheet, picked and saved; the like button turns red. */
    @Test
    public void likeFromArticleSheet() {
        launch();
        // reached through an in-page anchor: the like is kept under the page's address
        openArticle("/scp-173#top", "特殊收容措施");
        activity.findViewById(R.id.menu_bottom_like).performClick();
        View sheet = dialogView();
        ListView tags = sheet.findViewById(R.id.list_item_like_select_content);
        // The sheet's title field is filled with the page title and still holds it after saving.
        assertEquals("SCP-173", ((EditText) sheet.findViewById(R.id.edt_item_like_select_edt)).getText().toString());
        sheet.findViewById(R.id.tv_item_like_select_create).performClick();
        find(dialogView(), EditText.class, null).setText("必读");
        press(DialogInterface.BUTTON_POSITIVE);
        // Two rows once the tag is made: the stored one, and the new one at index 1, which is then
        // picked.
        waitFor(() -> tags.getChildCount() == 2);
        tags.performItemClick(tags.getChildAt(1), 1, 1);
        sheet.findViewById(R.id.tv_item_like_select_button).performClick();
        assertEquals("SCP-173", ((EditText) sheet.findViewById(R.id.edt_item_like_select_edt)).getText().toString());

        int id = Util.getDB().getLikeType().get(1).getId();
        // The like is stored under the absolute address with #top dropped, as a list holding only
        // the new tag's id.
        assertEquals(Collections.singletonList(id), Util.getDB().getLikeExistTypeIdByUrl(site.url() + "/scp-173"));
        // Once the page is liked, the like button's background tint takes the red colour resource.
        assertEquals(ContextCompat.getColor(activity, R.color.red),
                activity.findViewById(R.id.menu_bottom_like).getBackgroundTintList().getDefaultColor());
    }

    /** The like tab groups the liked pages by tag; a child opens its page. */
    @Test
    public void likeTabGroupsByTag() {
        launch();
        Util.getDB().addLikeType("必读");
        LikeItemBean tag = Util.getDB().getLikeType().get(1);
        tag.toggleSelected();
        // Seeded under the absolute address, the same form the first test finds stored.
        Util.getDB().insertOrDeleteLikes(site.url() + "/scp-096", "SCP-096", Collections.singletonList(tag));
        activity.findViewById(R.id.navigation_heart).performClick();
        ExpandableListView list = shownPage().findViewById(R.id.elv_fragment_exlist_list);
        // Two groups, the default tag and the new one; the group row's text reads the site name
        // over the tag name.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("收藏", activity.getTitleView().getTitle());
        assertTrue(texts(list).contains("SCP基金会\n必读"));
        list.expandGroup(1);
        waitFor(() -> find(list, TextView.class, "SCP-096") != null);
        // performItemClick on an ExpandableListView takes a flat position, so the packed position
        // of group 1, child 0 is converted first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        waitFor(() -> loadedData().contains("羞涩的人"));
    }
}

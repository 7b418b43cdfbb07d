/*
 * Walks the tag settings list through add, rename and delete, checking each step in the shown rows
 * and in Util.getDB(). The list starts with two rows for one stored tag, so row 1 is the add row.
 * Once a tag is added, that tag takes row 1 and the add row moves down, which is why the rename
 * and the delete also target row 1.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import xyz.lc1997.scp.bean.LikeItemBean;
import xyz.lc1997.scp.util.Util;

public class LikeModifyTest extends AppTest {
    /** Add a tag (an empty name refused), rename it, delete it with its pages. */
    @Test
    public void addRenameDeleteTags() {
        launch();
        activity.launch("likeModify", null);
        ListView list = shownPage().findViewById(R.id.lv_fragment_list_list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("收藏设置", activity.getTitleView().getTitle());

        list.performItemClick(list.getChildAt(1), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // An empty name is refused with a toast before any insert, so the tag count stays at one.
        assertEquals("目录名不能为空哦~", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Util.getDB().getLikeType().size());

        list.performItemClick(list.getChildAt(1), 1, 1);
        find(dialogView(), EditText.class, null).setText("待读");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(texts(list).contains("待读"));

        list.performItemClick(list.getChildAt(1), 1, 1);
        find(dialogView(), EditText.class, null).setText("已读");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(list).contains("已读"));
        assertEquals("已读", Util.getDB().getLikeType().get(1).getTitle());

        // The new tag is toggled selected and passed to insertOrDeleteLikes for /scp-173, which
        // gives the delete a linked page to remove along with the tag.
        LikeItemBean tag = Util.getDB().getLikeType().get(1);
        tag.toggleSelected();
        Util.getDB().insertOrDeleteLikes("/scp-173", "SCP-173", Collections.singletonList(tag));
        list.getChildAt(1).findViewById(R.id.tv_item_like_list_item_icon).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(1, Util.getDB().getLikeType().size());
        assertTrue(Util.getDB().getLikeExistTypeIdByUrl("/scp-173").isEmpty());
        // the deleted row, recycled as the add row, no longer deletes
        list.getChildAt(1).findViewById(R.id.tv_item_like_list_item_icon).performClick();
        // The count stays at one: after the delete, row 1 is the add row again, and its icon does
        // not remove anything.
        assertEquals(1, Util.getDB().getLikeType().size());
    }
}

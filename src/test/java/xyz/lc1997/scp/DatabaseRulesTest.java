/*
 * Checks the likes database on a fresh Robolectric database: storing selected tags, removing
 * deselected ones, grouping pages by tag, and deleting a tag with its links.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xyz.lc1997.scp.bean.ExlistGroupBean;
import xyz.lc1997.scp.bean.LikeItemBean;
import xyz.lc1997.scp.database.Database;

/** The likes database: selected tags stored, unselected removed, pages grouped by tag, a tag deleted with its pages. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
    @Test
    public void likesByTag() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.addLikeType("必读");
        db.addLikeType("空");
        List<LikeItemBean> tags = db.getLikeType();
        // Both tags start with exist false, so selecting them makes needChange true and both are
        // inserted.
        tags.get(0).toggleSelected();
        tags.get(1).toggleSelected();
        db.insertOrDeleteLikes("/scp-173", "SCP-173", tags.subList(0, 2));
        assertEquals(Arrays.asList(0, 1), db.getLikeExistTypeIdByUrl("/scp-173"));

        tags = db.getLikeType();
        assertEquals(1, tags.get(1).getCount());
        // Marking stored tags as existing also selects them; deselecting tag 0 then leaves only
        // that tag needing a change, so only its link is removed.
        for (Integer id : db.getLikeExistTypeIdByUrl("/scp-173")) {
            for (LikeItemBean tag : tags) if (tag.getId() == id) tag.setExist(true);
        }
        tags.get(0).toggleSelected();
        assertTrue(tags.get(0).needChange());
        db.insertOrDeleteLikes("/scp-173", "SCP-173", tags.subList(0, 1));
        assertEquals(Arrays.asList(1), db.getLikeExistTypeIdByUrl("/scp-173"));

        // Three groups here, in id order; the tag with no page has size 0.
        List<ExlistGroupBean> groups = db.getAllLike();
        assertEquals(3, groups.size());
        assertEquals("必读", groups.get(1).getTitle());
        assertEquals("/scp-173", groups.get(1).getChilds().get(0).getLink());
        assertEquals(0, groups.get(2).size());

        // Deleting tag 1 also removes the page's link to it, leaving the page in no tag.
        db.deleteLikeType(1);
        assertTrue(db.getLikeExistTypeIdByUrl("/scp-173").isEmpty());
        assertEquals(2, db.getLikeType().size());
    }
}

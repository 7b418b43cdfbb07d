/*
 * Checks the catalog page. The series page appears as two groups; clicking a group expands it and
 * the up button collapses it. Clicking a child opens its article in the web view.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import org.junit.Test;

public class CatalogTest extends AppTest {
    /** The series page as groups and children; the button collapses; a child opens. */
    @Test
    public void catalogGroupsCollapseAndOpen() {
        launch();
        activity.findViewById(R.id.navigation_menu).performClick();
        ExpandableListView list = shownPage().findViewById(R.id.elv_fragment_exlist_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("目录", activity.getTitleView().getTitle());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        // With every group collapsed, flat position 1 is the second group.
        list.performItemClick(null, 1, 1);
        assertTrue(list.isGroupExpanded(1));
        activity.findViewById(R.id.fabtn_fragment_exlist_up).performClick();
        assertFalse(list.isGroupExpanded(1));
        list.expandGroup(1);
        // The child's flat position is computed after expanding group 1 again, since positions
        // shift when groups open or close.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        waitFor(() -> loadedData().contains("不灭孽蜥"));
    }
}

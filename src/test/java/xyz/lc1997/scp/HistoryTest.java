/*
 * Opens two articles and then the history dialog. The newest page must be listed first both on the
 * first opening and after the dialog is dismissed and reopened. Tapping the older row must load
 * that page.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HistoryTest extends AppTest {
    private ListView openHistory() {
        activity.launch("history", null);
        ListView list = find(dialogView(), ListView.class, null);
        // More than one child means the rows for both visited pages are laid out before titles are
        // read.
        waitFor(() -> list.getChildCount() > 1);
        return list;
    }

    private String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_history_item_title)).getText().toString();
    }

    /** Newest first, each time the dialog opens; a tap opens the page. */
    @Test
    public void historyNewestFirstAndOpens() {
        launch();
        openArticle("/scp-173", "特殊收容措施");
        openArticle("/scp-096", "羞涩的人");
        ListView list = openHistory();
        assertEquals("SCP-096", title(list, 0));
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        list = openHistory();
        assertEquals("SCP-096", title(list, 0));
        assertEquals("SCP-173", title(list, 1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> loadedData().contains("特殊收容措施"));
    }
}

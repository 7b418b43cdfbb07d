package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import xyz.lc1997.scp.util.SettingUtil;

public class SearchTest extends AppTest {
    private ListView results() {
        return activity.findViewById(R.id.lv_fragment_search_list);
    }

    private String pageInfo() {
        return ((TextView) activity.findViewById(R.id.tv_fragment_search_page)).getText().toString();
    }

    /**
     * The title bar's search button opens the search page; setQuery with true submits the keyword.
     */
    private void search(String keyword) {
        activity.findViewById(R.id.tv_title_search).performClick();
        ((SearchView) activity.findViewById(R.id.sv_fragment_search_search)).setQuery(keyword, true);
    }

    /** Results a page with previous and next; a result opens; a second visit searches again. */
    @Test
    public void searchPagesAndOpens() {
        launch();
        search("SCP");
        // Page 1 of 3 with two results; both the count and the pager text are awaited.
        waitFor(() -> results().getAdapter().getCount() == 2 && pageInfo().equals("页码 1 / 3"));
        activity.findViewById(R.id.tv_fragment_search_next).performClick();
        waitFor(() -> pageInfo().equals("页码 2 / 3"));
        activity.findViewById(R.id.tv_fragment_search_previous).performClick();
        waitFor(() -> pageInfo().equals("页码 1 / 3"));
        // Back on page 1, item 1 is SCP-096.
        assertEquals("SCP-096", ((android.os.Bundle) results().getAdapter().getItem(1)).getString("title"));
        results().performItemClick(null, 1, 1);
        waitFor(() -> loadedData().contains("羞涩的人"));

        // back to the search page, back to home, then a second search
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        search("Keter");
        // A second search on the same page runs again: "Keter" gives one result on one page.
        waitFor(() -> results().getAdapter().getCount() == 1 && pageInfo().equals("页码 1 / 1"));
    }

    /** No match and a failed search are told apart. */
    @Test
    public void noResultAndFailure() throws IOException {
        launch();
        search("不存在的词");
        waitFor(() -> messages.contains("无匹配结果"));
        // a reserved character stays in the keyword, and the links of the search before are dropped
        SearchView searchView = activity.findViewById(R.id.sv_fragment_search_search);
        searchView.setQuery("SCP", true);
        waitFor(() -> pageInfo().equals("页码 1 / 3"));
        // Cleared so the wait below matches a new "无匹配结果", not the first one.
        messages.clear();
        searchView.setQuery("SCP?", true);
        waitFor(() -> messages.contains("无匹配结果"));
        activity.findViewById(R.id.tv_fragment_search_next).performClick();
        // Next does not follow the previous search's link; the current URL is the new keyword's
        // page 1, with "?" sent as "%3F".
        assertEquals(site.url() + "/search:site/q/SCP%3F/p/1", activity.currentFragment.getCurrentURL());
        // Nothing listens on loopback port 1, so the connection is refused: the network error.
        SettingUtil.setBaseURL("http://127.0.0.1:1");
        ((SearchView) activity.findViewById(R.id.sv_fragment_search_search)).setQuery("SCP", true);
        waitFor(() -> messages.contains("检索发生错误，错误原因：网络错误"));
        // a server that closes every connection unanswered: another IOException
        try (ServerSocket closer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) closer.accept().close();
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }).start();
            SettingUtil.setBaseURL("http://127.0.0.1:" + closer.getLocalPort());
            ((SearchView) activity.findViewById(R.id.sv_fragment_search_search)).setQuery("SCP", true);
            // A connection closed with no answer is reported as "未知", not as a network error.
            waitFor(() -> messages.contains("检索发生错误，错误原因：未知"));
        }
    }
}

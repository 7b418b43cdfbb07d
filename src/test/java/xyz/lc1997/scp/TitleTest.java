/*
 * Opens SCP-173 and taps the title to get a dialog with the page title and its full address on the
 * local site. Editing the address and pressing the positive button loads that page. An empty
 * address loads the home page, recognised by its "最新翻译" text. A tap on the search icon then shows
 * a SearchFragment.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import xyz.lc1997.scp.fragment.SearchFragment;

public class TitleTest extends AppTest {
    /** A tap on the title shows it with the URL; "跳转" opens the typed URL; the icon opens search. */
    @Test
    public void titleDialogJumpsAndIconSearches() {
        launch();
        openArticle("/scp-173", "特殊收容措施");
        activity.getTitleView().performClick();
        View dialog = dialogView();
        assertEquals("SCP-173", ((TextView) dialog.findViewById(R.id.tv_item_general_title_dialog_title)).getText().toString());
        EditText url = dialog.findViewById(R.id.edt_item_general_title_dialog_url);
        // The address is the site's base URL followed by the article path.
        assertEquals(site.url() + "/scp-173", url.getText().toString());
        url.setText(site.url() + "/scp-682");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> loadedData().contains("不灭孽蜥"));
        // a cleared address opens the base URL
        activity.getTitleView().performClick();
        ((EditText) dialogView().findViewById(R.id.edt_item_general_title_dialog_url)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> loadedData().contains("最新翻译"));

        activity.findViewById(R.id.tv_title_search).performClick();
        assertTrue(activity.currentFragment instanceof SearchFragment);
    }
}

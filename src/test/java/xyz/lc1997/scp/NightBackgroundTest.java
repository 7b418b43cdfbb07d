package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import xyz.lc1997.scp.fragment.BaseFragment;
import xyz.lc1997.scp.util.SettingUtil;

public class NightBackgroundTest extends AppTest {
    /** Night mode repaints with the night colours; a picture from the album becomes the background. */
    @Test
    public void nightModeAndBackground() {
        launch();
        TextView title = activity.findViewById(R.id.tv_title_main);
        // Day title colour 0xFF212121, night 0xFFE0E0E0; two toggles return to day.
        assertEquals(0xFF212121, title.getCurrentTextColor());
        activity.launch("night", null);
        assertEquals(0xFFE0E0E0, title.getCurrentTextColor());
        activity.launch("night", null);
        assertEquals(0xFF212121, title.getCurrentTextColor());

        // night switched on at home, off on the data tab: home shown again is the same page, in day colours
        BaseFragment home = activity.currentFragment;
        activity.launch("night", null);
        activity.findViewById(R.id.navigation_data).performClick();
        shownPage();
        activity.launch("night", null);
        activity.findViewById(R.id.navigation_home).performClick();
        // Home is the same fragment instance, not a new one, and must still be repainted in day
        // colours.
        assertSame(home, activity.currentFragment);
        assertEquals(0xFF212121, ((TextView) shownPage().findViewById(R.id.tv_item_module_title)).getCurrentTextColor());

        // night switched on on the article, off on the settings page: the article opened again has day colours
        openArticle("/scp-173", "特殊收容措施");
        activity.launch("night", null);
        activity.launch("setting", null);
        shownPage();
        activity.launch("night", null);
        openArticle("/scp-096", "羞涩的人");
        View page = activity.generalFragment.getView();
        // An article opened in day mode gets an opaque white background.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) page.getBackground()).getColor());

        activity.launch("setting", null);
        // Row 11 is the background setting; the positive button picks from the album with
        // ACTION_GET_CONTENT.
        shownPage().<android.widget.ListView>findViewById(R.id.lv_fragment_list_list).performItemClick(null, 11, 11);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = assetsFile("Art/scp-682.jpg");
        // The pick result is the file URI of a picture in the assets; it is copied to
        // Art/background.jpg.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Both sides go through File so the two paths compare in the same form.
        assertEquals(assetsFile("Art/background.jpg").getPath(), new File(SettingUtil.getBackgroundPath()).getPath());
        assertTrue(assetsFile("Art/background.jpg").length() > 0);
        View container = activity.findViewById(R.id.container);
        waitFor(() -> container.getBackground() instanceof BitmapDrawable);
        // "包括主显示页面" is on by default: the article lets the picture show
        openArticle("/scp-173", "特殊收容措施");
        // Transparent, so the background picture shows through the article.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) page.getBackground()).getColor());
    }
}

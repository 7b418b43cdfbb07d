/*
 * Checks SettingUtil's history through its public calls plus reflection. reload nulls the static
 * historyList field before each getHistory, so every assertion follows a fresh read.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xyz.lc1997.scp.util.SettingUtil;

/** SettingUtil's history: a revisited page moves to the end, ten entries at most, stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {
    private static List<String[]> reload() throws Exception {
        Field cache = SettingUtil.class.getDeclaredField("historyList");
        cache.setAccessible(true);
        cache.set(null, null);
        return SettingUtil.getHistory();
    }

    @Test
    public void historyRules() throws Exception {
        SettingUtil.init(RuntimeEnvironment.getApplication());
        // A fresh Robolectric application starts with an empty history.
        assertEquals(0, reload().size());
        // Worked example: /p0 to /p11 keep /p2 to /p11 once the oldest two drop out. Re-adding /p5
        // moves it to the end, so index 3 holds /p6 (p2, p3, p4, p6), and its empty title comes
        // back as a single space.
        for (int i = 0; i < 12; i++) SettingUtil.addHistory("/p" + i, "P" + i);
        SettingUtil.addHistory("/p5", "");
        List<String[]> history = reload();
        assertEquals(10, history.size());
        assertArrayEquals(new String[]{"/p2", "P2"}, history.get(0));
        assertArrayEquals(new String[]{"/p5", " "}, history.get(9));
        assertEquals("/p6", history.get(3)[0]);
    }
}

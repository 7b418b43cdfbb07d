/*
 * Keeps user settings in the SharedPreferences file "lfSetting" behind one static handle, with a
 * getter and setter per key and a fixed default returned for keys never written. init must run
 * before any other method; Util.init calls it. Setters use apply, so later reads in the process
 * see a new value at once while the disk write happens in the background. Browsing history is kept
 * both as a cached list in memory and as one delimited string in preferences, and addHistory keeps
 * the two in step.
 */
package xyz.lc1997.scp.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xyz.lc1997.scp.fragment.SettingFragment;

public class SettingUtil {

    /**
     * Shared by every method here and null until init is called.
     */
    private static SharedPreferences prec;

    public static void init(Context context) {
        prec = context.getSharedPreferences("lfSetting", Context.MODE_PRIVATE);
    }

    public static String getBaseURL() {
        return prec.getString("baseURL", "http://scp-wiki-cn.wikidot.com");
    }

    public static void setBaseURL(String baseURL) {
        SharedPreferences.Editor editor = prec.edit();
        editor.putString("baseURL", baseURL);
        editor.apply();
        // Also updates Util's copy, which Util.init read only once, so Util.getBaseURL follows the
        // change.
        Util.setBaseURL(baseURL);
    }

    public static void setTagColorType(boolean b) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("tagColorful", b);
        edit.apply();
    }

    public static boolean checkTagColorful() {
        return prec.getBoolean("tagColorful", true);
    }

    public static void setFilter(boolean b) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("filter", b);
        edit.apply();
    }

    public static boolean checkFilter() {
        return prec.getBoolean("filter", true);
    }

    public static void setDecorator(boolean b) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("decorator", b);
        edit.apply();
    }

    public static boolean checkDecorator() {
        return prec.getBoolean("decorator", true);
    }

    public static boolean getZoom() {
        return prec.getBoolean("zoom", true);
    }

    public static void setZoom(boolean zoom) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("zoom", zoom);
        edit.apply();
    }

    public static boolean checkImageBlock() {
        return prec.getBoolean("imageBlock", false);
    }

    public static void setImageBlock(boolean b) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("imageBlock", b);
        edit.apply();
    }

    public static int getOfflineMode() {
        // The default offline mode is offline first and the default font size is 0.
        return prec.getInt("offlineMode", SettingFragment.OFFLINE_ALL);
    }

    public static void setOfflineMode(int i) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putInt("offlineMode", i);
        edit.apply();
    }

    public static int getFontSize() {
        return prec.getInt("fontSize", 0);
    }

    public static void setFontSize(int i) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putInt("fontSize", i);
        edit.apply();
    }

    public static boolean checkMsgShow() {
        return prec.getBoolean("msgShow", true);
    }

    public static void setMsgShow(boolean b) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("msgShow", b);
        edit.apply();
    }

    public static void setNight(boolean isChecked) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("night", isChecked);
        edit.apply();
    }

    public static boolean isNight() {
        return prec.getBoolean("night", false);
    }

    public static void setBackgroundPath(String path) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putString("background", path);
        edit.apply();
    }

    public static String getBackgroundPath() {
        return prec.getString("background", "");
    }

    public static void setBackgroundTitle(boolean b) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("backgroundTitle", b);
        edit.apply();
    }

    public static boolean checkBackgroundTitle() {
        return prec.getBoolean("backgroundTitle", true);
    }

    public static void setBackgroundMain(boolean b) {
        SharedPreferences.Editor edit = prec.edit();
        edit.putBoolean("backgroundMain", b);
        edit.apply();
    }

    public static boolean checkBackgroundMain() {
        return prec.getBoolean("backgroundMain", true);
    }

    /**
     * Cache filled lazily by getHistory. The same list object is handed to callers, so changes
     * they make are written out by the next addHistory.
     */
    private static List<String[]> historyList;

    /**
     * Records are split on "[,lf.]" and fields on "[,.]". For example, "a[,.]A[,lf.]b[,.]B[,lf.]"
     * becomes [["a","A"],["b","B"]], and the final separator makes no empty record because split
     * drops trailing empty strings. The string is parsed only once, and later calls return the
     * cached list.
     */
    public static List<String[]> getHistory() {
        if (historyList == null) {
            historyList = new ArrayList<>();
            String history = prec.getString("history", "");
            if (history != null && !history.equals("")) {
                String[] arrays = history.split("\\[,lf\\.]");
                for (String line : arrays) {
                    String[] histories = line.split("\\[,\\.]");
                    historyList.add(histories);
                }
            }

        }
        return historyList;
    }

    /**
     * Entries are kept oldest first. When the url is new and more than nine entries exist, index 0
     * is dropped before the add, so a full list stays at ten: 10 → 9 → 10. A repeated url already
     * frees its own slot, so nothing else is trimmed.
     */
    public static void addHistory(String url, String title) {
        // The stored history must be loaded before editing, or the rewrite below would drop all
        // older entries.
        if (historyList == null) getHistory();
        boolean flag = false;
        Iterator<String[]> it = historyList.iterator();
        while (it.hasNext()) {
            // Every entry with the same url is removed, so a revisited url moves to the end
            // instead of appearing twice.
            if (it.next()[0].equals(url)) {
                flag = true;
                it.remove();
            }
        }

        if (!flag && historyList.size() > 9) {
            historyList.remove(0);
        }

        // An empty title becomes one space, because split drops trailing empty strings and would
        // otherwise leave the record with a single field.
        if (title.equals("")) {
            title = " ";
        }

        historyList.add(new String[]{url, title});

        // The whole list is written out again on each call, replacing the stored string.
        StringBuilder histories = new StringBuilder();
        for (String[] line : historyList) {
            // A url or title that contains either separator will corrupt the stored list.
            histories.append(line[0]).append("[,.]").append(line[1]).append("[,lf.]");
        }

        SharedPreferences.Editor edit = prec.edit();
        edit.putString("history", histories.toString());
        edit.apply();
    }

}

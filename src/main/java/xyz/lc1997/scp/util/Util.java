/*
 * Holds app-wide state in static fields: screen size, the app's data and assets directories, a
 * Database, an HttpLoad and the base URL. All of them are set by init, which must run before any
 * getter or before IOUtil, StartupImage and other code that resolves paths through getAssetsDir.
 * It also provides small helpers: dp to px conversion, a network check, a slide-in/out animation,
 * color tints, forcing night mode on the saved Resources, and turning a page URL into a relative
 * file name.
 */
package xyz.lc1997.scp.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import xyz.lc1997.scp.database.Database;

public class Util {

    private static final String version = "V4.1.0";

    private static String rootDir;
    private static String assetsDir;
    private static int screenWidth;
    private static int screenHeight;
    private static Database db;
    private static HttpLoad httpLoad;
    private static String baseURL;
    private static Resources sRes;

    /**
     * SettingUtil.init must come before SettingUtil.getBaseURL, which reads the preferences handle
     * it sets. The screen size is captured once and not updated later.
     */
    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // For example, a data directory "/data/x" gives "/data/x/assets".
        assetsDir = context.getApplicationInfo().dataDir + File.separator + "assets";
        rootDir = context.getApplicationInfo().dataDir;
        httpLoad = new HttpLoad(context);
        db = new Database(context);
        SettingUtil.init(context);
        baseURL = SettingUtil.getBaseURL();
        sRes = context.getResources();
    }

    public static String getAssetsDir() {
        return assetsDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static String getBaseURL() {
        return baseURL;
    }

    /**
     * Called by SettingUtil.setBaseURL, so the stored preference and this in-memory copy change
     * together.
     */
    static void setBaseURL(String baseURL) {
        Util.baseURL = baseURL;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static Database getDB() {
        return db;
    }

    public static HttpLoad getHttpLoader() {
        return httpLoad;
    }

    /**
     * Builds a new options object on each call: center crop, no disk caching, and
     * GlideRoundTransform given 20.
     */
    public static RequestOptions getGlideRoundOptions() {
        return new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new GlideRoundTransform(20));
    }

    /**
     * Uses the system display density and truncates the result: with density 2.75, 10 dp is 27.5,
     * which becomes 27.
     */
    public static int dpToPx(int dp) {
        return (int) (Resources.getSystem().getDisplayMetrics().density * dp);
    }

    /**
     * True only when there is an active network, it reports isConnected, and its state is
     * CONNECTED. A null ConnectivityManager or no active network gives false.
     */
    static boolean isNetWorkEnable(Context context) {//检测网络连接
        boolean netState = false;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    netState = true;
                }
            }
        }

        return netState;
    }

    public static void initViewAnimation(View view, boolean in, boolean fromTop) {
        // Y offsets are fractions of the view's height. By default the view slides in from above
        // and back out; when fromTop is false it slides from below.
        float[] inAni = {-1, 0};
        float[] outAni = {0, -1};
        if (!fromTop) {
            inAni = new float[]{1, 0};
            outAni = new float[]{0, 1};
        }
        if (in) {
            // The view is shown at once so the 500 ms slide in can be seen.
            view.setVisibility(View.VISIBLE);
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, inAni[0], Animation.RELATIVE_TO_SELF, inAni[1]);
            translateAnimation.setDuration(500);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(translateAnimation);
        } else {
            // For the exit, the view is set to GONE right away instead of waiting for the 500 ms
            // animation to end.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, outAni[0], Animation.RELATIVE_TO_SELF, outAni[1]);
            translateAnimation.setDuration(500);
            view.setVisibility(View.GONE);
            view.startAnimation(translateAnimation);
        }
    }

    public static ColorStateList getColorTint(Context context, int res) {
        return ColorStateList.valueOf(ContextCompat.getColor(context, res));
    }

    /**
     * Clears the night bits of uiMode and then sets YES or NO, so the other uiMode bits stay as
     * they were. The change is applied to the Resources saved in init.
     */
    public static void updateNightMode(boolean night) {
        DisplayMetrics dm = sRes.getDisplayMetrics();
        Configuration config = sRes.getConfiguration();
        config.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
        config.uiMode |= night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        sRes.updateConfiguration(config, dm);
    }

    public static String urlClean(String url) {
        if (url.contains("#"))
            url = url.substring(0, url.indexOf("#"));
        // The scheme is removed before ':' is encoded, so only later colons, such as a port,
        // become "%3A"; for example, "a:b" becomes "a%3Ab".
        url = url.replace("http://", "").replace("https://", "")
                .replace(":", "%3A")
                .replace("|", "%7C")
                .replace("*", "%2A");
        if (!url.contains("/")) {
            url += ".html";
        } else {
            String last = url.substring(url.lastIndexOf('/'));
            if (!last.contains(".")) {
                url += ".html";
            } else {
                // A last segment ending in ".com" or ".cn" counts as a host, not a file, so
                // ".html" is still appended. Other extensions such as ".jpg" are kept as they are.
                last = last.substring(last.lastIndexOf('.'));
                if (last.equals(".com") || last.equals(".cn")) {
                    url += ".html";
                }
            }
        }
        return url;
    }

    public static String getVersion() {
        return version;
    }

}

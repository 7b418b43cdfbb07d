package xyz.lc1997.scp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import wikisite.WikiSite;

/**
 * Starts the app as its users do, against the wiki site stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by all tests of a class; started once before them and stopped after them.
     */
    protected static WikiSite site;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    /** The messages the floating ball has shown, oldest first. */
    protected final List<String> messages = new ArrayList<>();

    @BeforeClass
    public static void startSite() throws IOException {
        site = WikiSite.start();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    /** Points the base URL setting at the site, creates MainActivity and waits past the splash. */
    protected MainActivity launch() {
        // commit() writes at once, so the setting is in place before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("lfSetting", 0).edit()
                .putString("baseURL", site.url()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // The floating ball's messages are text views added to the main layout for a moment.
        ((ViewGroup) activity.findViewById(R.id.container)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof TextView) messages.add(((TextView) child).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        controller.start().resume().visible();
        // currentFragment is set once the splash is past.
        waitFor(() -> activity.currentFragment != null);
        return activity;
    }

    /** Runs the main looper until the condition holds, letting the app's threads work between runs. */
    protected static void waitFor(BooleanSupplier condition) {
        // A 15 s limit. The condition is checked after each run, so one met on the last run still
        // passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the main-looper tasks already queued; the sleep then gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The page the article's web view was last given. */
    protected String loadedData() {
        com.tencent.smtt.sdk.WebView webView = activity.findViewById(R.id.wv_fragment_general_web);
        // The view's shadow records the last loadDataWithBaseURL call; before any call this gives
        // "".
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) webView.getView()).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    /** Opens a page through the app's own action and waits until the web view has it. */
    protected void openArticle(String path, String expected) {
        activity.launch("general", path);
        waitFor(() -> loadedData().contains(expected));
    }

    /** The first view under root of the given class whose text, if it has one, contains text. */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        // text must be null unless T is a TextView type, since the match casts to TextView.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().contains(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view of the dialog shown last. */
    protected static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both platform and support-library dialogs.
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Runs the click's posted work before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the page shown, once the fragment manager has made it. */
    protected View shownPage() {
        waitFor(() -> activity.currentFragment.getView() != null);
        return activity.currentFragment.getView();
    }

    /** A file under the folder the app releases its assets to. */
    protected static File assetsFile(String path) {
        // BrowserTest writes offline copies here and expects the app to find them.
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/assets/" + path);
    }

    protected static void write(File file, String text) {
        // Missing parent folders are created first.
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the shown text views under a view, in layout order. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Hidden views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}

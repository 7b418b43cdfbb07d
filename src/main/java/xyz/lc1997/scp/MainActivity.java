/*
 * Hosts every page of the app in one frame under a title bar, above a five-tab bottom navigation
 * bar, with a floating Suspension view for short messages. At creation the activity shows a
 * startup image while a background thread copies the bundled assets when needed and loads five tab
 * page JSON files. It then posts messages to mHandler: first to build the shared general and
 * search pages, then, at least two seconds after start, to reveal the main UI. changeFragement
 * switches tabs and clears the page stack, startFragment pushes the current page's state and opens
 * another page on top, and recycle pops back to it. launch turns string commands from pages and
 * menus into these moves or into setting toggles, and refreshStyle applies the night mode and
 * background settings held in SettingUtil.
 */
package xyz.lc1997.scp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.lc1997.scp.adapter.HistoryListAdapter;
import xyz.lc1997.scp.component.Suspension;
import xyz.lc1997.scp.fragment.BaseFragment;
import xyz.lc1997.scp.fragment.ExListFragment;
import xyz.lc1997.scp.fragment.GeneralFragment;
import xyz.lc1997.scp.fragment.LikeModifyFragment;
import xyz.lc1997.scp.fragment.ListFragment;
import xyz.lc1997.scp.fragment.LocalFragment;
import xyz.lc1997.scp.fragment.SearchFragment;
import xyz.lc1997.scp.fragment.SettingFragment;
import xyz.lc1997.scp.fragment.StartupImageFragment;
import xyz.lc1997.scp.fragment.ViewFragment;
import xyz.lc1997.scp.menu.TitleMain;
import xyz.lc1997.scp.myInterface.CopyFileCallback;
import xyz.lc1997.scp.myInterface.OnHttpFetchCallback;
import xyz.lc1997.scp.util.AssetsCopyer;
import xyz.lc1997.scp.util.FileCopyUtil;
import xyz.lc1997.scp.util.IOUtil;
import xyz.lc1997.scp.util.SettingUtil;
import xyz.lc1997.scp.util.StartupImage;
import xyz.lc1997.scp.util.Util;
import xyz.lc1997.scp.view.GeneralTitleDialog;

public class MainActivity extends AppCompatActivity {
    // 各个桢页
    GeneralFragment generalFragment;
    /**
     * Built once by mHandler message 0 and kept for reuse. recycle hides it instead of removing
     * it, so its state survives going back.
     */
    SearchFragment searchFragment;
    /**
     * The page currently on screen. It stays null until start() selects the home tab, and every
     * navigation method reassigns it.
     */
    BaseFragment currentFragment;
    /**
     * One slot per bottom tab, indexed 0 to 4 in the same order as the listener's switch.
     * changeFragement fills a slot the first time its tab is chosen.
     */
    BaseFragment[] navigationFragments = new BaseFragment[5];
    /**
     * Filled on the splash thread from the page_*.json files. Each object supplies the tab's
     * "title" and "type", and is passed whole to the tab fragment as its "json" argument.
     */
    JSONObject[] navigationJson = new JSONObject[5];
    Suspension suspension;
    // 各个view
    TitleMain titleView;
    BottomNavigationView navigation;
    StartupImage startupImage;
    FrameLayout startupLayout;
    FragmentManager fragmentManager;
    /**
     * Shared by every navigation method. Each method begins a fresh transaction here and commits
     * it before returning, apart from the unmatched cases of startFragment's switch.
     */
    FragmentTransaction fragmentTransaction;
    // 页面堆栈
    Stack<Map<String, Object>> fragmentStack;
    // 底部菜单handler
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        // Parallel arrays: items[i] takes icons[i] as its unpressed icon. The order matches tab
        // indexes 0 to 4.
        int[] items = new int[]{R.id.navigation_home, R.id.navigation_data, R.id.navigation_heart, R.id.navigation_menu, R.id.navigation_setting};
        int[] icons = new int[]{R.drawable.ic_navigation_home, R.drawable.ic_navigation_data, R.drawable.ic_navigation_heart, R.drawable.ic_navigation_menu, R.drawable.ic_navigation_user};

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Every icon is reset to its unpressed form before the chosen item gets its pressed
            // icon, so only one tab ever looks pressed.
            for (int i = 0; i < 5; i++)
                navigation.getMenu().findItem(items[i]).setIcon(icons[i]);
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    item.setIcon(R.drawable.ic_navigation_home_press);
                    changeFragement(0);
                    return true;
                case R.id.navigation_data:
                    item.setIcon(R.drawable.ic_navigation_data_press);
                    changeFragement(1);
                    return true;
                case R.id.navigation_heart:
                    item.setIcon(R.drawable.ic_navigation_heart_press);
                    changeFragement(2);
                    return true;
                case R.id.navigation_menu:
                    item.setIcon(R.drawable.ic_navigation_menu_press);
                    changeFragement(3);
                    return true;
                case R.id.navigation_setting:
                    item.setIcon(R.drawable.ic_navigation_user_press);
                    changeFragement(4);
                    return true;
            }
            // Returning false for an unknown id tells BottomNavigationView not to mark that item
            // as selected.
            return false;
        }
    };
    // 主容器
    FrameLayout frameLayout;
    ConstraintLayout container;
    /**
     * The Handler is created while the activity is constructed on the main thread, so messages
     * sent from the splash thread run on the UI thread. Codes: 0 builds the shared pages, 1
     * reveals the UI, -1 reports that loading failed. The splash thread sends 0 before 1, so the
     * shared pages exist before start() runs.
     */
    private Handler mHandler = new Handler(msg -> {
        if (msg.what == 0) {
            generalFragment = new GeneralFragment();
            generalFragment.init(MainActivity.this);
            searchFragment = new SearchFragment();
            searchFragment.init(MainActivity.this);
            fragmentTransaction = fragmentManager.beginTransaction();
            // The shared pages are added and hidden in the same transaction, so they exist in the
            // fragment manager without covering the startup image.
            fragmentTransaction.add(R.id.frame_main, generalFragment).hide(generalFragment);
            fragmentTransaction.add(R.id.frame_main, searchFragment).hide(searchFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else if (msg.what == 1) {
            start();
        } else if (msg.what == -1) {
            Toast.makeText(getApplicationContext(), "严重错误！", Toast.LENGTH_LONG).show();
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    });
    // 常用的弹窗
    GeneralTitleDialog generalTitleDialog;
    FileCopyUtil fileCopyView;

    /**
     * Time of the last back press made on a root page. Starting at 0 means the first such press is
     * always more than two seconds after it, so it only shows the exit hint.
     */
    private long firstTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // QbSdk's environment setup is started with the application context, and with no callback,
        // before any view is built.
        QbSdk.initX5Environment(getApplicationContext(), null);
        // init must run before splash, because splash looks up views that exist only after init's
        // setContentView.
        init();
        splash();
    }

    void splash() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The window stays fullscreen while the startup image shows; start() clears this flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        frameLayout = findViewById(R.id.frame_main);
        container = findViewById(R.id.container);
        startupImage = new StartupImage();
        startupImage.init(getApplicationContext());
        // Marks the start of the splash so the background thread can keep the startup image up for
        // at least two seconds.
        final long startTime = System.currentTimeMillis();
        boolean copyAssets = false;
        try {
            // The version bundled in assets is compared with the cached version.json. For example,
            // bundled 5 against cached 4 exports the assets again; bundled 5 against cached 5
            // skips the export.
            JSONObject localVersion = new JSONObject(IOUtil.readFileFromAssets(getApplicationContext(), "assets/version.json"));
            int localVersionId = localVersion.getInt("version");
            String cacheVersion = IOUtil.readFile("version.json");
            // An empty cached file is treated like a first run and leads to a full export.
            if (!cacheVersion.equals("")) {
                JSONObject cacheVersionJson = new JSONObject(cacheVersion);
                int cacheVersionId = cacheVersionJson.getInt("version");
                if (localVersionId > cacheVersionId) {
                    startup(true);
                    copyAssets = true;
                } else {
                    startup(false);
                }
            } else {
                startup(true);
                copyAssets = true;
                Toast.makeText(getApplicationContext(), "正在导出资源...", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure, such as unreadable JSON or a missing "version" key, falls back to a
            // full export.
            startup(true);
            copyAssets = true;
            Toast.makeText(getApplicationContext(), "版本检测失败，正在导出资源...", Toast.LENGTH_SHORT).show();
        }
        // A final copy is needed because the lambda below may capture only effectively final
        // locals.
        final boolean releaseAssets = copyAssets;
        new Thread(() -> {
            if (releaseAssets)
                AssetsCopyer.releaseAssets(getApplicationContext(), "assets", Util.getRootDir());
            try {
                navigationJson[0] = new JSONObject(IOUtil.readFile("page_home.json"));
                navigationJson[1] = new JSONObject(IOUtil.readFile("page_data.json"));
                navigationJson[2] = new JSONObject(IOUtil.readFile("page_like.json"));
                navigationJson[3] = new JSONObject(IOUtil.readFile("page_catalog.json"));
                navigationJson[4] = new JSONObject(IOUtil.readFile("page_setting.json"));
            } catch (JSONException e) {
                // Sends -1 and stops here: without the page JSON there is no tab to start on.
                mHandler.sendEmptyMessage(-1);
                e.printStackTrace();
                return;
            }
            // The shared pages are built at once, while the startup image still covers the frame.
            mHandler.sendEmptyMessage(0);
            long endTime = System.currentTimeMillis();
            long dTime = endTime - startTime;
            // Pads the splash to two seconds. For example, if the work took 700 ms the thread
            // sleeps 1300 ms; if it took 2500 ms it does not sleep.
            if (dTime < 2000) {
                try {
                    Thread.sleep(2000 - dTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mHandler.sendEmptyMessage(1);
        }).start();
    }

    /**
     * Puts the startup image over the main frame. The flag tells StartupImage whether resources
     * are being exported; start() removes the view again.
     */
    void startup(boolean init) {
        startupImage.setContent(getApplicationContext(), init);
        startupLayout = startupImage.getStartupView();
        frameLayout.addView(startupLayout);
    }

    void init() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // The copy helper and Util get this activity before the layout is set. Every view lookup
        // below needs setContentView to have run.
        fileCopyView = new FileCopyUtil(this);
        Util.init(this);
        setContentView(R.layout.activity_main);
        fragmentStack = new Stack<>();
        titleView = findViewById(R.id.title_main);
        titleView.init(this);
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        suspension = findViewById(R.id.sp_activity_main_suspension);
        suspension.setActivity(this);
        fragmentManager = getSupportFragmentManager();
        generalTitleDialog = new GeneralTitleDialog(this, generalFragment);
        // A tap on the title opens the dialog with the current title and the current page's URL.
        // It reads currentFragment, which start() sets when the UI is revealed.
        titleView.setOnClickListener((view) -> generalTitleDialog.show(titleView.getTitle(), currentFragment.getCurrentURL()));
    }

    /**
     * Runs on the UI thread from mHandler message 1, after the splash wait.
     */
    void start() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        // Styles the title, navigation and background before any page exists; currentFragment is
        // still null at this point.
        refreshStyle();
        frameLayout.removeView(startupLayout);
        suspension.setVisibility(View.VISIBLE);
        suspension.init(getApplicationContext());
        // Calling the listener directly selects the home tab exactly as a tap would, setting its
        // pressed icon and showing tab 0.
        mOnNavigationItemSelectedListener.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigation_home));
        suspension.sendMsg("欢迎使用此软件，当前版本为[" + Util.getVersion() + "]，祝您愉快~", "normal");
        try {
            JSONObject jsonObject = new JSONObject(IOUtil.readFile("version.json"));
            // A non-empty "needZip" names an offline archive to offer for export. Exporting it or
            // choosing "don't show again" clears the key and saves the file; Cancel keeps it, so
            // the prompt returns at the next start.
            String needZip = jsonObject.optString("needZip");
            if (!needZip.equals("")) {
                new AlertDialog.Builder(frameLayout.getContext())
                        .setTitle("检测到可使用的离线文件")
                        .setMessage("是否导出")
                        .setPositiveButton("导出", (dialog, which) -> {
                            // FileCopyUtil runs the callback when the copy finishes, so the key is
                            // cleared only after a completed export.
                            copyFile(() -> {
                                launch("msg", "操作完成");
                                try {
                                    jsonObject.put("needZip", "");
                                    IOUtil.saveFile("version.json", jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }, needZip, Util.getAssetsDir());
                        })
                        .setNegativeButton("取消", null)
                        .setNeutralButton("不再显示", ((dialog, which) -> {
                            try {
                                jsonObject.put("needZip", "");
                                IOUtil.saveFile("version.json", jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }))
                        .show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to a bottom tab. The page stack is emptied, the pages it opened are removed as
     * `recycle` removes them, every other fragment is hidden, and the tab's fragment is shown. The
     * page type comes from the tab JSON: "view", "exlist" or "list".
     */
    private void changeFragement(int index) {
        showOrHideNavigation(true);
        setTitleVisible(true);
        // Emptying the stack makes a tab a root page, so the next back press there goes to the
        // exit prompt.
        fragmentStack.clear();
        if (currentFragment != null)
            currentFragment.onPause();
        // Every fragment is hidden or removed in one transaction, and the chosen tab is shown at
        // the end of it.
        List<Fragment> fragments = fragmentManager.getFragments();
        fragmentTransaction = fragmentManager.beginTransaction();
        // A fixed-size list view of the array, used only for contains. Empty slots hold null and
        // never match a fragment.
        List<BaseFragment> tabs = Arrays.asList(navigationFragments);
        for (int i = 0; i < fragments.size(); i++) {
            Fragment page = fragments.get(i);
            // Tabs and the shared general and search pages are kept; any other page is removed.
            if (page instanceof BaseFragment && page != generalFragment && page != searchFragment && !tabs.contains(page))
                fragmentTransaction.remove(page);
            else
                fragmentTransaction.hide(page);
        }
        suspension.stopLoading();
        setTitle(navigationJson[index].optString("title"));
        String type = navigationJson[index].optString("type");
        BaseFragment fragment = navigationFragments[index];
        Bundle bundle = new Bundle();
        bundle.putString("json", navigationJson[index].toString());
        // Each known type builds its fragment once, with the tab JSON as argument "json". Later
        // selections reuse it and call show(type).
        switch (type) {
            case "view":
                if (fragment == null) {
                    fragment = new ViewFragment();
                    fragment.init(this);
                    fragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.frame_main, fragment);
                } else {
                    fragment.show(type);
                }
                break;
            case "exlist":
                if (fragment == null) {
                    fragment = new ExListFragment();
                    fragment.init(this);
                    fragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.frame_main, fragment);
                } else {
                    fragment.show(type);
                }
                break;
            case "list":
                if (fragment == null) {
                    fragment = new ListFragment();
                    fragment.init(this);
                    fragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.frame_main, fragment);
                } else {
                    fragment.show(type);
                }
                break;
        }
        // 复用的页面可能错过了隐藏期间的样式变化，重新绘制；新加入的页面还没有视图
        if (fragment == navigationFragments[index]) fragment.refresh();
        // Stores the fragment so the next selection of this tab reuses it.
        navigationFragments[index] = fragment;
        // Showing the page in the same transaction as the hides and removes makes one commit swap
        // the pages.
        fragmentTransaction.show(fragment).commitAllowingStateLoss();
        currentFragment = fragment;
        // onPause and onResume are called by hand here, because pages are hidden and shown rather
        // than being created and destroyed.
        currentFragment.onResume();
    }

    /**
     * Pushes the current page and opens another one above it, named by a BaseFragment.FRAGMENT_
     * index. Any other index leaves the transaction uncommitted and no page shown.
     */
    public void startFragment(int index, String url) {
        List<Fragment> fragments = fragmentManager.getFragments();
        fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            fragmentTransaction.hide(fragments.get(i));
        }
        // recycle reads these four keys back to restore the page, its title, and the visibility of
        // the title bar and navigation bar.
        Map<String, Object> map = new HashMap<>();
        map.put("fragment", currentFragment);
        map.put("title", titleView.getTitle());
        map.put("titleState", titleView.getVisible());
        map.put("navigationState", getNavigationVisibility());
        fragmentStack.push(map);
        currentFragment.onPause();
        suspension.stopLoading();
        // Opened pages start with the navigation and title visible; the pushed map keeps the
        // previous visibility for the return.
        showOrHideNavigation(true);
        setTitleVisible(true);
        switch (index) {
            case BaseFragment.FRAGMENT_GENERAL:
                // Site-relative paths get the base URL. For example, "/page" becomes base +
                // "/page", while "//host/x" (protocol-relative), a lone "/" and null pass through
                // unchanged.
                if (url != null && url.length() > 1) {
                    if (url.charAt(0) == '/' && url.charAt(1) != '/') {
                        url = Util.getBaseURL() + url;
                    }
                }
                generalFragment.show(url);
                fragmentTransaction.show(generalFragment).commitAllowingStateLoss();
                currentFragment = generalFragment;
                break;
            case BaseFragment.FRAGMENT_SEARCH:
                // searchFragment is null only if mHandler message 0 has not run; otherwise the
                // existing page is reused.
                if (searchFragment == null) {
                    searchFragment = new SearchFragment();
                    searchFragment.init(this);
                    fragmentTransaction.add(R.id.frame_main, searchFragment);
                } else {
                    searchFragment.show(null);
                }
                fragmentTransaction.show(searchFragment).commitAllowingStateLoss();
                currentFragment = searchFragment;
                break;
            case BaseFragment.FRAGMENT_LOCAL: {
                // The local, like-modify, setting and startup-image pages are built fresh on each
                // open, and recycle removes them when leaving.
                LocalFragment localFragment = new LocalFragment();
                localFragment.init(this);
                fragmentTransaction.add(R.id.frame_main, localFragment);
                fragmentTransaction.show(localFragment).commitAllowingStateLoss();
                currentFragment = localFragment;
                break;
            }
            case BaseFragment.FRAGMENT_LIKEMODIFY: {
                LikeModifyFragment likeModifyFragment = new LikeModifyFragment();
                likeModifyFragment.init(this);
                fragmentTransaction.add(R.id.frame_main, likeModifyFragment);
                fragmentTransaction.show(likeModifyFragment).commitAllowingStateLoss();
                currentFragment = likeModifyFragment;
                break;
            }
            case BaseFragment.FRAGMENT_SETTING: {
                SettingFragment settingFragment = new SettingFragment();
                settingFragment.init(this);
                fragmentTransaction.add(R.id.frame_main, settingFragment);
                fragmentTransaction.show(settingFragment).commitAllowingStateLoss();
                currentFragment = settingFragment;
                break;
            }
            case BaseFragment.FRAGMENT_STARTUPIMAGE: {
                StartupImageFragment startupImageFragment = new StartupImageFragment();
                startupImageFragment.init(this);
                fragmentTransaction.add(R.id.frame_main, startupImageFragment);
                fragmentTransaction.show(startupImageFragment).commitAllowingStateLoss();
                currentFragment = startupImageFragment;
                break;
            }
        }
        currentFragment.onResume();
    }

    /**
     * Runs a command named by launchType, with data as its argument. An unknown type falls through
     * the switch and does nothing.
     */
    public void launch(String launchType, @Nullable String data) {
        // The check must come first, because a switch on a null String throws
        // NullPointerException.
        if (launchType == null) {
            suspension.sendMsg("服务启动发生错误，类型不能为空", "error");
            return;
        }
        switch (launchType) {
            // data必须为空
            case "refresh": {
                currentFragment.refresh();
                break;
            }
            // data必须为空
            case "local": {
                startFragment(BaseFragment.FRAGMENT_LOCAL, null);
                break;
            }
            // data必须为空
            case "likeModify": {
                startFragment(BaseFragment.FRAGMENT_LIKEMODIFY, null);
                break;
            }
            // data必须为空
            case "setting": {
                startFragment(BaseFragment.FRAGMENT_SETTING, null);
                break;
            }
            // data为空时使用当前页面地址
            case "browser": {
                if (data == null) data = currentFragment.getCurrentURL();
                if (data.contains("file://") && data.contains("xyz.lc1997.scp")) {
                    suspension.sendMsg("本地文件暂不支持浏览器打开", "error");
                    return;
                }
                try {
                    Intent intent = new Intent();
                    // ACTION_VIEW lets the system choose an app for the URI. The catch covers the
                    // case where no app can handle it.
                    intent.setAction("android.intent.action.VIEW");
                    Uri contentUrl = Uri.parse(data);
                    intent.setData(contentUrl);
                    startActivity(intent);
                } catch (Exception e) {
                    suspension.sendMsg("页面打开失败，您可能没有安装过对应的APP", "error");
                }
                break;
            }
            // data为地址或者空
            case "general": {
                // 尝试使用已有的页面
                if (currentFragment == generalFragment) {
                    // If the general page is already showing, the URL loads in it, without pushing
                    // another stack entry.
                    generalFragment.webviewLoadUrl(data);
                } else {
                    startFragment(BaseFragment.FRAGMENT_GENERAL, data);
                }
                break;
            }
            // data必须为消息
            case "msg": {
                suspension.sendMsg(data, "normal");
                break;
            }
            // data为空
            case "decorator": {
                // A toggle: the message describes the new state. For example, checkDecorator()
                // true reports "closed" and then stores false.
                boolean result = SettingUtil.checkDecorator();
                if (result) launch("msg", "修饰器已关闭");
                else launch("msg", "修饰器已开启");
                SettingUtil.setDecorator(!result);
                break;
            }
            // data为空
            case "filter": {
                // Same toggle pattern as "decorator", applied to the filter setting.
                boolean result = SettingUtil.checkFilter();
                if (result) launch("msg", "过滤器已关闭");
                else launch("msg", "过滤器已开启");
                SettingUtil.setFilter(!result);
                break;
            }
            // data必须为空
            case "download": {
                // The current page is fetched again and saved under offline/ with a name the user
                // edits; the name is prefilled with Util.urlClean(url).
                String url = currentFragment.getCurrentURL();
                if (url.startsWith("file:")) {
                    launch("msg", "不可下载本地文件");
                    return;
                }
                AlertDialog.Builder dl = new AlertDialog.Builder(Objects.requireNonNull(frameLayout.getContext()))
                        .setTitle("下载")
                        .setMessage("待处理URL：" + url)
                        .setPositiveButton("下载", (dialog, which) -> {
                            Util.getHttpLoader().load(url, new OnHttpFetchCallback() {
                                @Override
                                public boolean isPause() {
                                    return false;
                                }

                                @Override
                                public void onHttpLoadFailure(String url, int index) {
                                    launch("msg", "下载失败");
                                }

                                @Override
                                public void onHttpLoadSuccess(String url, String content, int index) {
                                    Context context = frameLayout.getContext();
                                    EditText editText = new EditText(context);
                                    editText.setText(Util.urlClean(url));
                                    new AlertDialog.Builder(context)
                                            .setTitle("请输入保存文件名,文件需以后缀为.html等方式保存")
                                            .setView(editText)
                                            .setPositiveButton("确定",
                                                    (dialog1, which1) -> {
                                                        try {
                                                            // saveFile reports success as a boolean; a false
                                                            // result and a thrown exception both show the
                                                            // failure toast.
                                                            if (IOUtil.saveFile("offline/" +
                                                                            editText.getText().toString(),
                                                                    content
                                                            )) {
                                                                Toast
                                                                        .makeText(
                                                                                context,
                                                                                "下载成功",
                                                                                Toast.LENGTH_SHORT
                                                                        ).show();
                                                            } else {
                                                                Toast
                                                                        .makeText(
                                                                                context,
                                                                                "保存失败",
                                                                                Toast.LENGTH_SHORT
                                                                        ).show();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Toast
                                                                    .makeText(
                                                                            context,
                                                                            "保存失败",
                                                                            Toast.LENGTH_SHORT
                                                                    ).show();
                                                        }
                                                    })
                                            .setNegativeButton("取消", null)
                                            .show();
                                }
                            });
                        })
                        .setNegativeButton("取消", null);
                dl.show();
                break;
            }
            // data必须为空
            case "history": {
                Context context = frameLayout.getContext();
                ListView listView = new ListView(context);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("历史记录")
                        .setView(listView)
                        .setPositiveButton("确定", null)
                        .create();
                // A copy of the history list is made, so the adapter and the click handler index
                // the same snapshot. Element 0 of each entry is the URL opened through "general".
                List<String[]> history = new ArrayList<>(SettingUtil.getHistory());
                listView.setAdapter(
                        new HistoryListAdapter(history, context)
                );
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    launch("general", history.get(position)[0]);
                    dialog.dismiss();
                });
                dialog.show();
                break;
            }
            // data必须为空
            case "night": {
                // Flips night mode and restyles the screen at once, current page included.
                SettingUtil.setNight(!SettingUtil.isNight());
                refreshStyle();
                break;
            }
            // data不限制
            case "offlineMode": {
                // Steps to the next offline mode and wraps after SettingFragment.OFFLINE back to
                // ONLINE. Each case below announces the mode being switched to.
                int offlineMode = SettingUtil.getOfflineMode() + 1;
                if (offlineMode > SettingFragment.OFFLINE) offlineMode = SettingFragment.ONLINE;
                switch (offlineMode) {
                    case SettingFragment.ONLINE:
                        launch("msg", "状态：在线模式");
                        break;
                    case SettingFragment.OFFLINE_ALL:
                        launch("msg", "状态：离线优先");
                        break;
                    case SettingFragment.OFFLINE_NOT_HTML:
                        launch("msg", "状态：离线优先：非HTML");
                        break;
                    case SettingFragment.OFFLINE:
                        launch("msg", "状态：离线模式");
                        break;
                }
                SettingUtil.setOfflineMode(offlineMode);
                // 通知在线页面切换模式
                if (currentFragment != null && currentFragment == generalFragment)
                    generalFragment.changeMode();
                break;
            }
        }
    }

    public Suspension getSuspension() {
        return suspension;
    }

    /**
     * Goes back one page. With an empty stack the current page is a root tab, so the activity
     * finishes.
     */
    public void recycle() {
        if (fragmentStack.empty()) {
            finish();
            return;
        }
        suspension.stopLoading();
        fragmentTransaction = fragmentManager.beginTransaction();
        // The shared general and search pages are paused and hidden so they can be reused; any
        // other page is removed.
        if (currentFragment == searchFragment || currentFragment == generalFragment) {
            Log.v("asd", "fragment存储");
            currentFragment.onPause();
            fragmentTransaction.hide(currentFragment);
        } else {
            Log.v("asd", "fragment销毁");
            fragmentTransaction.remove(currentFragment);
        }
        // The saved state is read with peek and popped only after it has been applied.
        Map<String, Object> map = fragmentStack.peek();
        currentFragment = (BaseFragment) map.get("fragment");
        setTitle((String) map.get("title"));
        titleView.setVisible((Boolean) map.get("titleState"));
        showOrHideNavigation((Boolean) map.get("navigationState"));
        fragmentStack.pop();
        currentFragment.onResume();
        fragmentTransaction.show(currentFragment);
        fragmentTransaction.commitAllowingStateLoss();
        // Restyles after the return, because a setting such as night mode may have changed while
        // the popped page was on screen.
        refreshStyle();
    }

    public void setTitle(String title) {
        titleView.setTitle(title);
    }

    public void showOrHideNavigation(boolean flag) {
        if (flag)
            navigation.setVisibility(View.VISIBLE);
        else
            navigation.setVisibility(View.GONE);
    }

    /**
     * Read by startFragment so recycle can restore the same visibility.
     */
    private boolean getNavigationVisibility() {
        return navigation.getVisibility() == View.VISIBLE;
    }

    public void setTitleVisible(boolean flag) {
        if (flag) titleView.setVisible(true);
        else titleView.setVisible(false);
    }

    public TitleMain getTitleView() {
        return titleView;
    }

    /**
     * Reapplies night mode to Util, the title, the navigation colors and the background, then
     * redraws the current page. In day mode the icon tint is set to null, so the icons keep their
     * own colors.
     */
    private void refreshStyle() {
        Util.updateNightMode(SettingUtil.isNight());
        titleView.refresh();
        if (SettingUtil.isNight()) {
            navigation.setItemTextColor(Util.getColorTint(getApplicationContext(), R.color.navigation_night));
            navigation.setItemIconTintList(Util.getColorTint(getApplicationContext(), R.color.navigation_night));
        } else {
            navigation.setItemTextColor(Util.getColorTint(getApplicationContext(), R.color.textBlack));
            navigation.setItemIconTintList(null);
        }
        setBackground(SettingUtil.getBackgroundPath());
        if (currentFragment != null) {
            // The general page gets refreshStyle, and any other page gets refresh.
            if (currentFragment == generalFragment) {
                generalFragment.refreshStyle();
            } else {
                currentFragment.refresh();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // At a root page the back key asks for a second press within two seconds. For example, a
        // press at t=10000 with firstTime 0 shows the hint and stores 10000; a press at 11500 is
        // 1500 ms later and finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragmentStack.empty()) {
                long secondTime = System.currentTimeMillis();
                if (secondTime - firstTime > 2000) {
                    launch("msg", "再按一次退出程序");
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    firstTime = secondTime;
                    return true;
                } else {
                    finish();
                }
            }
            // The general page handles back itself through keyBack. Every other page is popped
            // with recycle.
            if (currentFragment == generalFragment) {
                if (generalFragment != null) {
                    generalFragment.keyBack();
                } else {
                    suspension.sendMsg("返回功能出现异常", "warning");
                }
                return true;
            }
            recycle();
            return true;
        }
        // Keys other than back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * FileCopyUtil copies zipFile to dst and runs the callback when it finishes.
     */
    public void copyFile(CopyFileCallback callback, String zipFile, String dst) {
        fileCopyView.copyRun(callback, zipFile, dst);
    }

    public void setBackground(String path) {
        // The title and navigation bars are reset to the plain background color before any image
        // is applied. An empty path means no image.
        titleView.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        navigation.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        if (!path.equals("")) {
            File file = new File(path);
            // 读取错误处理
            if (!file.exists()) {
                launch("msg", "背景设置失败");
                return;
            }
            // 清除标题栏与导航栏的背景
            if (SettingUtil.checkBackgroundTitle()) {
                titleView.setBackground(null);
                navigation.setBackground(null);
            }
            // Memory and disk caching are both skipped, so a new image saved at the same path is
            // read again. The bitmap is center-cropped to the container's size at the time of the
            // call.
            Glide.with(this)
                    .asBitmap()
                    .load(path)
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<Bitmap>(container.getWidth(), container.getHeight()) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            container.setBackground(new BitmapDrawable(getResources(), resource));
                        }
                    });
        } else {
            container.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        }
    }
}

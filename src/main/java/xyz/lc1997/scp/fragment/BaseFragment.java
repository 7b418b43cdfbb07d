/*
 * Gives the app's fragments shared access to the hosting MainActivity and its Suspension overlay.
 * The activity reference is set by init, which the activity calls when it builds the fragment, or
 * in onCreate from getActivity. The loading and message helpers also rebuild it on demand if the
 * overlay is still null. Subclasses implement show to load their content and may override refresh.
 * isPause tracks the resume state so asynchronous callbacks can tell whether the fragment is in
 * the background.
 */
package xyz.lc1997.scp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Objects;

import xyz.lc1997.scp.MainActivity;
import xyz.lc1997.scp.component.Suspension;
import xyz.lc1997.scp.menu.TitleMain;
import xyz.lc1997.scp.myInterface.CopyFileCallback;
import xyz.lc1997.scp.util.SettingUtil;
import xyz.lc1997.scp.util.Util;

/**
 * fragment基类
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Type codes passed to startFragment, which choose the page the activity opens.
     */
    public static final int FRAGMENT_GENERAL = 0;
    public static final int FRAGMENT_VIEW = 1;
    public static final int FRAGMENT_EXLIST = 2;
    public static final int FRAGMENT_SEARCH = 3;
    public static final int FRAGMENT_LIST = 4;
    public static final int FRAGMENT_LIKEMODIFY = 5;
    public static final int FRAGMENT_SETTING = 6;
    public static final int FRAGMENT_STARTUPIMAGE = 7;
    public static final int FRAGMENT_LOCAL = 8;
    protected Suspension suspension;
    /**
     * MainActivity的实例
     */
    private MainActivity activity;
    /**
     * Starts as true, so a fragment counts as paused until its first onResume.
     */
    protected boolean isPause = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBaseFragment();
    }

    /**
     * 由父Activity在建立Fragment时调用
     *
     * @param activity MainActivity的实例
     */
    public void init(MainActivity activity) {
        this.activity = activity;
        suspension = activity.getSuspension();
    }

    /**
     * 防止父Activity没有正确初始化
     */
    void initBaseFragment() {
        // requireNonNull throws if the fragment is not yet attached to an activity, rather than
        // leaving a null overlay behind.
        activity = (MainActivity) getActivity();
        suspension = Objects.requireNonNull(activity).getSuspension();
    }

    /**
     * 通过MainActivity执行动作
     *
     * @param launchType 动作的类型
     * @param data       动作所需的数据，可为空
     */
    protected void launch(String launchType, String data) {
        activity.launch(launchType, data);
    }

    /**
     * 调用MainActivity的recycle
     */
    protected void recycle() {
        activity.recycle();
    }

    /**
     * 提供fragment跳转的对外接口
     *
     * @param type 欲跳转至的页面的类型
     * @param arg  页面需要的参数
     */
    public void startFragment(int type, String arg) {
        activity.startFragment(type, arg);
    }

    /**
     * 用此方法返回MainActivity
     *
     * @return 返回MainActivity
     */
    protected MainActivity getParent() {
        return activity;
    }

    /**
     * 设置页面标题
     *
     * @param string 页面标题文字
     */
    protected void setTitle(String string) {
        activity.setTitle(string);
    }

    /**
     * 用此方法获取标题栏
     *
     * @return 标题栏
     */
    protected TitleMain getTitleView() {
        return activity.getTitleView();
    }

    /**
     * 设置标题栏是否可见
     *
     * @param visible 标题栏是否可见
     */
    protected void setTitleVisible(boolean visible) {
        activity.setTitleVisible(visible);
    }

    /**
     * 设置导航栏是否可见
     *
     * @param isShow 导航栏是否可见
     */
    protected void showOrHideNavigation(boolean isShow) {
        activity.showOrHideNavigation(isShow);
    }

    /**
     * 显示动画
     *
     * @param showText 是否显示文字提示
     */
    public void startLoadingAnimation(final boolean showText) {
        // Covers calls that arrive before onCreate or init has set the overlay.
        if (suspension == null) {
            initBaseFragment();
        }
        suspension.startLoading(showText);
    }

    /**
     * 结束动画
     *
     * @param success 加载是否成功
     */
    public void stopLoadingAnimation(final boolean success) {
        if (suspension == null) {
            initBaseFragment();
        }
        suspension.stopLoading(success);
    }

    /**
     * 更改动画提示的文字
     *
     * @param text 更改后的文字
     */
    public void changeLoadingText(final String text) {
        if (suspension == null) {
            initBaseFragment();
        }
        String tmp;
        // Only the exact text 100 is shown as 99; any other text passes through unchanged.
        if (text.equals("100")) {
            tmp = "99";
        } else {
            tmp = text;
        }
        suspension.changeLoadingText(tmp);
    }

    /**
     * 弹出消息
     *
     * @param msg 消息的具体内容
     * @param tag 消息的类型，用于判定显示条件
     */
    public void sendMsg(final String msg, final String tag) {
        if (suspension == null) {
            initBaseFragment();
        }
        // Messages tagged normal are dropped when checkMsgShow returns false. Warning, error and
        // other tags reach the overlay regardless of that setting.
        if (!SettingUtil.checkMsgShow() && tag.equals("normal")) {
            return;
        }
        suspension.sendMsg(msg, tag);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
    }

    /**
     * Reads the flag set by onPause and onResume. ExListFragment's HTTP callbacks use it to ignore
     * results that arrive while the page is in the background.
     */
    public boolean isPause() {
        return isPause;
    }

    /**
     * 获取当前基础URL
     *
     * @return 基础URL
     */
    public String getCurrentURL() {
        return Util.getBaseURL();
    }

    public void copyFile(CopyFileCallback callback, String srcFile, String destDir) {
        activity.copyFile(callback, srcFile, destDir);
    }

    /**
     * 更改当前背景图
     *
     * @param path 背景图的路径
     */
    protected void setBackground(String path) {
        activity.setBackground(path);
    }

    /**
     * 刷新此页面数据，当数据更改时调用此函数（如收藏等操作）
     */
    public void refresh() {

    }

    /**
     * 打开该fragment时执行的操作
     *
     * @param json 参数，由各fragment自行定义格式
     */
    public abstract void show(String json);
}

/*
 * Builds a vertically scrolling page from the JSON string passed in the fragment arguments under
 * "json". Each entry of its "content" array becomes a Banner or a ViewModule, appended in order to
 * a LinearLayout inside a ScrollView. refresh later walks those children and refreshes each one.
 * startHttpRequest and stopHttpRequest share a counter, so the loading animation starts on the
 * first outstanding request and stops when the count returns to zero.
 */
package xyz.lc1997.scp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.lc1997.scp.view.Banner;
import xyz.lc1997.scp.view.ViewModule;

/**
 * 负责布局的搭建
 */

public class ViewFragment extends BaseFragment {

    Context context;
    LinearLayout view;
    /**
     * Outstanding request count: the animation starts when it rises from zero and stops when it
     * falls back to zero.
     */
    int requestCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getContext();

        ScrollView scrollView = new ScrollView(context);
        view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(view);
        String jsonString = getArguments().getString("json");

        // A JSONException from any entry (missing "type", "title", "location" or inner "content")
        // ends the loop; views added before it stay, later entries are skipped, and the page is
        // still returned.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray content = jsonObject.optJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject jsonGroup = content.getJSONObject(i);
                String jsonType = jsonGroup.getString("type");
                // Banners need only a "location" string and no "title".
                if (jsonType.equals("banner")) {
                    Banner banner = new Banner(context, this, jsonGroup.getString("location"));
                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                    );
                    view.addView(banner, layoutParams);
                } else {
                    // Maps the three fixed-layout names to 0, 1 and 2; any other name leaves it at
                    // -1.
                    int type = -1;
                    // Read before the type is checked, so even an unknown type must carry a title
                    // or the whole loop aborts.
                    String title = jsonGroup.getString("title");
                    // The auto variant hands the whole group object to initAuto instead of a style
                    // and a content array.
                    if (jsonType.equals("module_2_auto")) {
                        ViewModule viewModule = new ViewModule(context);
                        viewModule.initAuto(this, title, jsonGroup);
                        view.addView(viewModule);
                    } else {
                        switch (jsonType) {
                            case "module_1":
                                type = 0;
                                break;
                            case "module_2":
                                type = 1;
                                break;
                            case "module_4":
                                type = 2;
                                break;
                        }

                        // 模块样式编号
                        int style = -1;
                        // For example "module_4" gives type 2 and then ViewModule.ROW4; an unknown
                        // name hits default, posts a warning, and continue skips the entry without
                        // adding a view.
                        switch (type) {
                            case 0:
                                style = ViewModule.ROW1;
                                break;
                            case 1:
                                style = ViewModule.ROW2;
                                break;
                            case 2:
                                style = ViewModule.ROW4;
                                break;
                            default:
                                sendMsg("未知类型", "warning");
                                continue;
                        }
                        ViewModule viewModule = new ViewModule(context);
                        viewModule.init(this, title, style, jsonGroup.getJSONArray("content"));
                        view.addView(viewModule);
                    }
                }
            }
        } catch (JSONException e) {
            sendMsg("[view]布局发生异常", "warning");
            e.printStackTrace();
        }

        // Returns the outer ScrollView; the view field keeps the inner layout so refresh can reach
        // the modules.
        return scrollView;
    }

    @Override
    public void refresh() {
        // refresh can run before onCreateView has built the layout.
        if(view==null)return;
        // Only ViewModule and Banner children are refreshed; any other child is ignored.
        for(int i = 0;i<view.getChildCount();i++){
            if(view.getChildAt(i) instanceof ViewModule){
                ViewModule viewModule = (ViewModule)view.getChildAt(i);
                viewModule.refresh();
            }else if(view.getChildAt(i) instanceof Banner){
                Banner banner = (Banner)view.getChildAt(i);
                banner.refresh();
            }
        }
    }

    /**
     * Messages passed to show are ignored here.
     */
    @Override
    public void show(String msg) {
    }

    /**
     * 当竖向滚动视图需要请求网络时调用
     * 在请求全部结束前，loading页面会显示出来。
     */
    public void startHttpRequest() {
        // Only the step up from zero starts the animation, so overlapping requests do not restart
        // it.
        if (requestCount == 0) {
            startLoadingAnimation(false);
        }
        requestCount++;
    }

    /**
     * 当竖向滚动视图网络请求须要结束时调用
     */
    public void stopHttpRequest(boolean success) {
        // Pairs with startHttpRequest: the animation stops only when this decrement brings the
        // count exactly to zero.
        requestCount--;
        if (requestCount == 0) {
            stopLoadingAnimation(true);
        }
    }
}

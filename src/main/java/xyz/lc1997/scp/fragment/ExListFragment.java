/*
 * Shows a two-level expandable list whose source is chosen by the JSON passed in the fragment
 * arguments under json, from its content object. With type html, the page at link is fetched
 * asynchronously. This fragment acts as the fetch callback and parses the page with Jsoup, using
 * the selectors under jsoup. With type sql, the grouped favourites are read from the local
 * database. Tapping a child opens its link as a general page, and loadUrl and loadSuccess tie each
 * callback to the request that show last started.
 */
package xyz.lc1997.scp.fragment;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.adapter.ExlistAdapter;
import xyz.lc1997.scp.bean.ExlistGroupBean;
import xyz.lc1997.scp.myInterface.OnHttpFetchCallback;
import xyz.lc1997.scp.util.Filter;
import xyz.lc1997.scp.util.Util;

/**
 * 目录展开页面，用于汇总浏览不同的目录页面
 */
public class ExListFragment extends BaseFragment implements OnHttpFetchCallback {
    ConstraintLayout view;
    ExpandableListView exListView;
    FloatingActionButton fabUp;
    /**
     * exlv列表的适配器
     */
    ExlistAdapter exListViewAdapter;
    /**
     * 配置文件的jsonObject
     */
    JSONObject jsonObject;
    /**
     * 加载的网页路径
     */
    private String loadUrl;
    /**
     * 判断网页下载是否成功
     */
    private boolean loadSuccess = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ConstraintLayout) inflater.inflate(R.layout.fragment_exlist, container, false);

        exListView = view.findViewById(R.id.elv_fragment_exlist_list);
        exListViewAdapter = new ExlistAdapter(getContext());

        exListView.setAdapter(exListViewAdapter);
        exListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // The link comes from the adapter for the tapped child and is opened as a
            // FRAGMENT_GENERAL page.
            startFragment(FRAGMENT_GENERAL, exListViewAdapter.getLink(groupPosition, childPosition));
            return true;
        });

        fabUp = view.findViewById(R.id.fabtn_fragment_exlist_up);
        fabUp.setOnClickListener(v -> {
            // There are never fewer visible rows than groups, so looping up to getCount reaches
            // each group index.
            for (int i = 0; i < exListView.getCount(); i++) {
                exListView.collapseGroup(i);
            }
        });

        Bundle bundle = getArguments();
        try {
            // Only the content object is kept. A parse error leaves jsonObject null, which show
            // then reports as a warning instead of loading anything.
            jsonObject = new JSONObject(bundle.getString("json")).getJSONObject("content");
        } catch (JSONException e) {
            sendMsg("扩展列表页面读取配置数据错误", "error");
            e.printStackTrace();
        }
        // show ignores its argument and reads jsonObject instead.
        show("");
        return view;
    }

    @Override
    public void show(String json) {
        if (jsonObject == null) {
            sendMsg("扩展列表页面未读取到配置数据", "warning");
            return;
        }
        try {
            String type = jsonObject.getString("type");
            if (type.equals("html")) {
                String url = jsonObject.getString("link");
                if (url == null || url.equals("")) {
                    sendMsg("错误：扩展列表页面连接错误", "error");
                    return;
                }
                // A link that starts with / is relative and gets the current base URL in front:
                // for /foo and base B, the fetch goes to B/foo.
                if (url.charAt(0) == '/') {
                    url = Util.getBaseURL() + url;
                }
                startLoadingAnimation(false);
                // loadUrl and loadSuccess are set before the load starts, so the callback can
                // match its response to this request.
                loadUrl = url;
                loadSuccess = false;
                Util.getHttpLoader().load(url, this);
            } else if (type.equals("sql")) {
                List<ExlistGroupBean> list = Util.getDB().getAllLike();
                exListViewAdapter.setData(list);
                // A count of 1 means exactly one group is showing and it is collapsed, so it is
                // opened straight away.
                if (exListView.getCount() == 1) {
                    exListView.expandGroup(0);
                }
            }
        } catch (JSONException e) {
            sendMsg("错误：扩展列表页面发生未知错误", "error");
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        exListViewAdapter.refresh();
    }

    @Override
    public void onHttpLoadSuccess(String fetchUrl, String html, int from) {
        // The animation is stopped before the checks, so it ends even when the response is then
        // ignored.
        stopLoadingAnimation(true);
        if (isPause()) {
            return;
        }

        // A response for any URL other than the one last requested is dropped.
        if (!loadUrl.equals(fetchUrl)) {
            return;
        }

        if (loadSuccess) {
            //发送重复的回调
            return;
        }

        Document document = Jsoup.parse(html);
        document.setBaseUri(fetchUrl);
        try {
            // All five selector keys must be present. A missing key throws JSONException, which
            // shows the parse error and leaves the list unchanged.
            JSONObject jsoup = jsonObject.getJSONObject("jsoup");
            String target = jsoup.getString("target");
            String title = jsoup.getString("title");
            String child = jsoup.getString("child");
            String childTitle = jsoup.getString("childTitle");
            String childLink = jsoup.getString("childLink");
            List<ExlistGroupBean> list = Filter.getExlist(document, target, title, child, childTitle, childLink);
            // An empty result also leaves the adapter's previous data in place.
            if (list.size() == 0) {
                sendMsg("扩展列表页面未获取到有效数据", "error");
                return;
            }
            exListViewAdapter.setData(list);
        } catch (JSONException e) {
            sendMsg("扩展列表页面数据解析错误", "error");
            e.printStackTrace();
        }
    }

    @Override
    public void onHttpLoadFailure(String fetchUrl, int reasonCode) {
        stopLoadingAnimation(false);
        if (isPause()) {
            return;
        }

        if (!loadUrl.equals(fetchUrl)) {
            return;
        }

        if (loadSuccess) {
            //发送重复的回调
            return;
        }
        // Reason codes other than the timeout and connect errors are reported as unknown.
        String reason = reasonCode == NETWORK_ERROR_TIMEOUT ? "超时" :
                reasonCode == NETWORK_ERROR_CONNECT ? "网络错误" : "未知";
        sendMsg("扩展列表页面加载出错，错误原因：" + reason, "error");
    }
}

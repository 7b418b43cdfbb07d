/*
 * Builds a titled home-page module of link cells in one of four layouts. init fills rows from a
 * given JSON array, with one cell per row (ROW1), two (ROW2), or four with separate captions
 * (ROW4). initAuto instead takes a link and a jsoup rule set; loadData fetches that page through
 * the shared HTTP loader, extracts entries with Filter.getContentPanel and rebuilds two-cell text
 * rows. One of the init methods must run before refresh, since __init__ inflates the layout and
 * sets the view fields. refresh re-applies theme colors and, in the automatic mode, fetches the
 * page again, and errors go to the fragment's sendMsg.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.fragment.ViewFragment;
import xyz.lc1997.scp.myInterface.OnHttpFetchCallback;
import xyz.lc1997.scp.util.Filter;
import xyz.lc1997.scp.util.Util;

public class ViewModule extends ConstraintLayout {
    /**
     * Mode codes stored in currentMode; initAuto always sets ROW2_AUTO.
     */
    public final static int ROW2_AUTO = 0;
    public final static int ROW4 = 1;
    public final static int ROW1 = 2;
    public final static int ROW2 = 3;
    LinearLayout linearLayoutContent;
    TextView tvTitle;
    TextView tvMark;
    String title;
    String currentUrl;
    int currentMode;
    /**
     * jsoup rule set read by initAuto; loadData refuses to run while it is null.
     */
    JSONObject jsonAutoJsoup;
    ViewFragment fragment;
    /**
     * URL of the latest request; callbacks for any other URL are ignored, so a slow earlier
     * response cannot overwrite newer content.
     */
    private String loadUrl;
    /**
     * False while a request is pending, and set true on success or on the first reported failure.
     */
    private boolean loadSuccess = true;

    public ViewModule(Context context) {
        super(context);
    }

    /**
     * Shared setup that must run before any view field is used, since it inflates item_module into
     * this layout.
     */
    private void __init__(ViewFragment fragment, String title, int mode) {
        this.fragment = fragment;
        this.title = title;
        LayoutInflater.from(getContext()).inflate(R.layout.item_module, this, true);
        linearLayoutContent = findViewById(R.id.tl_item_module_table);
        tvTitle = findViewById(R.id.tv_item_module_title);
        tvMark = findViewById(R.id.tv_item_module_mark);
        tvTitle.setText(title);
        currentMode = mode;
    }

    public void init(ViewFragment fragment, String title, int mode, JSONArray array) {
        __init__(fragment, title, mode);
        JSONObject object;
        View view;
        Cell cell;
        try {
            switch (mode) {
                case ROW1:
                    // ROW1 adds one row per entry. getString throws if img, link or title is
                    // missing, which ends the loop with a warning while the rows already added
                    // stay.
                    for (int i = 0; i < array.length(); i++) {
                        object = (JSONObject) array.get(i);
                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_module_row1, this, false);
                        view.setElevation(Util.dpToPx(20));
                        cell = view.findViewById(R.id.cell_item_module_row1_cell);
                        cell.initImg(fragment, object.getString("img"), object.getString("link"));
                        cell.setTitle(object.getString("title"), Cell.TITLE_DIRECTION_LEFT, Cell.TITLE_SIZE_BIG);
                        linearLayoutContent.addView(view);
                    }
                    break;
                case ROW2:
                    // ROW2 steps by two. For example, five entries give rows for 0–1, 2–3 and 4,
                    // and the last row's second cell is left unset.
                    for (int i = 0; i < array.length(); i += 2) {
                        object = (JSONObject) array.get(i);
                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_module_row2, this, false);
                        view.setElevation(Util.dpToPx(20));
                        cell = view.findViewById(R.id.cell_item_module_row2_cell1);
                        cell.initImg(fragment, object.getString("img"), object.getString("link"));
                        cell.setTitle(object.getString("title"), Cell.TITLE_DIRECTION_LEFT, Cell.TITLE_SIZE_BIG);
                        if ((i + 1) < array.length()) {
                            object = (JSONObject) array.get(i + 1);
                            cell = view.findViewById(R.id.cell_item_module_row2_cell2);
                            cell.initImg(fragment, object.getString("img"), object.getString("link"));
                            cell.setTitle(object.getString("title"), Cell.TITLE_DIRECTION_LEFT, Cell.TITLE_SIZE_BIG);
                        }
                        linearLayoutContent.addView(view);
                    }
                    break;
                case ROW4:
                    // ROW4 uses optString, so missing keys give empty strings instead of throwing.
                    // For example, six entries give two rows, and the second row fills only its
                    // first two cells.
                    for (int i = 0; i < array.length(); i += 4) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_module_row4, this, false);
                        view.setElevation(Util.dpToPx(20));
                        Cell[] cells = new Cell[]{
                                view.findViewById(R.id.cell_item_module_row4_cell1),
                                view.findViewById(R.id.cell_item_module_row4_cell2),
                                view.findViewById(R.id.cell_item_module_row4_cell3),
                                view.findViewById(R.id.cell_item_module_row4_cell4)
                        };
                        TextView[] textViews = new TextView[]{
                                view.findViewById(R.id.tv_item_module_row4_tv1),
                                view.findViewById(R.id.tv_item_module_row4_tv2),
                                view.findViewById(R.id.tv_item_module_row4_tv3),
                                view.findViewById(R.id.tv_item_module_row4_tv4)
                        };
                        // Stops at the end of the array and leaves the rest of the last row's
                        // cells as inflated.
                        for (int j = 0; j < 4; j++) {
                            if ((i + j) < array.length()) {
                                object = (JSONObject) array.get(i + j);
                                cells[j].initImg(fragment, object.optString("img"), object.optString("link"));
                                textViews[j].setText(object.optString("title"));
                            } else break;
                        }
                        linearLayoutContent.addView(view);
                    }
                    break;
                default:
            }
        } catch (JSONException e) {
            fragment.sendMsg("[" + title + "]模块JSON文件解析失败", "warning");
            e.printStackTrace();
        }
        // Runs even after a parse failure, so theme colors are still applied.
        refresh();
    }

    public void initAuto(ViewFragment fragment, String title, JSONObject object) {
        __init__(fragment, title, ROW2_AUTO);
        String url = null;
        try {
            url = object.getString("link");
            // An empty link stops setup with a warning before any request is made.
            if (url == null || url.equals("")) {
                fragment.sendMsg("[" + title + "]模块链接获取失败", "warning");
                return;
            }
            // Site-relative links get the base URL in front; for example, "/top" becomes
            // getBaseURL() + "/top". charAt(0) is only reached once the empty case is excluded.
            if (url.charAt(0) == '/') {
                url = Util.getBaseURL() + url;
            }
            currentUrl = url;
            // getJSONObject throws if the jsoup rules are missing; that is reported as missing
            // link or file, and loadData is not called.
            jsonAutoJsoup = object.getJSONObject("jsoup");
            loadData(url);
        } catch (JSONException e) {
            fragment.sendMsg("[" + title + "]模块缺失解析链接或文件", "warning");
            e.printStackTrace();
        }
    }

    public void refresh() {
        tvTitle.setTextColor(getResources().getColor(R.color.textBlack));
        tvMark.setBackgroundColor(getResources().getColor(R.color.mark));
        // In auto mode every refresh fetches the page again.
        if (currentMode == ROW2_AUTO) {
            loadData(currentUrl);
        } else if (linearLayoutContent != null) {
            // Only the first row is looked at. ROW4 captions are direct TextView children of it,
            // and the other modes ask each Cell to refresh itself.
            ConstraintLayout layout = (ConstraintLayout) linearLayoutContent.getChildAt(0);
            // With no rows, for example after an empty array, there is nothing to recolor.
            if (layout == null) return;
            if (currentMode == ROW4) {
                for (int i = 0; i < layout.getChildCount(); i++)
                    if (layout.getChildAt(i) instanceof TextView)
                        ((TextView) layout.getChildAt(i)).setTextColor(getResources().getColor(R.color.textBlack));
            } else {
                View view;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    view = layout.getChildAt(i);
                    if (view instanceof Cell) {
                        Cell cell = (Cell) view;
                        cell.refresh();
                    }
                }
            }
        }
    }

    private void loadData(String url) {
        // If initAuto failed before reading the jsoup rules, currentMode is still ROW2_AUTO, so a
        // later refresh lands here and only warns.
        if (jsonAutoJsoup == null) {
            fragment.sendMsg("[" + title + "]模块缺失解析方法空缺", "warning");
            return;
        }
        this.loadUrl = url;
        // Marks the request pending. Each callback calls stopHttpRequest before its other checks,
        // so every startHttpRequest gets its stop call even when the result is then ignored.
        loadSuccess = false;
        fragment.startHttpRequest();
        Util.getHttpLoader().load(url, new OnHttpFetchCallback() {
            @Override
            public void onHttpLoadSuccess(String url, String html, int from) {
                fragment.stopHttpRequest(true);
                // Results that arrive while the fragment is paused, or that belong to an older
                // URL, are dropped.
                if (fragment.isPause()) return;
                if (!loadUrl.equals(url)) return;
                loadSuccess = true;
                try {
                    Document document = Jsoup.parse(html);
                    // Setting the base URI lets relative hrefs in the page resolve against the
                    // fetched URL.
                    document.setBaseUri(url);
                    // A missing rule string throws JSONException, which is reported below as an
                    // unknown error before any rows are removed.
                    JSONArray array = Filter.getContentPanel(
                            document,
                            jsonAutoJsoup.getString("target"),
                            jsonAutoJsoup.getString("title"),
                            jsonAutoJsoup.getString("content"),
                            jsonAutoJsoup.getString("link")
                    );
                    if (array.length() == 0)
                        fragment.sendMsg("警告：[" + title + "]模块未获取到有效数据", "warning");
                    // Old rows go only after extraction succeeded. An empty result warns and still
                    // clears them.
                    linearLayoutContent.removeAllViews();
                    JSONObject object;
                    View view;
                    Cell cell;
                    // Pairs entries as ROW2 does, but with text cells and small titles.
                    for (int i = 0; i < array.length(); i += 2) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_module_row2, ViewModule.this, false);
                        view.setElevation(Util.dpToPx(20));
                        object = (JSONObject) array.get(i);
                        cell = view.findViewById(R.id.cell_item_module_row2_cell1);
                        cell.initText(fragment, object.getString("content"), object.getString("link"));
                        cell.setTitle(object.getString("title"), Cell.TITLE_DIRECTION_LEFT, Cell.TITLE_SIZE_SMALL);
                        if ((i + 1) < array.length()) {
                            object = (JSONObject) array.get(i + 1);
                            cell = view.findViewById(R.id.cell_item_module_row2_cell2);
                            cell.initText(fragment, object.getString("content"), object.getString("link"));
                            cell.setTitle(object.getString("title"), Cell.TITLE_DIRECTION_LEFT, Cell.TITLE_SIZE_SMALL);
                        }
                        linearLayoutContent.addView(view);
                    }
                } catch (JSONException e) {
                    fragment.sendMsg("错误：[" + title + "]模块发生未知错误", "error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onHttpLoadFailure(String url, int errorCode) {
                fragment.stopHttpRequest(false);
                if (fragment.isPause()) return;
                if (!loadUrl.equals(url)) return;
                // Stops a second failure report for the same request, and any failure report after
                // a success.
                if (loadSuccess) return;
                loadSuccess = true;
                fragment.sendMsg("[" + title + "]模块信息加载发生错误", "error");
            }

            @Override
            public boolean isPause() {
                return fragment.isPause();
            }
        });
    }
}

/*
 * Shows one article. It takes the page from a downloaded offline copy or from the HTTP loader, and
 * parses it with Jsoup using selectors from page_general.json. It fills the bottom menu with
 * title, rating, tags, comment count and like state, can cut the page to title and content or
 * append a decorator script, then hands the HTML to the web view. Every navigation ends in load():
 * show() clears the history, followed links push the current URL, and back pops it. The
 * asynchronous callbacks render an answer only while its URL is current and loadSuccess is false.
 */
package xyz.lc1997.scp.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.menu.MenuBottom;
import xyz.lc1997.scp.myInterface.OnGeneralTitlePositiveButtonClick;
import xyz.lc1997.scp.myInterface.OnHttpFetchCallback;
import xyz.lc1997.scp.util.Filter;
import xyz.lc1997.scp.util.IOUtil;
import xyz.lc1997.scp.util.SettingUtil;
import xyz.lc1997.scp.util.Util;
import xyz.lc1997.scp.view.GeneralWebView;

/**
 * 文章页面：下载网页，按设置过滤与修饰后显示，并用页面数据填充底部菜单
 */
public class GeneralFragment extends BaseFragment implements OnHttpFetchCallback, OnGeneralTitlePositiveButtonClick {
    /**
     * Stays null until onCreateView, so show() called earlier only records the URL, and
     * onCreateView then loads it.
     */
    View view;
    GeneralWebView webView;
    MenuBottom menuBottom;
    /**
     * 页面配置，来自page_general.json
     */
    JSONObject jsonObject;
    /**
     * 页面历史，栈顶为上一个页面
     */
    Stack<String> history = new Stack<>();
    /**
     * 当前页面的网址；显示离线副本时shownURL为其file://地址
     */
    String currentURL;
    String shownURL;
    /**
     * Cleared by load() and set once a page is rendered or its failure reported. While it is set,
     * further HTTP answers are ignored, so a late or duplicate answer is never rendered twice.
     */
    private boolean loadSuccess = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_general, container, false);
        webView = view.findViewById(R.id.wv_fragment_general_web);
        menuBottom = view.findViewById(R.id.mb_fragment_general_menu);
        menuBottom.init(this);
        // Pops without pushing the current page, so the history shrinks by one; with an empty
        // history the button does nothing.
        menuBottom.addBtnLeftListener(v -> {
            if (!history.empty()) load(history.pop());
        });
        menuBottom.addBtnCloseListener(v -> recycle());
        // 下滑隐藏标题栏与底部菜单，上滑再显示
        webView.setScrollViewListener((scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The visibility checks start each animation once per direction rather than on every
            // scroll event; an unchanged scrollY changes nothing.
            if (scrollY > oldScrollY && getTitleView().getVisible()) {
                Util.initViewAnimation(getTitleView(), false, true);
                Util.initViewAnimation(menuBottom, false, false);
            } else if (scrollY < oldScrollY && !getTitleView().getVisible()) {
                Util.initViewAnimation(getTitleView(), true, true);
                Util.initViewAnimation(menuBottom, true, false);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Followed links go through webviewLoadUrl, so the current page enters the history
                // and the app fetches and filters the target itself; returning true keeps the web
                // view from loading it.
                webviewLoadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // 离线优先：非HTML的请求由已下载的文件应答
                File file = offlineFile(url);
                // HTML is excluded because load() reads offline pages itself, so this path answers
                // images, scripts and styles from the same offlineFile location.
                if (SettingUtil.getOfflineMode() == SettingFragment.OFFLINE_NOT_HTML
                        && file.exists() && !file.getName().endsWith(".html")) {
                    try {
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
                        return new WebResourceResponse(mime, "utf-8", new FileInputStream(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                changeLoadingText(String.valueOf(progress));
            }
        });
        // 长按图片提供保存
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult result = webView.getHitTestResult();
            // Only image hits are handled; returning false lets the default long-press handling
            // run for anything else.
            if (result == null || (result.getType() != WebView.HitTestResult.IMAGE_TYPE
                    && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                return false;
            }
            // getExtra holds the image URL; on saving, Glide fetches it as a bitmap for
            // IOUtil.saveImage.
            new AlertDialog.Builder(getContext())
                    .setTitle("保存图片")
                    .setMessage(result.getExtra())
                    .setPositiveButton("保存", (dialog, which) -> Glide.with(this).asBitmap().load(result.getExtra())
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    IOUtil.saveImage(getContext(), resource);
                                }
                            }))
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        });
        try {
            // On a parse error jsonObject stays null, and render() then only warns without loading
            // anything.
            jsonObject = new JSONObject(IOUtil.readFile("page_general.json"));
        } catch (JSONException e) {
            sendMsg("文章页面读取配置数据错误", "error");
            e.printStackTrace();
        }
        refreshStyle();
        if (currentURL != null) load(currentURL);
        return view;
    }

    /**
     * 打开新的页面，清空页面历史
     *
     * @param url 网址，站内路径加上基地址，null为基地址
     */
    @Override
    public void show(String url) {
        // Once the history is cleared, back on the new page closes the fragment through keyBack.
        history.clear();
        currentURL = fullURL(url);
        if (view != null) {
            refreshStyle();
            load(currentURL);
        }
    }

    /**
     * 在当前页面中跳转，当前页面进入页面历史
     */
    public void webviewLoadUrl(String url) {
        // Nothing is pushed before the first page, while currentURL is still null.
        if (currentURL != null) history.push(currentURL);
        load(fullURL(url));
    }

    @Override
    public void onGeneralTitlePositiveButtonClick(String url) {
        webviewLoadUrl(url);
    }

    public void keyBack() {
        // An empty history means the first page is showing, so back closes the fragment.
        if (history.empty()) {
            recycle();
        } else {
            load(history.pop());
        }
    }

    public void changeMode() {
        load(currentURL);
    }

    @Override
    public void refresh() {
        load(currentURL);
    }

    public void refreshStyle() {
        menuBottom.refreshStyle();
        // 背景图片包括主显示页面时，页面透明以显示背景
        int background = !SettingUtil.getBackgroundPath().equals("") && SettingUtil.checkBackgroundMain()
                ? Color.TRANSPARENT : getResources().getColor(R.color.mainBackground);
        view.setBackgroundColor(background);
        webView.setBackgroundColor(background);
    }

    @Override
    public String getCurrentURL() {
        return shownURL == null ? super.getCurrentURL() : shownURL;
    }

    private String fullURL(String url) {
        // For example, null or "" gives the base URL, and "/scp-173" gives the base URL plus
        // "/scp-173". A protocol-relative "//host/x" or a full address is returned unchanged.
        if (url == null || url.isEmpty()) return Util.getBaseURL();
        if (url.startsWith("/") && !url.startsWith("//")) return Util.getBaseURL() + url;
        return url;
    }

    private File offlineFile(String url) {
        // Both load() and shouldInterceptRequest find offline copies through this method, so one
        // naming rule (Util.urlClean under offline/) serves both.
        return new File(Util.getAssetsDir() + "/offline/" + Util.urlClean(url));
    }

    private void load(String url) {
        // currentURL changes before any fetch, so callbacks for an earlier URL fail the equality
        // check and are dropped.
        currentURL = url;
        shownURL = url;
        loadSuccess = false;
        menuBottom.clear();
        menuBottom.changeBackBtnState(!history.empty());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(SettingUtil.getZoom());
        settings.setBuiltInZoomControls(SettingUtil.getZoom());
        // A font size setting f gives f*10+100 percent: 0 keeps 100%, 3 gives 130%.
        settings.setTextZoom(SettingUtil.getFontSize() * 10 + 100);
        settings.setBlockNetworkImage(SettingUtil.checkImageBlock());
        int mode = SettingUtil.getOfflineMode();
        File file = offlineFile(url);
        // These modes read an existing copy synchronously and skip the network. On a read error,
        // the text read so far is still rendered.
        if ((mode == SettingFragment.OFFLINE_ALL || mode == SettingFragment.OFFLINE) && file.exists()) {
            StringBuilder html = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) html.append(line).append("\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set before rendering, so a network answer for this URL can't replace the copy.
            loadSuccess = true;
            // render still gets the web address, so links resolve against the site.
            shownURL = "file://" + file.getPath();
            render(url, html.toString());
            return;
        }
        startLoadingAnimation(true);
        Util.getHttpLoader().load(url, this);
    }

    /**
     * 解析网页：标题、评分、标签、评论，再按过滤器与修饰器设置交给网页控件
     */
    private void render(String url, String html) {
        // Without the config the web view is not given this page at all.
        if (jsonObject == null) {
            sendMsg("文章页面未读取到配置数据", "warning");
            return;
        }
        Document document = Jsoup.parse(html, url);
        try {
            JSONObject jsoup = jsonObject.getJSONObject("jsoup");
            Element title = document.selectFirst(jsoup.getString("title"));
            String titleText = title == null ? document.title() : title.text();
            setTitle(titleText);
            SettingUtil.addHistory(url, titleText);
            Element rate = document.selectFirst(jsoup.getString("rate"));
            if (rate != null) menuBottom.setRate(rate.text());
            Elements tags = document.select(jsoup.getString("tags"));
            // names and urls are parallel arrays, with index i of each belonging to the same tag;
            // a page with no tags gives two empty arrays.
            String[] names = new String[tags.size()];
            String[] urls = new String[tags.size()];
            for (int i = 0; i < tags.size(); i++) {
                names[i] = tags.get(i).text();
                urls[i] = tags.get(i).attr("abs:href");
            }
            menuBottom.bindTags(names, urls);
            Element discuss = document.selectFirst(jsoup.getString("discuss"));
            if (discuss != null) {
                // Keeps only digits, so a link text such as "Discuss (4)" gives "4".
                menuBottom.setComment(discuss.text().replaceAll("\\D", ""));
                loadComments(url, discuss.attr("abs:href"), jsoup.getJSONObject("comments"));
            }
            menuBottom.setLike(url);
            menuBottom.refreshLike(titleText);
            if (SettingUtil.checkFilter()) {
                // 只保留标题与正文
                Element content = document.selectFirst(jsoup.getString("content"));
                document.body().empty();
                if (title != null) document.body().appendChild(title);
                if (content != null) document.body().appendChild(content);
            }
            if (SettingUtil.checkDecorator()) {
                // The decorator file named in the config is appended as an inline script at the
                // end of the body; a DataNode keeps its text unescaped.
                document.body().appendElement("script").appendChild(new DataNode(IOUtil.readFile(jsonObject.getString("decorator"))));
            }
        } catch (JSONException e) {
            // The page is still loaded below, with whatever steps finished before the error.
            sendMsg("文章页面数据解析错误", "error");
            e.printStackTrace();
        }
        // The web address serves as base and history URL even for an offline copy.
        webView.loadDataWithBaseURL(url, document.outerHtml(), "text/html", "utf-8", url);
    }

    private void loadComments(String pageUrl, String discussUrl, JSONObject selectors) {
        Util.getHttpLoader().load(discussUrl, new OnHttpFetchCallback() {
            @Override
            public void onHttpLoadSuccess(String url, String html, int from) {
                // Drops the comments if another page has been opened meanwhile.
                if (!pageUrl.equals(currentURL)) return;
                try {
                    menuBottom.bindComments(Filter.generalCommentFilter(Jsoup.parse(html, url),
                            selectors.getString("head"), selectors.getString("title"), selectors.getString("user"),
                            selectors.getString("time"), selectors.getString("content"), selectors.getString("reply")), discussUrl);
                } catch (Exception e) {
                    menuBottom.bindComments(null, discussUrl);
                    e.printStackTrace();
                }
            }

            @Override
            public void onHttpLoadFailure(String url, int errorCode) {
                if (pageUrl.equals(currentURL)) menuBottom.bindComments(null, discussUrl);
            }

            @Override
            public boolean isPause() {
                return GeneralFragment.this.isPause();
            }
        });
    }

    @Override
    public void onHttpLoadSuccess(String fetchUrl, String html, int from) {
        // 仅离线模式下未命中的应答来源未知，视为加载失败
        if (from == NETWORK_SUCCESS_RESPONSE_UNKNOWN) {
            onHttpLoadFailure(fetchUrl, NETWORK_ERROR_UNKNOWN);
            return;
        }
        stopLoadingAnimation(true);
        // Ignored while paused, when the URL is no longer current, or once this page has already
        // succeeded or failed.
        if (isPause() || !fetchUrl.equals(currentURL) || loadSuccess) {
            return;
        }
        loadSuccess = true;
        render(fetchUrl, html);
    }

    @Override
    public void onHttpLoadFailure(String fetchUrl, int reasonCode) {
        stopLoadingAnimation(false);
        if (isPause() || !fetchUrl.equals(currentURL) || loadSuccess) {
            return;
        }
        loadSuccess = true;
        // Any code other than timeout or connect shows "未知". This includes the
        // NETWORK_ERROR_UNKNOWN passed on for an unknown source.
        String reason = reasonCode == NETWORK_ERROR_TIMEOUT ? "超时" :
                reasonCode == NETWORK_ERROR_CONNECT ? "网络错误" : "未知";
        sendMsg("文章页面加载出错，错误原因：" + reason, "error");
    }
}

/*
 * Turns jsoup documents into the app's data structures, using CSS selectors passed in by the
 * caller. Grouped link lists become beans, content cards and comment threads become JSON, and
 * search results become Bundles. Each method selects the outer elements first and then looks up
 * every field inside each one, so the output follows document order. Comment threads are built by
 * dfsComment, which recurses into the replies found inside each comment.
 */
package xyz.lc1997.scp.util;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import xyz.lc1997.scp.bean.ExlistChildBean;
import xyz.lc1997.scp.bean.ExlistGroupBean;

public class Filter {


    /**
     * Gives one group per match of categorySelectors, even if the group has no title or no items.
     * Each item must contain a match for both the title selector and the link selector; abs:href
     * resolves the link against the document's base URI.
     */
    public static List<ExlistGroupBean> getExlist(Document document, String categorySelectors, String groupTitleSelectors, String listSelectors, String listTitleSelectors, String listLinkSelectors) throws JSONException {
        List<ExlistGroupBean> exlist = new ArrayList<>();
        Elements es = document.select(categorySelectors);
        for (Element e : es) {
            ExlistGroupBean egb = new ExlistGroupBean();
            Element title = e.selectFirst(groupTitleSelectors);
            if (title != null) {
                // Takes only the first direct text node, so text inside child tags of the title is
                // ignored; a title with no direct text takes the text of its child tags.
                egb.setTitle(title.textNodes().isEmpty() ? title.text() : title.textNodes().get(0).text());
            }
            Elements list = e.select(listSelectors);
            for (Element listItem : list) {
                ExlistChildBean ecb = new ExlistChildBean();
                ecb.setTitle(listItem.selectFirst(listTitleSelectors).text());
                ecb.setLink(listItem.selectFirst(listLinkSelectors).attr("abs:href"));
                egb.addChild(ecb);
            }
            exlist.add(egb);
        }
        return exlist;
    }

    /**
     * A missing title, content or link leaves that key out of the card's object and is logged. The
     * content's links are rewritten in the document itself before its HTML is taken.
     */
    public static JSONArray getContentPanel(Document doc, String cardSelectors, String titleSelectors, String contentSelectors, String linkSelectors) throws JSONException {
        JSONArray panel = new JSONArray();
        Elements elements = doc.select(cardSelectors);
        for (Element element : elements) {
            JSONObject jsb = new JSONObject();
            Element ele = element.selectFirst(titleSelectors);
            if (ele != null) {
                jsb.put("title", ele.text());
            } else {
                Log.v("asd", "error_title");
            }
            ele = element.selectFirst(contentSelectors);
            if (ele != null) {
                Elements a = ele.select("a[href]");
                for (int i = 0; i < a.size(); i++) {
                    Element e = a.get(i);
                    // Example: a relative href such as "b.html" is replaced by its resolved
                    // absolute form, so the stored HTML no longer depends on the page it came
                    // from.
                    e.attr("href", e.attr("abs:href"));
                }
                jsb.put("content", ele.html());

            } else {
                Log.v("asd", "error_content");
            }
            ele = element.selectFirst(linkSelectors);
            if (ele != null) {
                jsb.put("link", ele.attr("abs:href"));

            } else {
                Log.v("asd", "error_link");
            }
            panel.put(jsb);
        }
        return panel;
    }

    public static JSONArray generalCommentFilter(Document doc, String headSelectors, String titleSelectors, String userSelectors, String timeSelectors, String contentSelectors, String replySelectors) throws Exception {
        Elements element_li = doc.select(headSelectors);
        JSONArray json = new JSONArray();
        for (int i = 0; i < element_li.size(); i++) {
            Element element = element_li.get(i);
            json.put(i, dfsComment(element, titleSelectors, userSelectors, timeSelectors, contentSelectors, replySelectors));
        }
        return json;
    }

    /**
     * Needs a match for the title, user, time and content selectors inside each element. Gives an
     * object with those four keys, plus "child", an array of reply objects in document order, but
     * only when replies are found.
     */
    private static JSONObject dfsComment(Element element, String titleSelectors, String userSelectors, String timeSelectors, String contentSelectors, String replySelectors) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("title", element.selectFirst(titleSelectors).text());
        obj.put("user", element.selectFirst(userSelectors).text());
        obj.put("time", element.selectFirst(timeSelectors).text());
        obj.put("content", element.selectFirst(contentSelectors).html());
        // select searches all descendants, not just direct children, so a nested reply may also be
        // picked up again under an outer ancestor. It can match the element itself, which is no
        // reply of its own.
        List<Element> children = new ArrayList<>(element.select(replySelectors));
        // Dropping the element itself keeps the recursion from starting again on the same comment
        // without end.
        children.remove(element);
        if (children.size() > 0) {
            JSONArray child = new JSONArray();
            for (int i = 0; i < children.size(); i++) {
                Element elementCh = children.get(i);
                child.put(i, dfsComment(elementCh, titleSelectors, userSelectors, timeSelectors, contentSelectors, replySelectors));
            }
            obj.put("child", child);
        }
        return obj;

    }

    /**
     * Slot 0 holds the paging data and slots 1 to n hold the n results, so three matches give an
     * array of four, and slot i reads results.get(i - 1). A missing part becomes a null string.
     * The parsed html has no base URI, so each href is kept as written.
     */
    public static Bundle[] getSearchResult(String html, String pageInfoSelector, String nextSelector, String previousSelector, String listSelector, String titleSelector, String contentSelector, String urlSelector) {
        Document doc = Jsoup.parse(html);
        Elements results = doc.select(listSelector);
        Bundle[] bundleList = new Bundle[results.size() + 1];
        bundleList[0] = new Bundle();
        Element page = doc.selectFirst(pageInfoSelector);
        Element next = doc.selectFirst(nextSelector);
        Element previous = doc.selectFirst(previousSelector);
        bundleList[0].putString("pageInfo", page == null ? null : page.html());
        bundleList[0].putString("next", next == null ? null : next.attr("href"));
        bundleList[0].putString("previous", previous == null ? null : previous.attr("href"));
        for (int i = 1; i < results.size() + 1; i++) {
            bundleList[i] = new Bundle();
            Element title = results.get(i - 1).selectFirst(titleSelector);
            Element content = results.get(i - 1).selectFirst(contentSelector);
            Element url = results.get(i - 1).selectFirst(urlSelector);
            bundleList[i].putString("title", title == null ? null : title.text());
            bundleList[i].putString("content", content == null ? null : content.html());
            bundleList[i].putString("url", url == null ? null : url.attr("href"));
        }
        return bundleList;
    }

}

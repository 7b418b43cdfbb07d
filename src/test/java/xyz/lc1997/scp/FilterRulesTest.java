/*
 * Each of Filter's three parsers runs on a page fetched with Jsoup from the test site, with
 * selectors read from the JSON configs in the source tree, so an edit to those configs is caught
 * here. The comment test checks reply nesting, including with a reply selector loose enough to hit
 * the comment itself. The catalog test checks group and panel extraction and that links come out
 * absolute. The search test checks the first and last result pages and their pager links.
 */
package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

import xyz.lc1997.scp.bean.ExlistGroupBean;
import xyz.lc1997.scp.util.Filter;

/** Filter's parsers with the app's own selectors (its assets) on the site stand-in's markup. */
public class FilterRulesTest extends AppTest {
    /**
     * The relative path resolves against the directory the tests run in, so configs come from
     * src/main rather than the packaged assets.
     */
    private static JSONObject config(String name) throws Exception {
        return new JSONObject(read(new File("src/main/assets/assets/" + name)));
    }

    /**
     * Makes a real HTTP request, so each test needs the server behind site to be running.
     */
    private static Document page(String path) throws IOException {
        return Jsoup.connect(site.url() + path).get();
    }

    @Test
    public void commentsNestWithoutRepeats() throws Exception {
        JSONObject c = config("page_general.json").getJSONObject("jsoup").getJSONObject("comments");
        // The six selectors are passed in the config's order: head, title, user, time, content,
        // reply.
        JSONArray comments = Filter.generalCommentFilter(page("/forum/t-173"), c.getString("head"), c.getString("title"),
                c.getString("user"), c.getString("time"), c.getString("content"), c.getString("reply"));
        // Two top-level comments; the first holds one reply, and that reply holds a further one.
        assertEquals(2, comments.length());
        JSONObject first = comments.getJSONObject(0);
        assertEquals("研究员甲", first.getString("user"));
        assertEquals(1, first.getJSONArray("child").length());
        JSONObject reply = first.getJSONArray("child").getJSONObject(0);
        assertEquals("研究员乙", reply.getString("user"));
        // The innermost reply's content is HTML, so it is parsed and only its text is compared.
        assertEquals("收到。", Jsoup.parse(reply.getJSONArray("child").getJSONObject(0).getString("content")).text());
        // A comment with no replies has no "child" key at all, rather than an empty array.
        assertFalse(comments.getJSONObject(1).has("child"));
        // a reply selector that also matches the comment itself
        JSONArray loose = Filter.generalCommentFilter(page("/forum/t-173"), c.getString("head"), c.getString("title"),
                c.getString("user"), c.getString("time"), c.getString("content"), ".post-container");
        // With ".post-container" as the reply selector, the first child is still the second user,
        // so a comment is never nested inside itself.
        assertEquals("研究员乙", loose.getJSONObject(0).getJSONArray("child").getJSONObject(0).getString("user"));
    }

    @Test
    public void catalogGroupsAndPanels() throws Exception {
        // Catalog selectors sit under content.jsoup, while the home panel selectors sit in the
        // second entry of that page's content array.
        JSONObject j = config("page_catalog.json").getJSONObject("content").getJSONObject("jsoup");
        List<ExlistGroupBean> groups = Filter.getExlist(page("/scp-series"), j.getString("target"), j.getString("title"),
                j.getString("child"), j.getString("childTitle"), j.getString("childLink"));
        assertEquals(2, groups.size());
        assertEquals("100至999", groups.get(1).getTitle());
        // Child links must come out absolute, prefixed with the site address; here the second
        // child of the second group points at /scp-682.
        assertEquals(site.url() + "/scp-682", groups.get(1).getChilds().get(1).getLink());

        JSONObject p = config("page_home.json").getJSONArray("content").getJSONObject(1).getJSONObject("jsoup");
        JSONArray panels = Filter.getContentPanel(page("/"), p.getString("target"), p.getString("title"), p.getString("content"), p.getString("link"));
        assertEquals(2, panels.length());
        assertEquals("热门讨论", panels.getJSONObject(1).getString("title"));
        // A panel's content is HTML, and the first link inside it must also be absolute.
        assertEquals(site.url() + "/scp-096", Jsoup.parse(panels.getJSONObject(1).getString("content")).selectFirst("a").attr("href"));
    }

    @Test
    public void searchPagesHavePagerLinks() throws Exception {
        JSONObject j = config("page_search.json").getJSONObject("jsoup");
        // getSearchResult takes an HTML string, hence outerHtml(); entry 0 is read for the pager
        // links and later entries for results.
        Bundle[] first = Filter.getSearchResult(page("/search:site/q/SCP/p/1").outerHtml(), j.getString("pageInfo"), j.getString("pageNext"),
                j.getString("pagePrevious"), j.getString("items"), j.getString("itemTitle"), j.getString("itemContent"), j.getString("itemLink"));
        assertEquals(3, first.length);
        // Page 1 has no previous link, so that key reads null; pager links stay relative paths,
        // unlike the catalog links.
        assertNull(first[0].getString("previous"));
        assertEquals("/search:site/q/SCP/p/2", first[0].getString("next"));
        assertEquals("/scp-096", first[2].getString("url"));
        Bundle[] last = Filter.getSearchResult(page("/search:site/q/SCP/p/3").outerHtml(), j.getString("pageInfo"), j.getString("pageNext"),
                j.getString("pagePrevious"), j.getString("items"), j.getString("itemTitle"), j.getString("itemContent"), j.getString("itemLink"));
        assertEquals(2, last.length);
        // On the last page it is next that reads null, and previous points back to page 2.
        assertNull(last[0].getString("next"));
        assertEquals("/search:site/q/SCP/p/2", last[0].getString("previous"));
    }
}

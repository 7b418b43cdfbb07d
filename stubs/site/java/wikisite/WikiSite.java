/*
 * Stand-in for the wiki site the app reads (a wikidot site, default base URL
 * http://scp-wiki-cn.wikidot.com), which can't be had here. It serves the pages in
 * stubs/site/pages inside the site's layout on 127.0.0.1 at a free port, and computes from
 * those files what the site computes: search over the pages' titles and text with a pager,
 * a tag's page listing the pages that carry it, and discussion counts from the forum threads.
 * A path it does not have answers 404.
 */
package wikisite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WikiSite {
    /** Search results shown on one page. */
    static final int PER_PAGE = 2;
    private static final String SEARCH = "/search:site/q/";
    private static final String TAG = "/system:page-tags/tag/";
    private static final String FILES = "/local--files/";

    private final File root;
    private final HttpServer server;

    private WikiSite(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the site on a free port of 127.0.0.1, serving stubs/site/pages. */
    public static WikiSite start() throws IOException {
        return new WikiSite(new File("stubs/site/pages"));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "text/html; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            if (path.startsWith(SEARCH)) {
                body = search(path.substring(SEARCH.length())).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith(TAG)) {
                body = tagPage(path.substring(TAG.length())).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith(FILES)) {
                body = Files.readAllBytes(file("files", path.substring(path.lastIndexOf('/') + 1), "").toPath());
                // Every file here is sent as image/jpeg whatever its kind, while the real site
                // sends each file's own type.
                type = "image/jpeg";
            } else if (path.startsWith("/forum/")) {
                body = layout(read(file("forum", path.substring(7), ".html")), "讨论").getBytes(StandardCharsets.UTF_8);
            } else {
                body = article(path.equals("/") ? "main" : path.substring(1)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (FileNotFoundException e) {
            status = 404;
            body = "<html><body><div id=\"page-title\">404</div><div id=\"page-content\">页面不存在</div></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Only plain page names are served, so no path leaves the pages folder. */
    private File file(String folder, String name, String suffix) throws FileNotFoundException {
        File file = new File(new File(root, folder), name + suffix);
        if (!name.matches("[\\w.\\-]+") || name.equals("layout") || !file.isFile()) {
            throw new FileNotFoundException(name);
        }
        return file;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Puts a page's markup into the site's header, side bar and footer. */
    private String layout(String content, String title) throws IOException {
        Document document = Jsoup.parse(read(new File(root, "layout.html")));
        document.title(title + " - SCP基金会");
        document.getElementById("main-content").html(content);
        return document.outerHtml();
    }

    /** An article, with its discussion count taken from the posts of its forum thread. */
    private String article(String name) throws IOException {
        Document page = Jsoup.parseBodyFragment(read(file("", name, ".html")));
        Element discuss = page.getElementById("discuss-button");
        if (discuss != null) {
            String thread = discuss.attr("href").substring("/forum/".length());
            int posts = Jsoup.parse(read(file("forum", thread, ".html"))).select(".post").size();
            discuss.text("讨论 (" + posts + ")");
        }
        Element title = page.getElementById("page-title");
        return layout(page.body().html(), title == null ? name : title.text());
    }

    /** Every page of the site but the layout, by name, parsed. */
    private List<Document> pages() throws IOException {
        File[] files = root.listFiles((dir, name) -> name.endsWith(".html") && !name.equals("layout.html"));
        Arrays.sort(files);
        List<Document> pages = new ArrayList<>();
        for (File file : files) {
            Document page = Jsoup.parseBodyFragment(read(file));
            page.setBaseUri("/" + file.getName().replace(".html", ""));
            pages.add(page);
        }
        return pages;
    }

    private static String title(Document page) {
        Element title = page.getElementById("page-title");
        return title == null ? page.baseUri() : title.text();
    }

    /** Query "KEYWORD/p/N": the pages whose title or text holds the keyword, PER_PAGE a page. */
    private String search(String query) throws IOException {
        int cut = query.lastIndexOf("/p/");
        String keyword = cut < 0 ? query : query.substring(0, cut);
        int pageNo = cut < 0 ? 1 : Integer.parseInt(query.substring(cut + 3));
        List<Document> found = new ArrayList<>();
        for (Document page : pages()) {
            if ((title(page) + " " + page.text()).toLowerCase().contains(keyword.toLowerCase())) {
                found.add(page);
            }
        }
        int pages = Math.max(1, (found.size() + PER_PAGE - 1) / PER_PAGE);
        StringBuilder html = new StringBuilder("<div id=\"page-title\">搜索</div><div id=\"page-content\"><div class=\"search-results\">");
        for (int i = (pageNo - 1) * PER_PAGE; i < Math.min(found.size(), pageNo * PER_PAGE); i++) {
            Document page = found.get(i);
            String text = page.text();
            int at = Math.max(0, text.toLowerCase().indexOf(keyword.toLowerCase()));
            String preview = text.substring(Math.max(0, at - 20), Math.min(text.length(), at + keyword.length() + 40));
            html.append("<div class=\"item\"><div class=\"title\"><a href=\"").append(page.baseUri()).append("\">")
                    .append(title(page)).append("</a></div><div class=\"preview\">").append(preview)
                    .append("</div></div>");
        }
        html.append("</div><div class=\"pager\"><span class=\"pager-no\">页码 ").append(pageNo).append(" / ").append(pages).append("</span>");
        if (pageNo > 1) {
            html.append("<span class=\"prev\"><a href=\"").append(SEARCH).append(keyword).append("/p/").append(pageNo - 1).append("\">上一页</a></span>");
        }
        if (pageNo < pages) {
            html.append("<span class=\"next\"><a href=\"").append(SEARCH).append(keyword).append("/p/").append(pageNo + 1).append("\">下一页</a></span>");
        }
        return layout(html.append("</div></div>").toString(), "搜索");
    }

    /** A tag's page: the pages whose tags box names it. */
    private String tagPage(String tag) throws IOException {
        StringBuilder html = new StringBuilder("<div id=\"page-title\">标签：").append(tag)
                .append("</div><div id=\"page-content\"><div class=\"pages-list\">");
        for (Document page : pages()) {
            if (page.select(".page-tags a").eachText().contains(tag)) {
                html.append("<div class=\"pages-list-item\"><a href=\"").append(page.baseUri()).append("\">")
                        .append(title(page)).append("</a></div>");
            }
        }
        return layout(html.append("</div></div>").toString(), tag);
    }
}

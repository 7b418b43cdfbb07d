package xyz.lc1997.scp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import xyz.lc1997.scp.util.Util;

/** Util.urlClean names the offline copy of a page, so download and offline reading must agree on it. */
public class UtilRulesTest {
    @Test
    public void urlCleanMakesAFilePath() {
        // The scheme and fragment are dropped and page paths gain .html, even one ending in .com,
        // while a .jpg keeps its name; colons, | and * are percent-encoded.
        assertEquals("a.com/scp-173.html", Util.urlClean("http://a.com/scp-173#top"));
        assertEquals("a.com.html", Util.urlClean("https://a.com"));
        assertEquals("a.com/b.com.html", Util.urlClean("http://a.com/b.com"));
        assertEquals("127.0.0.1%3A80/img/a.jpg", Util.urlClean("http://127.0.0.1:80/img/a.jpg"));
        assertEquals("a.com/p%7Cq%2A.html", Util.urlClean("http://a.com/p|q*"));
    }
}

/*
 * Holds one entry of a collapsible list: the title shown and the link it opens, both null until
 * set.
 */
package xyz.lc1997.scp.bean;

/**
 * 可折叠列表的子项：标题与链接
 */
public class ExlistChildBean {
    private String title;
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}

/*
 * Holds one group of a collapsible list: a title and an ordered list of child entries that starts
 * empty and grows through addChild. getChilds returns the live list itself, so changes made
 * through it show in the group and in size().
 */
package xyz.lc1997.scp.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 可折叠列表的分组：标题与其子项
 */
public class ExlistGroupBean {
    private String title;
    private List<ExlistChildBean> childs = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addChild(ExlistChildBean child) {
        childs.add(child);
    }

    public List<ExlistChildBean> getChilds() {
        return childs;
    }

    public int size() {
        return childs.size();
    }
}

/*
 * Holds one like tag with its id, title and page count, plus two flags: whether the page is
 * already stored under the tag and whether the user currently selects it. setExist sets both flags
 * to the same value, so needChange stays false until toggleSelected flips the selection.
 */
package xyz.lc1997.scp.bean;

/**
 * 收藏标签：exist为页面已存于该标签，selected为用户当前的选择
 */
public class LikeItemBean {
    private int id;
    private String title;
    private int count;
    private boolean exist;
    private boolean selected;

    public LikeItemBean(int id, String title, int count) {
        this.id = id;
        this.title = title;
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
        this.selected = exist;
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    /**
     * 选择与已存状态不同时需要写入数据库
     */
    public boolean needChange() {
        return selected != exist;
    }
}

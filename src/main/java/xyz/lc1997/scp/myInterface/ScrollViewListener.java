/*
 * Receives new and previous horizontal and vertical scroll offsets.
 */
package xyz.lc1997.scp.myInterface;

/**
 * 用来监听竖向滚动视图的滚动事件
 */

public interface ScrollViewListener {
    void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}

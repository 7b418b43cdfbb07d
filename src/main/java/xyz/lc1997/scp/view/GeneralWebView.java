/*
 * WebView that reports every scroll position change to an optional listener after the base class
 * has handled it.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

import xyz.lc1997.scp.myInterface.ScrollViewListener;

public class GeneralWebView extends WebView {
  private ScrollViewListener scrollViewListener;

  public GeneralWebView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
    // Without a listener, scrolls are handled only by the base class.
    if (scrollViewListener != null) {
      scrollViewListener.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
    }
  }

  /**
   * Passing null stops the forwarding.
   */
  public void setScrollViewListener(ScrollViewListener scrollViewListener) {
    this.scrollViewListener = scrollViewListener;
  }
}

/*
 * Group header of an expandable list with an HTML title, a state icon and a coloured mark. refresh
 * applies theme colours, which the constructor does not do, and changeState swaps the state icon
 * between open and closed.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.util.Util;

public class ExlistGroup extends LinearLayout {
  TextView tvTitle;
  TextView tvState;
  TextView tvMark;

  public ExlistGroup(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.item_exlist_group, this, true);
    tvTitle = findViewById(R.id.tv_item_exlist_group_title);
    tvState = findViewById(R.id.tv_item_exlist_group_state);
    tvMark = findViewById(R.id.tv_item_module_mark);
  }

  public void refresh() {
    tvTitle.setTextColor(getResources().getColor(R.color.textBlack));
    tvState.setBackgroundTintList(Util.getColorTint(getContext(), R.color.mark));
    tvMark.setBackgroundColor(getResources().getColor(R.color.mark));
  }

  public void setText(String text) {
    tvTitle.setText(Html.fromHtml(text));
  }

  /**
   * Only the background drawable changes; the background tint set by refresh stays on the view.
   */
  public void changeState(boolean isExpand) {
    if (isExpand) {
      tvState.setBackgroundResource(R.drawable.ic_item_exlist_group_open);
    } else {
      tvState.setBackgroundResource(R.drawable.ic_item_exlist_group_close);
    }
  }
}

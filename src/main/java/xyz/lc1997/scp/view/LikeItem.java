/*
 * Selectable row showing a title, an item count and a radio button; refresh sets the texts and
 * theme colours, and setSelect checks or unchecks the radio button.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.TextView;

import xyz.lc1997.scp.R;

public class LikeItem extends ConstraintLayout {
  TextView tvTitle;
  TextView tvCount;
  RadioButton rbSelect;

  public LikeItem(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.item_like_select_child, this, true);
    tvTitle = findViewById(R.id.tv_item_like_select_child_title);
    tvCount = findViewById(R.id.tv_item_like_select_child_count);
    rbSelect = findViewById(R.id.tv_item_like_select_child_select);
  }

  /**
   * Must be called to fill the row; the constructor leaves both texts as the layout defines them.
   */
  public void refresh(String title, int count) {
    tvTitle.setText(title);
    // For a count of 3 the label reads "3 个项目".
    tvCount.setText(count + " 个项目");
    setBackgroundColor(getResources().getColor(R.color.mainBackground));
    tvTitle.setTextColor(getResources().getColor(R.color.textBlack));
  }

  public void setSelect(boolean like) {
    rbSelect.setChecked(like);
  }
}

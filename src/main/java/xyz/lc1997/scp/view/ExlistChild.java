/*
 * Child row of an expandable list that renders its title from HTML; refresh reapplies the theme's
 * text colour and background tint, and the constructor does not call it.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zzhoujay.html.Html;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.util.Util;

public class ExlistChild extends FrameLayout {
  private TextView tvTitle;

  public ExlistChild(Context context) {
    super(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.item_exlist_child, this, true);
    tvTitle = findViewById(R.id.tv_item_exlist_child_title);
  }

  public void refresh() {
    tvTitle.setTextColor(getResources().getColor(R.color.exlistChildText));
    // Tints the title background from a colour resource rather than replacing the background
    // drawable.
    tvTitle.setBackgroundTintList(Util.getColorTint(getContext(), R.color.exlistChildBackground));
  }

  public void setText(String text) {
    Spanned spanned = Html.fromHtml(text);
    tvTitle.setText(spanned);
  }
}

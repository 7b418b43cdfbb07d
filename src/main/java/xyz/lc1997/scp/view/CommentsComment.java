/*
 * One comment row. bindData fills in the user, the reply target and the time. It renders the body
 * as HTML built from an optional red-marked title heading plus the content, with the last
 * paragraph wrapper and all image tags removed. refreshStyle reapplies theme colours and also runs
 * at construction.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.json.JSONObject;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.util.Util;

public class CommentsComment extends ConstraintLayout {
  TextView tvUser;
  TextView tvSign;
  TextView tvTarget;
  TextView tvContent;
  TextView tvDate;
  TextView tvAnchor;

  public CommentsComment(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.item_comments_comment, this, true);
    tvUser = findViewById(R.id.tv_item_comments_comment_user);
    tvSign = findViewById(R.id.tv_item_comments_comment_sign);
    tvTarget = findViewById(R.id.tv_item_comments_comment_target);
    tvContent = findViewById(R.id.tv_item_comments_comment_content);
    tvDate = findViewById(R.id.tv_item_comments_comment_date);
    tvAnchor = findViewById(R.id.tv_item_comments_comment_anchor);
    refreshStyle();
  }

  public void refreshStyle() {
    setBackgroundColor(getResources().getColor(R.color.mainBackground));
    tvUser.setTextColor(getResources().getColor(R.color.textBlack));
    tvContent.setTextColor(getResources().getColor(R.color.textBlack));
  }

  public void bindData(JSONObject jsonObject, boolean isChild, String target) {
    // Reply rows show the sign and target and get 40dp side padding; nothing is reset for
    // top-level rows, which relies on each row being newly created.
    if (isChild) {
      tvSign.setVisibility(VISIBLE);
      tvTarget.setVisibility(VISIBLE);
      tvAnchor.setPadding(Util.dpToPx(40), 0, Util.dpToPx(40), 0);
    }
    tvUser.setText(jsonObject.optString("user"));
    tvTarget.setText(target);
    String title = jsonObject.optString("title");
    // An empty title adds no heading.
    String content = title.equals("") ? "" : "<h6><font color=\"#BB0000\">▌</font>" + title + "</h6>";
    content += jsonObject.optString("content");
    // Removes the last "<p>" and the last "</p>" after it, keeping what follows; content like
    // "<p>hi</p>" becomes "hi".
    int openIndex = content.lastIndexOf("<p>");
    int closeIndex = content.lastIndexOf("</p>");
    // Nothing is removed unless the last "</p>" comes after the last "<p>".
    if (openIndex != -1 && closeIndex > openIndex) {
      content = content.substring(0, openIndex) + content.substring(openIndex + 3, closeIndex) + content.substring(closeIndex + 4);
    }
    content = content.replaceAll("<img[^>]*>", "");
    // API 24 and up passes the compact mode; older versions use the single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      tvContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
    } else {
      tvContent.setText(Html.fromHtml(content));
    }
    tvDate.setText(jsonObject.optString("time"));
  }
}

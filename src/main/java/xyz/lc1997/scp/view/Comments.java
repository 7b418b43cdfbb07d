/*
 * Shows a post's comment section. bindData flattens nested JSON comments depth-first into one
 * column of CommentsComment rows and marks each reply with the user it answers. The subtitle opens
 * the discussion page through the bottom menu's web view, and clear resets everything for reuse.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.menu.MenuBottom;

public class Comments extends LinearLayout {
  TextView tvTitle;
  TextView tvSubtitle;
  LinearLayout linearLayoutContent;
  ScrollView svList;
  MenuBottom menuBottom;
  String commentUrl;

  public Comments(Context context, MenuBottom menuBottom) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.item_comments, this, true);
    this.menuBottom = menuBottom;
    tvTitle = findViewById(R.id.tv_item_comments_title);
    tvSubtitle = findViewById(R.id.tv_item_comments_subtitle);
    linearLayoutContent = findViewById(R.id.linearLayout_item_comments_content);
    svList = findViewById(R.id.sv_item_comments_list);
    // Away from the top, ancestors are told not to intercept so the list scrolls; at the top they
    // may take the gesture back. Returning false leaves normal ScrollView handling in place.
    svList.setOnTouchListener((v, event) -> {
      if (svList.canScrollVertically(-1)) {
        svList.requestDisallowInterceptTouchEvent(true);
      } else {
        svList.requestDisallowInterceptTouchEvent(false);
      }
      return false;
    });
    tvTitle.setText("未接收到评论数据");
    tvSubtitle.setText("点击前往讨论页面");
    tvSubtitle.setOnClickListener(v -> {
      // commentUrl is null before bindData and after clear; in that case a toast is shown instead.
      if (commentUrl != null) {
        menuBottom.webviewLoadUrl(commentUrl);
      } else {
        Toast.makeText(getContext(), "似乎发生了些问题(*/ω＼*)", Toast.LENGTH_SHORT).show();
      }
    });
  }

  public void refreshStyle() {
    setBackgroundColor(getResources().getColor(R.color.mainBackground));
    tvTitle.setTextColor(getResources().getColor(R.color.textBlack));
    for (int i = 0; i < linearLayoutContent.getChildCount(); ++i) {
      View view = linearLayoutContent.getChildAt(i);
      if (view instanceof CommentsComment) {
        ((CommentsComment) view).refreshStyle();
      }
    }
  }

  /**
   * Rows are appended to whatever is already shown; only clear removes them.
   */
  public void bindData(JSONArray jsonArray, String commentUrl) {
    tvSubtitle.setVisibility(VISIBLE);
    this.commentUrl = commentUrl;
    if (jsonArray != null && jsonArray.length() > 0) {
      tvTitle.setText("评论区");
      bindDataDfs(jsonArray, false, null);
    } else {
      tvTitle.setText("暂无评论");
    }
  }

  public void clear() {
    commentUrl = null;
    linearLayoutContent.removeAllViews();
    tvTitle.setText("未接收到评论数据");
    tvSubtitle.setVisibility(GONE);
  }

  /**
   * Pre-order walk: each comment is added, then its children right after it with target set to its
   * user. For [A{child:[B{child:[C]}]}, D] the rows are A, B replying to A, C replying to B, then
   * D.
   */
  void bindDataDfs(JSONArray jsonArray, boolean isChild, String target) {
    for (int i = 0; i < jsonArray.length(); ++i) {
      CommentsComment commentsComment = new CommentsComment(getContext());
      JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
      commentsComment.bindData(jsonObject, isChild, target);
      linearLayoutContent.addView(commentsComment);
      if (jsonObject.has("child")) {
        bindDataDfs(jsonObject.optJSONArray("child"), true, jsonObject.optString("user"));
      }
    }
  }

}

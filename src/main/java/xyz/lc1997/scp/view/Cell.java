/*
 * A card view that shows either an image or scrollable HTML text, with an optional title band over
 * a shadow strip. All parts start invisible and are revealed by initImg, initText and setTitle.
 * initImg and initText also store the fragment that click handlers use to open links through
 * startFragment. Text links starting with http are rerouted to that same fragment call instead of
 * the default URL handling.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zzhoujay.html.Html;

import java.util.Objects;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.fragment.BaseFragment;
import xyz.lc1997.scp.util.Util;

public class Cell extends ConstraintLayout {
  ImageView imgPic;
  ImageView imgShadow;
  TextView tvTitle;
  TextView tvText;
  ScrollView scrollView;

  /**
   * Null until initText or initImg runs; read at click time by every click handler, including link
   * spans.
   */
  BaseFragment fragment;

  /**
   * Options for setTitle: any size other than TITLE_SIZE_SMALL takes the big branch, and any
   * direction other than TITLE_DIRECTION_LEFT aligns to the end.
   */
  public static int TITLE_DIRECTION_LEFT = 0;
  public static int TITLE_DIRECTION_RIGHT = 1;
  public static int TITLE_SIZE_SMALL = 0;
  public static int TITLE_SIZE_BIG = 1;

  public Cell(Context context) {
    super(context);
    __init__(context);
  }

  public Cell(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    __init__(context);
  }

  private void __init__(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.cell, this, true);
    imgPic = findViewById(R.id.img_cell_pic);
    tvText = findViewById(R.id.tv_cell_content);
    tvTitle = findViewById(R.id.tv_cell_title);
    imgShadow = findViewById(R.id.img_cell_shadow);
    scrollView = findViewById(R.id.sv_cell_scroll);
    imgPic.setVisibility(INVISIBLE);
    tvTitle.setVisibility(INVISIBLE);
    imgShadow.setVisibility(INVISIBLE);
    scrollView.setVisibility(INVISIBLE);
    refresh();
  }

  public void refresh() {
    tvText.setTextColor(getResources().getColor(R.color.textBlack));
    tvTitle.setTextColor(getResources().getColor(R.color.textWhite));
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // When the text is taller than its scroll viewport, the parent, such as the banner pager, is
    // asked not to intercept, so drags inside the card scroll the text.
    if (scrollView.getHeight() < tvText.getHeight()) {
      getParent().requestDisallowInterceptTouchEvent(true);
    }
    return super.onInterceptTouchEvent(ev);
  }

  public void initText(BaseFragment fragment, String text, String link) {
    this.fragment = fragment;
    scrollView.setVisibility(VISIBLE);
    tvText.setLinkTextColor(Color.parseColor("#bb0011"));
    tvText.setTextSize(13);
    // Image tags are removed before parsing, so inline images are never rendered in the card.
    text = text.replaceAll("<img[^>]*>", "");
    setTextAndClick(tvText, Html.fromHtml(text, 63));
    // The shadow strip opens the card's link; links inside the text are handled by
    // setTextAndClick.
    imgShadow.setOnClickListener(v -> fragment.startFragment(BaseFragment.FRAGMENT_GENERAL, link));
  }

  public void initImg(BaseFragment fragment, String imgPath, String link) {
    this.fragment = fragment;
    // Replaces the literal "[root]" placeholder with the assets directory, so "[root]/a.png"
    // becomes the assets directory followed by "/a.png".
    imgPath = imgPath.replaceAll("\\[root]", Util.getAssetsDir());
    // Throws if the fragment is not attached to a context.
    Glide.with(Objects.requireNonNull(fragment.getContext())).load(imgPath).apply(Util.getGlideRoundOptions()).into(imgPic);
    imgPic.setVisibility(VISIBLE);
    imgPic.setOnClickListener(v -> fragment.startFragment(BaseFragment.FRAGMENT_GENERAL, link));
  }

  /**
   * Small titles use 15sp text over a 50dp shadow, big ones 22sp over 60dp. The method ends by
   * making the title visible, so callers that want it hidden, like Banner, must hide it
   * afterwards.
   */
  public void setTitle(String title, int direction, int size) {
    if (size == TITLE_SIZE_SMALL) {
      tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      ViewGroup.LayoutParams lp = imgShadow.getLayoutParams();
      lp.height = Util.dpToPx(50);
      imgShadow.setLayoutParams(lp);
    } else {
      tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
      ViewGroup.LayoutParams lp = imgShadow.getLayoutParams();
      lp.height = Util.dpToPx(60);
      imgShadow.setLayoutParams(lp);
    }
    tvTitle.setGravity(direction == TITLE_DIRECTION_LEFT ? Gravity.START : Gravity.END);
    tvTitle.setText("· " + title);
    setTitleVisibility(true);
  }

  public void setTitleVisibility(boolean visible) {
    if (visible) {
      tvTitle.setVisibility(VISIBLE);
      imgShadow.setVisibility(VISIBLE);
    } else {
      tvTitle.setVisibility(INVISIBLE);
      imgShadow.setVisibility(INVISIBLE);
    }
  }

  /**
   * 设置html文本中的超链接点击功能
   *
   * @param text 含有超链接的text
   */
  private void setTextAndClick(TextView textView, CharSequence text) {
    // 解析text中的url标签
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    // 获得所有的URLSpan
    URLSpan[] urlSpans = builder.getSpans(0, text.length(), URLSpan.class);
    // 遍历URLSpan
    for (URLSpan urlSpan : urlSpans) {

      final String uriString = urlSpan.getURL();
      // 根据url进行过滤的处理，只替换http开头的链接
      if (uriString.indexOf("http") == 0) {
        // Set over the same start, end and flags as the URLSpan it replaces, so the clickable
        // range is unchanged.
        ClickableSpan textSpan = new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            fragment.startFragment(BaseFragment.FRAGMENT_GENERAL, uriString);
          }
        };
        // 设置onClickListener
        builder.setSpan(textSpan, builder.getSpanStart(urlSpan), builder.getSpanEnd(urlSpan), builder.getSpanFlags(urlSpan));
        // 移除原有的URLSpan
        builder.removeSpan(urlSpan);
      }
    }
    // 需要设置LinkMovementMethod
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setLinksClickable(true);
    textView.setText(builder);
  }
}

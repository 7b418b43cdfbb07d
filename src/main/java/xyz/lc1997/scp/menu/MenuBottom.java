/*
 * Bottom toolbar for a page, showing its grade, its comment count and buttons for comments, tags,
 * like, back and close. The comment, tag and like buttons open BottomSheetDialogs whose contents
 * (Comments, Tags, LikeSelectView) receive this bar. The bind and set methods fill that content
 * and tint the buttons, while boolean flags record which buttons are active so refreshStyle can
 * repaint them; clear resets everything to gray. init must supply the GeneralFragment before
 * webviewLoadUrl forwards URLs to it.
 */
package xyz.lc1997.scp.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.json.JSONArray;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.database.Database;
import xyz.lc1997.scp.fragment.GeneralFragment;
import xyz.lc1997.scp.util.Util;
import xyz.lc1997.scp.view.Comments;
import xyz.lc1997.scp.view.LikeSelectView;
import xyz.lc1997.scp.view.Tags;

public class MenuBottom extends ConstraintLayout{

    TextView tvGrade;
    TextView tvCommentCount;
    TextView tvComment;
    TextView tvTag;
    TextView tvLike;
    TextView tvBack;
    TextView tvClose;

    BottomSheetDialog commentDialog;
    BottomSheetDialog tagsDialog;
    BottomSheetDialog likeDialog;

    Tags tagsContent;
    Comments commentsContent;
    LikeSelectView likeContent;

    Database db;

    /**
     * Each flag is true while its button should use the icon color; refreshStyle repaints only
     * buttons whose flag is set.
     */
    boolean colorComment;
    boolean colorTag;
    boolean colorLike;
    boolean colorRate;
    boolean colorBack;

    GeneralFragment generalFragment;

    /**
     * The three dialogs and their contents are created once here, and the same instances are shown
     * again on every click.
     */
    public MenuBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.menu_bottom, this, true);
        tvGrade = findViewById(R.id.menu_bottom_grade);
        tvCommentCount = findViewById(R.id.menu_bottom_comment_count);
        tvComment = findViewById(R.id.menu_bottom_comment);
        tvTag = findViewById(R.id.menu_bottom_tag);
        tvLike = findViewById(R.id.menu_bottom_like);
        tvBack = findViewById(R.id.menu_bottom_back);
        tvClose = findViewById(R.id.menu_bottom_close);

        tagsDialog = new BottomSheetDialog(context);
        commentDialog = new BottomSheetDialog(context);
        likeDialog = new BottomSheetDialog(context);

        tagsContent = new Tags(context, this);
        commentsContent = new Comments(context, this);
        likeContent = new LikeSelectView(context, this);

        tagsDialog.setContentView(tagsContent);
        commentDialog.setContentView(commentsContent);
        likeDialog.setContentView(likeContent);

        tvTag.setOnClickListener((v)->tagsDialog.show());
        tvComment.setOnClickListener((v)->commentDialog.show());
        tvLike.setOnClickListener((v)->likeDialog.show());

    }

    /**
     * Prepares for a new page: buttons gray, flags false, count hidden, grade blank, each dialog
     * content cleared; the close button keeps its color.
     */
    public void clear(){
        changeColor(tvLike,R.color.gray);
        changeColor(tvComment,R.color.gray);
        changeColor(tvTag,R.color.gray);

        //返回不应该可见
        changeColor(tvBack,R.color.gray);

        colorComment = false;
        colorTag = false;
        colorLike = false;
        colorRate = false;
        colorBack = false;

        likeContent.clear();
        tvCommentCount.setVisibility(INVISIBLE);
        tvGrade.setText("");
        tagsContent.clear();
        commentsContent.clear();
    }

    /**
     * Drops everything from the first '#' on; for example "page#part" becomes "page".
     */
    public void setLike(String url){
        if(url.contains("#")){
            url = url.substring(0, url.indexOf('#'));
        }
        // When bindData returns true the button turns red. colorLike is cleared in that case, so
        // refreshStyle does not repaint it.
        if(likeContent.bindData(url)) {
            colorLike = false;
            changeColor(tvLike, R.color.red);
        }else {
            // The flag is set only in this branch, so refreshStyle keeps the like button in the
            // icon color.
            colorLike = true;
            changeColor(tvLike, R.color.icon);
        }
    }

    public void refreshStyle(){
        if(colorRate){
            // The grade is text, so its text color is set rather than a background tint.
            tvGrade.setTextColor(getResources().getColor(R.color.icon));
        }
        if(colorComment) {
            changeColor(tvComment, R.color.icon);
        }
        if(colorTag) {
            changeColor(tvTag, R.color.icon);
        }
        if(colorLike) {
            changeColor(tvLike, R.color.icon);
        }
        if(colorBack){
            changeColor(tvBack,R.color.icon);
        }
        // Close has no flag because clear never grays it, so it is always repainted.
        changeColor(tvClose,R.color.icon);

        // Dialog contents are restyled whether or not their dialog is showing.
        commentsContent.refreshStyle();
        tagsContent.refreshStyle();
        likeContent.refreshStyle();
    }

    public void refreshLike(String title){
        likeContent.refreshTitle(title);
    }

    /**
     * Until this runs, generalFragment is null and webviewLoadUrl cannot forward URLs.
     */
    public void init(GeneralFragment generalFragment){
        db = Util.getDB();

        this.generalFragment = generalFragment;
    }

    public void bindTags(String[] names, String[] urls){
        // Any call marks tags active, even with empty arrays, unlike bindComments.
        colorTag = true;

        changeColor(tvTag,R.color.icon);
        tagsContent.bindData(names,urls);
    }

    public void bindComments(JSONArray jsonArray, String url){
        // The button turns active only for a non-empty array, but the data is passed on
        // regardless, so the content is rebound even with null or empty input.
        if(jsonArray!=null && jsonArray.length()>0){
            colorComment = true;
            changeColor(tvComment,R.color.icon);
        }
        commentsContent.bindData(jsonArray,url);
    }

    private void changeColor(TextView v, int color){
        // Tints the background, not the text; color is a color resource ID resolved through
        // ContextCompat.
        v.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),color)));
    }

    public void setRate(String score){
        colorRate = true;
        tvGrade.setText(score);
        tvGrade.setTextColor(getResources().getColor(R.color.icon));
    }

    public void setComment(String count){
        // Hidden for null, empty or "0"; otherwise "42" shows "42" and "150" shows "++". A
        // non-numeric string throws NumberFormatException from parseInt.
        if (count == null || count.equals("") || count.equals("0")) {
            tvCommentCount.setVisibility(INVISIBLE);
        } else {
            int temp = Integer.parseInt(count);
            if (temp > 99) {
                tvCommentCount.setText("++");
            } else {
                tvCommentCount.setText(String.valueOf(temp));
            }
            tvCommentCount.setVisibility(VISIBLE);
        }
    }

    public void hideDialog(){
        // hide keeps the dialogs for reuse; webviewLoadUrl dismisses instead.
        commentDialog.hide();
        likeDialog.hide();
        tagsDialog.hide();
    }

    public void addBtnLeftListener(OnClickListener onClickListener){
        tvBack.setOnClickListener(onClickListener);
    }

    public void changeBackBtnState(boolean flag){
        // true paints the icon color and sets colorBack so refreshStyle keeps it; false returns it
        // to gray.
        if(flag){
            colorBack = true;
            changeColor(tvBack,R.color.icon);
        }else {
            colorBack = false;
            changeColor(tvBack,R.color.gray);
        }
    }

    public void addBtnCloseListener(OnClickListener onClickListener){
        tvClose.setOnClickListener(onClickListener);
    }

    public void webviewLoadUrl(String url){
        // Only the comment and tag dialogs are closed before the URL is forwarded; the like dialog
        // is left as it is.
        commentDialog.dismiss();
        tagsDialog.dismiss();
        generalFragment.webviewLoadUrl(url);
    }
}

/*
 * Title bar with a text title and a search icon. The constructor inflates title_main and applies
 * colors through refresh, and init wires the search icon to open the search fragment through
 * MainActivity.
 */
package xyz.lc1997.scp.menu;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import xyz.lc1997.scp.MainActivity;
import xyz.lc1997.scp.R;
import xyz.lc1997.scp.fragment.BaseFragment;
import xyz.lc1997.scp.util.Util;

public class TitleMain extends ConstraintLayout {

    TextView tvTitle;
    ImageView imgSearch;

    public TitleMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.title_main, this, true);
        tvTitle = findViewById(R.id.tv_title_main);
        imgSearch = findViewById(R.id.tv_title_search);
        refresh();
    }

    public void init(MainActivity mainActivity){
        imgSearch.setOnClickListener((v)-> mainActivity.startFragment(BaseFragment.FRAGMENT_SEARCH,null));
    }

    public void refresh(){
        tvTitle.setTextColor(getResources().getColor(R.color.textBlack));
        imgSearch.setImageTintList(Util.getColorTint(getContext(),R.color.icon));
    }

    public void setVisible(boolean visible){
        // Hiding uses GONE, so the bar takes no layout space.
        if(visible)setVisibility(VISIBLE);
        else setVisibility(GONE);
    }

    public boolean getVisible(){
        return getVisibility() == VISIBLE;
    }

    public void setTitle(String title){
        // null becomes an empty title, and the text is parsed as HTML so tags render as
        // formatting.
        if(title == null)title = "";
        tvTitle.setText(Html.fromHtml(title));
    }

    public String getTitle(){
        // Returns the displayed plain text, so HTML tags given to setTitle do not come back.
        return tvTitle.getText().toString();
    }
}

/*
 * Shows a page's tags as clickable chips in a flexbox, and a tapped chip sends its link to
 * MenuBottom to load in the webview. The constructor builds a color palette from hex strings in
 * tagColor.json and falls back to the built-in spare table on any error. bindData clears the old
 * chips, sets a status title and adds one TextView per tag. With the colorful setting on, each
 * chip gets a random palette color; otherwise it gets the tag drawable. contents and urls are
 * matched by index.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;

import java.math.BigInteger;
import java.util.Random;

import org.json.JSONArray;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.menu.MenuBottom;
import xyz.lc1997.scp.util.IOUtil;
import xyz.lc1997.scp.util.SettingUtil;

public class Tags extends LinearLayout {

    /**
     * Fallback palette, used when tagColor.json cannot be read or parsed.
     */
    int spare[] = {0xffffccff, 0xffff99cc, 0xff66ffcc, 0xffccccff, 0xffccffff, 0xff99ffcc,
            0xffccffcc, 0xffccff99, 0xffffffcc, 0xffffff99, 0xff99ffff, 0xff00ff99,
            0xffcc66ff, 0xffffcc66, 0xffffcc33};

    Random random = new Random();
    /**
     * Palette that getRandColor uses: either parsed from the file or the spare array itself.
     */
    int randColor[];
    View view;
    private TextView tvTitle;
    private FlexboxLayout flexboxLayout;
    private MenuBottom menuBottom;

    public Tags(Context context, MenuBottom menuBottom) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_tags, this, true);
        try {
            JSONArray array = new JSONArray(IOUtil.readFile("tagColor.json"));
            randColor = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                String item = (String) array.get(i);
                // Each entry is parsed in base 16, and intValue keeps the low 32 bits. So an
                // eight-digit string such as ff66ffcc, which is too large for Integer.parseInt,
                // still becomes a negative int with the same bits.
                BigInteger bigint = new BigInteger(item, 16);
                randColor[i] = bigint.intValue();
            }
        } catch (Exception e) {
            randColor = spare;
            Toast.makeText(context, "标签读取发生错误", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        this.menuBottom = menuBottom;
        tvTitle = findViewById(R.id.tv_item_tags_title);
        flexboxLayout = findViewById(R.id.fbl_item_tags_content);
        // Placeholder title, shown until bindData runs.
        tvTitle.setText("未收到任何标签数据⚪>_<⚪");
    }

    public void refreshStyle() {
        setBackgroundColor(getResources().getColor(R.color.mainBackground));
        tvTitle.setTextColor(getResources().getColor(R.color.textBlack));
    }

    public void bindData(String[] contents, String[] urls) {
        clear();
        // The title shows whether the tag list is empty.
        if (contents.length != 0)
            tvTitle.setText("这些是此页面所包含的标签^_^");
        else
            tvTitle.setText("似乎该界面没有标签哦");
        // The setting is read once per bind, so all chips in one call share one style.
        boolean flag = SettingUtil.checkTagColorful();
        for (int i = 0; i < contents.length; i++) {
            TextView textView = new TextView(getContext());
            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(25, 10, 25, 10);
            textView.setText(contents[i]);
            // getColor with a theme argument exists only from API 23; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                textView.setTextColor(getResources().getColor(R.color.black, null));
            else
                textView.setTextColor(getResources().getColor(R.color.black));
            textView.setPadding(25, 10, 25, 10);
            if (flag)
                textView.setBackgroundColor(getRandColor());
            else
                textView.setBackground(getResources().getDrawable(R.drawable.tag, null));
            // i is copied into an effectively final local so the lambda can capture it. urls needs
            // at least as many entries as contents, because each chip indexes urls at its own
            // position.
            int finalI = i;
            textView.setOnClickListener(v -> {
                menuBottom.webviewLoadUrl(urls[finalI]);
            });
            textView.setLayoutParams(layoutParams);
            flexboxLayout.addView(textView);
        }
    }

    /**
     * Picks a palette entry uniformly. nextInt needs a positive bound, so randColor must not be
     * empty.
     */
    private int getRandColor() {
        return randColor[random.nextInt(randColor.length)];
    }

    /**
     * Returns the view to its constructor state: no chips and the placeholder title.
     */
    public void clear() {
        flexboxLayout.removeAllViews();
        tvTitle.setText("未收到任何标签数据⚪>_<⚪");
    }
}

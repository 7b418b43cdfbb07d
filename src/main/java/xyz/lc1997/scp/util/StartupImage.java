/*
 * Builds a full-screen startup view: a black FrameLayout holding an ImageView and an outlined
 * caption at the bottom end. It fills the view with a random picture from the entries listed in
 * startupImg.json under the assets directory. init must be called before anything else, because it
 * creates the views and the list that refresh and setContent use, and it calls refresh itself to
 * load that list. setContent shows either a built-in fallback image or a random entry, maps the
 * entry's mode to a scale type and loads the image with Glide.
 */
package xyz.lc1997.scp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.lc1997.scp.R;

public class StartupImage {
    private ImageView imageView;
    private TextView textView;
    /**
     * One Bundle per displayed entry, with keys "note", "name" (the full image path) and "mode".
     */
    private List<Bundle> list;
    private FrameLayout view;

    public StartupImage() {
    }

    public void init(Context context) {
        view = new FrameLayout(context);
        // getColor(int, Theme) exists only from API 23, so older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setBackgroundColor(context.getResources().getColor(R.color.black, null));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.black));
        }
        imageView = new ImageView(context);
        view.addView(imageView);

        // Each frame draws the caption twice: a wide stroke in color 0xFFFF00FF, then a thin white
        // pass on top, which gives outlined text.
        textView = new AppCompatTextView(context) {
            TextPaint textPaint = getPaint();

            // Setting the private field changes the color used by the next super.onDraw without
            // calling setTextColor, which would invalidate the view from inside onDraw. If
            // reflection fails, the error is printed and the text keeps its current color.
            private void m_setTextColor(int color) {
                try {
                    //获取 TextView 的 mCurTextColor属性
                    Field field = TextView.class.getDeclaredField("mCurTextColor");
                    //使字段可访问
                    field.setAccessible(true);
                    //修改字段值  param1:要修改的对象(这里是当前 TextView)  param2:指定修改后的值(这里是color)
                    field.set(this, color);
                    //使字段不可访问
                    field.setAccessible(false);
                } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                m_setTextColor(0xFFFF00FF);

                textPaint.setStrokeWidth(4);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setFakeBoldText(true);
                super.onDraw(canvas);

                m_setTextColor(Color.WHITE);
                textPaint.setStrokeWidth(1);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setFakeBoldText(false);
                super.onDraw(canvas);
            }
        };
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins are raw pixels, not dp.
        params.setMargins(10, 10, 10, 10);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.END | Gravity.BOTTOM);
        view.addView(textView);

        list = new ArrayList<>();
        refresh();
    }

    public FrameLayout getStartupView() {
        return view;
    }

    /**
     * Replaces "[root]" in the JSON's root with the assets directory and prefixes each name with
     * it: root "[root]/Art/" plus name "a.jpg" gives assetsDir + "/Art/a.jpg". Only entries whose
     * display is true are kept. A missing or unreadable file makes readFile return "", the
     * JSONObject constructor then throws, and the list stays empty.
     */
    public void refresh() {
        try {
            // Cleared first so that repeated refreshes do not pile up duplicates.
            list.clear();
            JSONObject json;
            json = new JSONObject(IOUtil.readFile("startupImg.json"));
            String root = json.optString("root").replaceAll("\\[root]", Util.getAssetsDir());
            JSONArray data = json.getJSONArray("content");
            for (int i = 0; i < data.length(); i++) {
                json = (JSONObject) data.get(i);
                if (json.optBoolean("display")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("note", json.optString("note"));
                    bundle.putString("name", root + json.optString("name"));
                    bundle.putString("mode", json.optString("mode"));
                    list.add(bundle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setContent(Context context, boolean refresh) {
        String path, note, mode = "";
        // A refresh request or an empty list shows the bundled fallback image. The empty-data
        // notice appears only in the empty case, and a refresh shows no caption.
        if (refresh || list.size() == 0) {
            if (list.size() == 0) {
                note = "图片数据为空";
            } else {
                note = "";
            }
            // The android_asset scheme reads from the APK's own assets, not from the assets
            // directory on disk.
            path = "file:///android_asset/assets/Art/scp-173.jpg";
            mode = "fit";
        } else {
            int random = new Random().nextInt(list.size());
            Bundle bundle = list.get(random);
            note = bundle.getString("note");
            path = bundle.getString("name");
            mode = bundle.getString("mode");
        }
        textView.setText(note);

        // A null mode (a Bundle without the key) and any unknown value both fall back to
        // FIT_CENTER.
        switch (mode != null ? mode : "") {
            case "stretch":
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
            case "fill":
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case "fit":
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case "center":
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            default:
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
        }

        Glide.with(context).load(path).into(imageView);
    }
}

/*
 * Fills the Suspension's menu dialog with a grid of actions read from suspensionMenu.json and a
 * label naming the current offline mode. The icon, title and type of each JSON object are copied
 * into a Bundle. On a click, GridAdapter passes the item's type to MainActivity.launch through the
 * Suspension. An offlineMode item keeps the dialog open and updates the label, and any other item
 * closes the dialog through the listener that Suspension.init sets.
 */
package xyz.lc1997.scp.component;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.fragment.SettingFragment;
import xyz.lc1997.scp.util.IOUtil;
import xyz.lc1997.scp.util.SettingUtil;
import xyz.lc1997.scp.util.Util;

/*
    @className：SuspensionMenu.java
    @description：弹出框的实现类
*/
public class SuspensionMenu extends ConstraintLayout {
    GridView gridView;
    GridAdapter gridAdapter;
    Suspension suspension;//任意悬浮控件调用SuspensionMenu/获取Activity
    OnClickListener listener;
    TextView tvOffline;

    SuspensionMenu(Context context, Suspension suspension) {
        super(context);

        this.suspension = suspension;
        //利用LayoutInflaterr加载item_suspension_menu布局
        View view = LayoutInflater.from(context).inflate(R.layout.item_suspension_menu, this, true);
        gridView = view.findViewById(R.id.gridView_item_suspension_menu_grid);

        // Must be found before refresh() below, which writes to it.
        tvOffline = view.findViewById(R.id.tv_item_suspension_offline);

        refresh();

        List<Bundle> list = new ArrayList<>();

        try {
            // If the file does not parse as a JSON array, the exception is printed and the grid
            // stays empty.
            JSONArray array = new JSONArray(IOUtil.readFile("suspensionMenu.json"));
            for (int i = 0; i < array.length(); i++) {
                Bundle bundle = new Bundle();

                bundle.putString("icon", ((JSONObject) array.get(i)).optString("icon"));
                bundle.putString("title", ((JSONObject) array.get(i)).optString("title"));
                bundle.putString("type", ((JSONObject) array.get(i)).optString("type"));

                list.add(bundle);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        gridAdapter = new GridAdapter(list);

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener((parent, view1, position, id) -> gridAdapter.onItemClick(position));
    }

    /*
     * @description 刷新离线和在线模式的提示
     *
     */
    public void refresh() {

        // Each mode maps to its label; any other value leaves the text from the layout
        // unchanged.
        switch (SettingUtil.getOfflineMode()) {
            case SettingFragment.ONLINE://在线模式
                tvOffline.setText("状态：在线模式");
                break;
            case SettingFragment.OFFLINE_ALL://离线优先
                tvOffline.setText("状态：离线优先");
                break;
            case SettingFragment.OFFLINE_NOT_HTML://离线优先，非HTML
                tvOffline.setText("状态：离线优先：非HTML");
                break;
            case SettingFragment.OFFLINE://离线模式
                tvOffline.setText("状态：离线模式");
                break;
        }
    }

    /*
        外部接口，设置监听器，用于closeDialog方法
     */
    public void setDialogCloseListener(OnClickListener listener) {
        this.listener = listener;
    }

    /*
    关闭弹出框，调用setDialogCloseListener设置的监听器
 */
    void closeDialog() {
        // Passes a null view; setDialogCloseListener must have been called first, which
        // Suspension.init does.
        listener.onClick(null);
    }

    /*
        Gridview的适配器
     */
    class GridAdapter extends BaseAdapter {
        List<Bundle> list;

        GridAdapter(List<Bundle> list) {
            this.list = list;
        }

        //点击菜单项，调用MainActivity的launch方法
        void onItemClick(int position) {
            // Read once for the check below; launch runs before the dialog is closed or the label
            // refreshed.
            String type = list.get(position).getString("type");  //举个例子如 offlineMode
            suspension.getActivity().launch(
                    list.get(position).getString("type"), //offlineMode
                    list.get(position).getString("value"));//value
            //执行mainActivity的launch方法，第一参数为type，第二参数为value

            if (type != null && type.equals("offlineMode"))
                refresh();
            else
                closeDialog();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is bound again, so it shows this position's icon and title.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_suspension_menu_item, parent, false);
            }

            ImageView imgView = convertView.findViewById(R.id.img_item_suspension_menu_item_icon);
            TextView tvTitle = convertView.findViewById(R.id.tv_item_suspension_menu_item_title);

            String imgPath = list.get(position).getString("icon");

            if (imgPath != null) {
                // The regex matches the literal text "[root]" and replaces it with the assets
                // folder, so "[root]/a.png" becomes the assets folder followed by "/a.png" before
                // Glide loads it.
                imgPath = imgPath.replaceAll("\\[root]", Util.getAssetsDir());
                Glide
                        .with(Objects.requireNonNull(getContext()))
                        .load(imgPath)
                        .into(imgView);
            } else {
                //用本地名为ic_error的文件
                imgView.setImageResource(R.drawable.ic_error);
            }

            // Set on every bind, whether the view is new or recycled.
            imgView.setPadding(Util.dpToPx(10), 0, Util.dpToPx(10), 0);
            tvTitle.setText(list.get(position).getString("title"));

            return convertView;
        }
    }
}

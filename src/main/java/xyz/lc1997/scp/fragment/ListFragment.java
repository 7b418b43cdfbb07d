/*
 * Builds a list screen from a JSON string passed in the fragment arguments under "json". Each
 * element of its "content" array becomes one row Bundle, and ListAdapter binds that Bundle to an
 * icon, a title and a subtitle. A tap passes the row's "type" and "value" strings to launch.
 * refresh only asks the adapter to bind all rows again.
 */
package xyz.lc1997.scp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.util.Util;

public class ListFragment extends BaseFragment {

    View v;
    ListView listView;
    ListAdapter listAdapter;

    @Override
    public void show(String message) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_list, container, false);

        listView = v.findViewById(R.id.lv_fragment_list_list);
        listAdapter = new ListAdapter();
        List<Bundle> list = new ArrayList<>();
        try {

            // The JSON text comes from the "json" argument, and its "content" array gives one row
            // per element, in array order.
            Bundle bundle = getArguments();
            JSONObject jsonObject = new JSONObject(bundle.getString("json"));
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject listItemJSON = (JSONObject) jsonArray.get(i);
                Bundle bundleListItem = new Bundle();

                // optString returns an empty string for a missing key, so each row Bundle holds a
                // non-null value for all five keys.
                bundleListItem.putString("icon", listItemJSON.optString("icon"));
                bundleListItem.putString("title", listItemJSON.optString("title"));
                bundleListItem.putString("subtitle", listItemJSON.optString("subtitle"));
                bundleListItem.putString("type", listItemJSON.optString("type"));
                bundleListItem.putString("value", listItemJSON.optString("value"));
                list.add(bundleListItem);
            }


        } catch (JSONException e) {
            // Rows parsed before the failing element stay in list and are still shown after the
            // error message is sent.
            sendMsg("列表布局读取配置数据错误", "error");
            e.printStackTrace();
        }
        // init has to run before setAdapter because getCount reads list, which stays null until
        // init assigns it.
        listAdapter.init(list);
        listView.setAdapter(listAdapter);
        // A row's position is its index in list, so the click hands that row's own type and value
        // to launch.
        listView.setOnItemClickListener((parent, view, position, id) -> launch(listAdapter.getType(position), listAdapter.getValue(position)));


        return v;
    }

    @Override
    public void refresh() {
        // Only re-runs getView, which binds every row again with the current colours.
        listAdapter.notifyDataSetChanged();
    }

    class ListAdapter extends BaseAdapter {

        /**
         * This is the same List instance that onCreateView builds; init stores the reference
         * rather than a copy.
         */
        List<Bundle> list;

        public void init(List<Bundle> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        String getType(int pos) {
            return list.get(pos).getString("type");
        }

        String getValue(int pos) {
            return list.get(pos).getString("value");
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
            // A recycled convertView is bound again, so every row shows its own icon, title and
            // subtitle.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_list_item, parent, false);
            }

            ImageView icon = convertView.findViewById(R.id.img_item_list_list_item_icon);
            TextView title = convertView.findViewById(R.id.tv_item_list_list_item_title);
            TextView subtitle = convertView.findViewById(R.id.tv_item_list_list_item_subtitle);

            Bundle bundle = list.get(position);

            try {
                String url = bundle.getString("icon");
                if (url == null) {
                    // A null icon jumps to the catch block, which falls back to the ic_error
                    // drawable. Any exception raised while resolving or starting the load also
                    // ends there, including the NullPointerException from requireNonNull when the
                    // fragment has no context.
                    throw new Exception();
                }
                // "[root]" stands for the assets directory
                url = url.replaceAll("\\[root]", Util.getAssetsDir());
                // For an icon of "[root]/a.png", the load target is Util.getAssetsDir() followed
                // by "/a.png". replaceAll takes a regular expression, which is why the opening
                // bracket is escaped.
                Glide.with(Objects.requireNonNull(getContext())).load(url).into(icon);
            } catch (Exception e) {
                icon.setImageResource(R.drawable.ic_error);
            }





            // Tint and colours are set on every bind, not only when a row is inflated, so both
            // recycled rows and refresh pick up the current colour resources.
            icon.setImageTintList(Util.getColorTint(getContext(),R.color.setting_icon));
            title.setTextColor(getResources().getColor(R.color.setting_title));
            title.setText(bundle.getString("title"));
            subtitle.setTextColor(getResources().getColor(R.color.textBlack));
            String subtitleStr = bundle.getString("subtitle");
            // Only a subtitle exactly equal to "[version]" is replaced with Util.getVersion(); any
            // other value, an empty one included, is shown unchanged.
            subtitle.setText(subtitleStr != null && subtitleStr.equals("[version]") ? Util.getVersion() : subtitleStr);


            return convertView;
        }
    }

}

/*
 * Shows history entries in a ListView, one row per String[] with the URL at index 0 and the title
 * at index 1. Rows appear in the reverse of the order in which they were passed in.
 */
package xyz.lc1997.scp.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import xyz.lc1997.scp.R;

/*
    @className：HistoryListAdapter.java
    @description：history_fragment中ListView的Adapter
*/

public class HistoryListAdapter extends BaseAdapter {
    private List<String[]> list;//用String[]作为ListView的组成元素，包含链接和title
    private Context context;

    public HistoryListAdapter(List<String[]> list, Context context) {
        // Collections.reverse works in place, so the caller's own list is reversed too; handing
        // the same list to a second adapter would flip it back.
        Collections.reverse(list);//倒过来才是最新的历史记录
        this.list = list;
        this.context = context;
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
        // Only a missing view is inflated; recycled rows skip this and are rebound below.
        if (convertView==null){
            //填充view资源
            convertView= LayoutInflater
                    .from(context)
                    .inflate(R.layout.item_history_item,null,false);
        }

        // The cast needs the item layout's root to be a ConstraintLayout; both TextViews are
        // looked up on every bind.
        ConstraintLayout layout= (ConstraintLayout) convertView;
        TextView title =layout.findViewById(R.id.tv_history_item_title);
        TextView url=layout.findViewById(R.id.tv_history_item_url);
        title.setText(list.get(position)[1]);
        url.setText(list.get(position)[0]);

        return convertView;
    }

}

/*
 * Shows a panel where the user picks which favourite folders a page URL belongs to. bindData
 * stores the URL and calls refresh, which loads every folder from the database, marks the ones
 * that already hold the URL and hands the list to the inner adapter. Tapping a row toggles that
 * bean's selection and repaints only that row. The confirm button passes only the beans whose
 * needChange reports true to insertOrDeleteLikes, along with the edited title, then has MenuBottom
 * update its like state and close the dialog. The create link stores a new folder name and runs
 * refresh again.
 */
package xyz.lc1997.scp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.bean.LikeItemBean;
import xyz.lc1997.scp.menu.MenuBottom;
import xyz.lc1997.scp.util.Util;

public class LikeSelectView extends LinearLayout {
    ListView listView;
    ListViewAdapter listViewAdapter;
    TextView tvCreate;
    EditText editText;
    TextView tvButton;
    String currentUrl;

    public LikeSelectView(Context context, MenuBottom menuBottom) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_like_select, this, true);
        listView = findViewById(R.id.list_item_like_select_content);
        // Row clicks toggle the bean at that position and repaint just the clicked row, not the
        // whole list.
        listView.setOnItemClickListener((parent, view, position, id) -> listViewAdapter.setSelect(position, view));
        tvCreate = findViewById(R.id.tv_item_like_select_create);
        tvCreate.setOnClickListener((View v) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // This local EditText shadows the title field, so the new folder name is read from the
            // dialog's own input.
            EditText editText = new EditText(getContext());
            builder.setTitle("请输入新增收藏目录名").setView(editText)
                    .setPositiveButton("确定", (dialog, which) -> {
                        // An empty name only shows a toast; otherwise the folder is stored and
                        // refresh rebuilds the list so the new folder appears.
                        if (editText.getText().toString().equals("")) {
                            Toast.makeText(getContext(), "目录名不能为空哦~", Toast.LENGTH_SHORT).show();
                        } else {
                            Util.getDB().addLikeType(editText.getText().toString());
                            dialog.dismiss();
                            refresh();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
        editText = findViewById(R.id.edt_item_like_select_edt);
        tvButton = findViewById(R.id.tv_item_like_select_button);
        // The adapter has to exist before refreshStyle at the end of the constructor calls into
        // it, and before setAdapter.
        listViewAdapter = new ListViewAdapter();
        tvButton.setOnClickListener((View v) -> {
            // currentUrl is set only by bindData; without it there is no page to file, so only a
            // toast is shown.
            if (currentUrl != null) {
                List<LikeItemBean> list = listViewAdapter.getNeedChangeBeans();
                // If no row differs from its stored state, nothing is written and the panel just
                // closes.
                if (list.size() > 0) {
                    // The title typed in editText is stored together with the URL and the changed
                    // folders.
                    Util.getDB().insertOrDeleteLikes(currentUrl, editText.getText().toString(), list);
                    menuBottom.setLike(currentUrl);
                }
                menuBottom.hideDialog();
            } else
                Toast.makeText(context, "收藏功能未能启动", Toast.LENGTH_SHORT).show();
        });
        listView.setAdapter(listViewAdapter);
        refreshStyle();
    }

    public void refreshStyle() {
        setBackgroundColor(getResources().getColor(R.color.mainBackground));
        editText.setTextColor(getResources().getColor(R.color.textBlack));
        listViewAdapter.refreshStyle();
    }

    public void refreshTitle(String title) {
        editText.setText(title);
    }

    public void clear() {
        editText.setText("");
    }

    /**
     * Returns true when the URL already sits in at least one folder, as refresh reports.
     */
    public boolean bindData(String url) {
        currentUrl = url;
        return refresh();
    }

    /**
     * The adapter's list is replaced with the beans from getLikeType. For each folder id the URL
     * is filed under, the first bean with a matching id is marked as existing. For example, ids
     * [3, 7] mark the beans with id 3 and id 7.
     */
    public boolean refresh() {
        ArrayList<LikeItemBean> allTypesList = Util.getDB().getLikeType();
        List<Integer> typesSelectId = Util.getDB().getLikeExistTypeIdByUrl(currentUrl);
        for (Integer i : typesSelectId)
            for (LikeItemBean bean : allTypesList)
                if (bean.getId() == i) {
                    bean.setExist(true);
                    break;
                }
        listViewAdapter.refresh(allTypesList);
        // The result counts the ids returned by the database, not the beans that matched.
        return typesSelectId.size() > 0;
    }

    class ListViewAdapter extends BaseAdapter {

        List<LikeItemBean> beans = new ArrayList<>();


        /**
         * The list is kept by reference, not copied, so the adapter and refresh share the same
         * bean objects.
         */
        void refresh(List<LikeItemBean> beans) {
            this.beans = beans;
            notifyDataSetChanged();
        }

        /**
         * Changed beans are collected in list order.
         */
        List<LikeItemBean> getNeedChangeBeans() {
            List<LikeItemBean> needChangeBeans = new ArrayList<>();
            for (LikeItemBean bean : beans)
                if (bean.needChange())
                    needChangeBeans.add(bean);
            return needChangeBeans;
        }

        /**
         * Only redraws the rows; it changes no data.
         */
        void refreshStyle() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int position) {
            return beans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. Each pass re-applies the title, count and
            // selection, so a reused row never shows the previous bean's state.
            if (convertView == null) {
                convertView = new LikeItem(getContext());
                ViewHolder holder = new ViewHolder();
                holder.tv = (LikeItem) convertView;
                convertView.setTag(holder);
            }
            LikeItem tv = (LikeItem) convertView;
            tv.refresh(beans.get(position).getTitle(), beans.get(position).getCount());
            tv.setSelect(beans.get(position).isSelected());
            return convertView;
        }

        /**
         * view must be the LikeItem row at that position, as the ListView click listener passes
         * it.
         */
        void setSelect(int position, View view) {
            beans.get(position).toggleSelected();
            ((LikeItem) view).setSelect(beans.get(position).isSelected());
        }

        class ViewHolder {
            LikeItem tv = null;
        }
    }
}

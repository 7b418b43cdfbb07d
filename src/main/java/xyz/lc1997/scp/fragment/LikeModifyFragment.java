/*
 * Lets the user manage favourite tags by adding, renaming and deleting them, with each change
 * written to the database through Util.getDB. The inner adapter holds the tags read by getLikeType
 * plus a trailing null entry that stands for the add row. After every change it reloads that list
 * from the database, so the screen shows the stored tags. List taps are forwarded to the adapter,
 * which opens an input dialog, while the icon on each tag row opens a delete confirmation.
 */
package xyz.lc1997.scp.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.bean.LikeItemBean;
import xyz.lc1997.scp.util.Util;

/**
 * 管理收藏的界面
 */
public class LikeModifyFragment extends BaseFragment {
    View view;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_list, container, false);

        listView = view.findViewById(R.id.lv_fragment_list_list);

        ListAdapter listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        // Row taps go to the adapter, which uses the position to tell the add row apart from tag
        // rows.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            listAdapter.onItemClick(position);
        });

        setTitle("收藏设置");

        return view;
    }

    /**
     * The content is built in onCreateView and the adapter constructor, so show has nothing to
     * load here.
     */
    @Override
    public void show(String json) {

    }

    class ListAdapter extends BaseAdapter {
        /**
         * 当前收藏标签列表
         */
        List<LikeItemBean> list;

        ListAdapter() {
            refresh();
        }

        void refresh() {
            // The old list is emptied before the reference is replaced by the result of a fresh
            // query.
            if (list != null) {
                list.clear();
            }
            list = Util.getDB().getLikeType();
            // The null sentinel makes the add row the last position. With two tags, the list holds
            // three entries and position 2 is the add row.
            list.add(null);
            // 通知数据与界面重新绑定
            notifyDataSetChanged();
        }

        /**
         * Each change is written to the database first and then the list is reloaded, so the names
         * and counts shown come from stored data.
         */
        void addLike(String title) {
            Util.getDB().addLikeType(title);
            refresh();
        }

        void deleteLike(int id) {
            Util.getDB().deleteLikeType(id);
            refresh();
        }

        void modifyLike(int id, String newTitle) {
            Util.getDB().modifyLikeType(id, newTitle);
            refresh();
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

        void onItemClick(int position) {
            // The last position is the sentinel, so it opens the add dialog; any other position
            // opens a rename dialog for the tag at that index.
            if (position == list.size() - 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final EditText editText = new EditText(getContext());

                builder.setTitle("请输入新增收藏目录名")
                        .setView(editText)
                        .setPositiveButton("确定", (dialog, which) -> {
                            // An empty name is refused with a toast and nothing is written. The
                            // check compares the text only against the empty string.
                            if (editText.getText().toString().equals("")) {
                                Toast.makeText(getContext(),
                                        "目录名不能为空哦~", Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                addLike(editText.getText().toString());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final EditText editText = new EditText(getContext());
                // The current name is filled in, so the user edits it in place.
                editText.setText(list.get(position).getTitle());

                builder.setTitle("请输入修改后的收藏目录名")
                        .setView(editText)
                        .setPositiveButton("确定", (dialog, i) -> {
                            if (editText.getText().toString().equals("")) {
                                Toast.makeText(getContext(),
                                        "目录名不能为空哦~", Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // The tag's id is read when the button is pressed, using the
                                // position captured when this dialog was opened.
                                modifyLike(list.get(position).getId(),
                                        editText.getText().toString());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused when convertView is passed in, so both row kinds below set the
            // icon, the text and the click state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_like_list_item, parent, false);
            }
            TextView textView = convertView.findViewById(R.id.tv_item_like_list_item_title);
            ImageView imageView = convertView.findViewById(R.id.tv_item_like_list_item_icon);
            // The sentinel row gets the add icon and a fixed label, and never reads the list entry
            // at its position, which is null.
            if (position == list.size() - 1) {
                imageView.setImageResource(R.drawable.ic_add);
                textView.setText("新增收藏目录");
                imageView.setOnClickListener(null);
                imageView.setClickable(false);
            } else {
                // On tag rows, the delete confirmation shows the tag's name and page count.
                // Confirming calls deleteLike, which removes the tag together with its favourites
                // and then reloads.
                imageView.setImageResource(R.drawable.ic_delete);
                textView.setText(list.get(position).getTitle());
                // The delete listener is only set on real tag rows; a recycled view that becomes
                // the sentinel row has it cleared above.
                imageView.setOnClickListener(v ->
                        new AlertDialog.Builder(getContext())
                                .setTitle("确定删除[" + list.get(position).getTitle()
                                        + "]目录及目录下的["
                                        + list.get(position).getCount()
                                        + "]个收藏吗？")
                                .setPositiveButton("确定",
                                        (dialog, which) -> deleteLike(list.get(position).getId()))
                                .setNegativeButton("取消", null)
                                .show());
            }
            return convertView;
        }
    }
}

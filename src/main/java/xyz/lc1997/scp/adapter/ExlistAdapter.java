/*
 * Adapts a list of ExlistGroupBean groups, each holding child entries with a title and a link, to
 * an ExpandableListView. setData swaps in the whole list and redraws. The count and get methods
 * read straight from that list. The two view methods build or reuse ExlistGroup and ExlistChild
 * views through holder tags, and getLink returns a child's link by group and child position.
 */
package xyz.lc1997.scp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

import xyz.lc1997.scp.bean.ExlistGroupBean;
import xyz.lc1997.scp.view.ExlistChild;
import xyz.lc1997.scp.view.ExlistGroup;

/*
    @className：ExlistAdapter.java
    @description：nav菜单的可折叠列表的Adapter
*/

public class ExlistAdapter extends BaseExpandableListAdapter {

    /**
     * Starts empty, so every count is zero until setData runs; after that it is the caller's own
     * list, so in-place changes show up after refresh().
     */
    private List<ExlistGroupBean> list;
    private Context context;

    public ExlistAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    public void setData(List<ExlistGroupBean> data) {
        // This clears the previous list object before it is dropped; a caller that kept that list
        // sees it emptied. The same list passed again is kept as it is.
        if (list != data) list.clear();
        list = data;
        notifyDataSetChanged();

    }

    /**
     * Positions come from the list view's callbacks; one outside the list makes List.get throw
     * IndexOutOfBoundsException.
     */
    public String getLink(int group,int child){
        return list.get(group).getChilds().get(child).getLink();
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return list.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).getChilds().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions: the group index here, and below the child index within its
        // group, so the same child id repeats across groups.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // The holder is kept as the view's tag, so a recycled view hands back its own ExlistGroup
        // instead of a new one being built.
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = holder.content = new ExlistGroup(context);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Runs on every bind, new or recycled, before the title and the expanded state are
        // applied.
        holder.content.refresh();
        holder.content.setText(list.get(groupPosition).getTitle());
        holder.content.changeState(isExpanded);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        if (convertView == null) {
            convertView = new ExlistChild(context);
            holder = new ChildViewHolder();
            holder.content = (ExlistChild) convertView;
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Unlike the group view, the child gets its text first and refresh afterwards.
        holder.content.setText(list.get(groupPosition).getChilds().get(childPosition).getTitle());
        holder.content.refresh();

        return convertView;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Lets callers redraw after changing, in place, the list they passed to setData.
     */
    public void refresh(){
        notifyDataSetChanged();
    }


    class GroupViewHolder {
        ExlistGroup content;
    }

    class ChildViewHolder {
        ExlistChild content;
    }
}

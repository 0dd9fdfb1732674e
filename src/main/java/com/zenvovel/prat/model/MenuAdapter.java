/*
 * Feeds a two-level ExpandableListView: each header in the list is a group, and its children come
 * from the map under that header's title. Both levels draw through row, which indents the row by
 * level. Ids are plain positions, and stable ids are off.
 */
package com.zenvovel.prat.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenvovel.prat.R;

import java.util.HashMap;
import java.util.List;

/**
 * Drawer menu: headers are groups and their children are looked up by the header's title.
 */
public class MenuAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final List<MenuItem2> headers;
    /**
     * Keyed by header title, so two headers with the same title share one child list, and a header
     * with no entry has no children.
     */
    private final HashMap<String, List<MenuItem2>> childs;
    /**
     * Pixels per dp, read once, used to turn the dp indents into pixels.
     */
    private final float density;

    public MenuAdapter(Context context, List<MenuItem2> headers, HashMap<String, List<MenuItem2>> childs) {
        this.inflater = LayoutInflater.from(context);
        this.headers = headers;
        this.childs = childs;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private List<MenuItem2> children(int groupPosition) {
        return childs.get(headers.get(groupPosition).getTitle());
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<MenuItem2> list = children(groupPosition);
        // A title missing from the map counts as zero children rather than failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Groups are indented 16 dp, which is 32 px at density 2.0.
        return row(convertView, parent, headers.get(groupPosition).getTitle(), 16);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Children are indented 40 dp, which is 80 px at density 2.0, so they sit to the right of
        // their group.
        return row(convertView, parent, children(groupPosition).get(childPosition).getTitle(), 40);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // Infla (o reutiliza) una fila de menu_item con el título y la sangría dada en dp
    private View row(View convertView, ViewGroup parent, String title, int indent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.menu_item, parent, false);
        }
        // Only the left padding is replaced, on every bind, so a reused row never keeps another
        // row's indent, while its top, right and bottom padding stay as inflated.
        view.setPadding((int) (indent * density), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        ((TextView) view.findViewById(R.id.menu_title)).setText(title);
        return view;
    }
}

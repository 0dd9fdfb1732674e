// Stand-in for the support library's RecyclerView: a framework ListView fed by the app's adapter
// through a BaseAdapter bridge (the view holder is kept as each row view's tag).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public abstract static class Adapter<VH extends ViewHolder> {
        BaseAdapter bridge;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // A vertical list: the ListView is one already
    }

    public void setAdapter(Adapter<?> adapter) {
        Bridge<?> bridge = new Bridge<>(adapter);
        adapter.bridge = bridge;
        super.setAdapter(bridge);
    }

    private static class Bridge<VH extends ViewHolder> extends BaseAdapter {
        private final Adapter<VH> adapter;

        Bridge(Adapter<VH> adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder;
            // The holder is kept as the row view's tag, so a tag set on itemView by the app would
            // be replaced; the library keeps holders out of the tag.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (VH) convertView.getTag();
            } else {
                // Always viewType 0: this Adapter has no getItemViewType, so every row uses the
                // same kind of holder.
                holder = adapter.onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}

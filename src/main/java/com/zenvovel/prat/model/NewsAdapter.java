/*
 * Shows news items in a RecyclerView. setItems stores a copy of the list, onCreateViewHolder
 * inflates item_noticia rows, and onBindViewHolder fills in the title and date and sets the tap
 * action for the item at that position. The only state is the context and the list.
 */
package com.zenvovel.prat.model;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvovel.prat.NoticiaInfo;
import com.zenvovel.prat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * News list rows (title and date); a tap opens NoticiaInfo with the item as the "noticia" extra.
 * Callers redraw with notifyDataSetChanged() after setItems.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    private final Context context;
    /**
     * Starts empty, so the list draws zero rows until setItems is called.
     */
    private List<Noticia> items = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.news_title);
            date = (TextView) itemView.findViewById(R.id.news_date);
        }
    }

    public NewsAdapter(Context context) {
        this.context = context;
    }

    // null deja la lista vacía
    public void setItems(List<Noticia> items) {
        // Copying means later changes to the caller's list reach the adapter only through another
        // setItems call.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<Noticia>();
    }

    public List<Noticia> getItems() {
        // Returns the adapter's own list, not a copy.
        return items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_noticia, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Noticia noticia = items.get(position);
        holder.title.setText(noticia.title);
        holder.date.setText(noticia.date);
        // The listener is set on every bind and captures that bind's item, so a recycled row opens
        // the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NoticiaInfo.class);
                intent.putExtra("noticia", noticia);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

/*
 * Binds a list of FeaturedContentDTO items to cards inflated from item_search_content, each
 * showing the item's title and its image loaded with Picasso. The adapter keeps the caller's list
 * by reference and reads it again at bind and tap time, so a caller that changes the list has to
 * notify the adapter itself. Each ViewHolder installs its click handler once, at creation, and
 * looks up the tapped item from its current position, not from the item it was first bound to.
 */
package com.garrilin.streannott.adapter.normal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.garrilin.streannott.R;
import com.garrilin.streannott.model.reseller.FeaturedContentDTO;

import java.util.List;

/**
 * Grid of content items, each its poster and title; a tap hands the item to the listener.
 */
public class SearchContentAdapter extends RecyclerView.Adapter<SearchContentAdapter.ViewHolder> {

    private final Context context;
    private final List<FeaturedContentDTO> items;
    private final Listener listener;

    public SearchContentAdapter(Context context, List<FeaturedContentDTO> items, Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's own width and height parameters are honoured.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_content, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeaturedContentDTO item = items.get(position);
        holder.item_search_content_title.setText(item.getTitle());
        // An item with a null or empty image URL gets the plain color straight away, which also
        // replaces any poster left in a recycled holder by an earlier item.
        if (!TextUtils.isEmpty(item.getImage())) {
            Picasso.get().load(item.getImage()).placeholder(R.color.transparent_black).error(R.color.transparent_black)
                    .into(holder.item_search_content_image);
        } else {
            holder.item_search_content_image.setImageResource(R.color.transparent_black);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface Listener {
        void onItemClick(FeaturedContentDTO item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView item_search_content_image;
        private final TextView item_search_content_title;

        ViewHolder(View itemView) {
            super(itemView);
            item_search_content_image = itemView.findViewById(R.id.item_search_content_image);
            item_search_content_title = itemView.findViewById(R.id.item_search_content_title);
            itemView.setOnClickListener(v -> {
                // A holder whose item was removed, or whose data is being updated, reports
                // NO_POSITION; skipping the tap then keeps items.get from being called with -1.
                if (getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(items.get(getBindingAdapterPosition()));
                }
            });
        }
    }
}

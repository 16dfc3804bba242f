/*
 * Shows information feed rows in a RecyclerView and opens the detail screen for a tapped row.
 * onCreateViewHolder inflates one layout, and each holder colours its new label once. bind then
 * fills title, description, date and image for each row, clearing any field that is null or empty
 * so a recycled holder shows nothing stale. updateRows swaps the contents of the list held by the
 * adapter in place and redraws all rows.
 */
package com.drarimex.contact.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.InfoActivity;
import com.drarimex.contact.models.InfoRow;
import com.drarimex.contact.utils.Utils;

import com.squareup.picasso.Picasso;

import java.util.List;

public class InfoListAdapter extends RecyclerView.Adapter<InfoListAdapter.ViewHolder> {

    private final List<InfoRow> infoRows;
    private final Context context;

    public InfoListAdapter(Context context, List<InfoRow> rows) {
        this.context = context;
        this.infoRows = rows;
    }

    @Override
    public int getItemCount() {
        return infoRows.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // A null entry is skipped, so its holder keeps whatever it showed last.
        if (infoRows.get(i) != null) {
            viewHolder.bind(infoRows.get(i));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.info_row_layout, viewGroup, false);
        return new ViewHolder(view, context);
    }

    // ViewHolder for each item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public TextView titleView;
        public TextView descriptionView;
        public TextView dateView;
        public TextView newLabelView;
        public ImageView imageView;

        public ViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            dateView = itemView.findViewById(R.id.row_date);
            newLabelView = itemView.findViewById(R.id.tv_label_new);
            imageView = itemView.findViewById(R.id.row_image);

            // The label colours come from App.instance and not from the row, so they are set once
            // per holder here rather than on every bind.
            newLabelView.setTextColor(App.instance.secondaryTextColor);
            newLabelView.setBackgroundResource(R.drawable.rounded_corners_rect);
            GradientDrawable newStyle =  (GradientDrawable) newLabelView.getBackground();
            newStyle.setColor(App.instance.secondaryColor);
        }

        public void bind(final InfoRow row) {
            if (row.getTitle() != null && !row.getTitle().isEmpty()) {
                titleView.setText(row.getTitle());
                // Titles use the primary colour only when it counts as dark, and the secondary
                // colour otherwise.
                int color = Utils.isDarkColor(App.instance.primaryColor) ? App.instance.primaryColor : App.instance.secondaryColor;
                titleView.setTextColor(color);
            } else {
                titleView.setText("");
            }
            if (row.getDescription() != null && !row.getDescription().isEmpty()) {
                descriptionView.setText(row.getDescription());
            } else {
                descriptionView.setText("");
            }
            if (row.getDate() != null && !row.getDate().isEmpty()) {
                dateView.setText( row.getDate() );
            } else {
                dateView.setText("");
            }
            // For an empty url, any load still pending for this ImageView is cancelled, so a
            // picture requested for an earlier row cannot land after the placeholder is set.
            if (row.getUrl() != null && !row.getUrl().isEmpty()) {
                Picasso.with(imageView.getContext()).load(row.getUrl()).into(imageView);
            } else {
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
                imageView.setImageResource(R.drawable.image_placeholder);
            }

            newLabelView.setVisibility(row.isFeedNew() ? View.VISIBLE : View.GONE);

            // The click reads the row captured at bind time and passes its id and title as the
            // feed_id and title extras to InfoActivity, started from the adapter's context.
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, InfoActivity.class);
                intent.putExtra("feed_id", row.getId());
                intent.putExtra("title", row.getTitle());
                context.startActivity(intent);
            });
        }
    }

    /**
     * Clears and refills the same list object the adapter was built with, so the caller's original
     * list changes too.
     */
    public void updateRows(List<InfoRow> infoRows) {
        this.infoRows.clear();
        this.infoRows.addAll(infoRows);
        notifyDataSetChanged();
    }
}

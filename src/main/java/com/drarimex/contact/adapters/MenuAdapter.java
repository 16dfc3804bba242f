/*
 * Draws a horizontal row of menu tabs and tracks which one is selected. onBindViewHolder colours
 * each tab by whether its position equals selectedPosition and shows a badge for a positive
 * notification count. It also sizes each tab from the screen width and the item count. A tap
 * reports the position to the listener, then moves the selection only for tabs of type sys, asking
 * RecyclerView to rebind both the old and the new selected item.
 */
package com.drarimex.contact.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.models.HomeTab;
import com.drarimex.contact.ui.widget.CircularView;
import com.drarimex.contact.utils.Utils;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    /**
     * Static, so one listener is shared by every MenuAdapter and the last one set wins.
     */
    private static OnItemClickListener onItemClickListener;
    private final List<HomeTab> items;
    private final int screenWidth;
    private int selectedPosition;

    public MenuAdapter(Context context, List<HomeTab> items, int screenWidth, int selectedPosition) {
        this.items = items;
        this.screenWidth = screenWidth;
        this.selectedPosition = selectedPosition;
    }

    /**
     * With 5 or more items, each gets a third of the width less 150, so a screen 1080 wide gives
     * (1080 - 150) / 3 = 310. With 4 items the whole width is split: (1080 - 4 * 12) / 4 = 258. It
     * is called only while binding, so there is at least one item.
     */
    private int computeItemWidth() {
        int w = (screenWidth - 150) / 3;    // three items share the width, less 150
        // with fewer than 5 items, share the whole width between them
        if (getItemCount() < 5) {
            int rowNum = getItemCount();
            int marginTot = 12 * rowNum;         // left and right margin (6 + 6) of each item
            w = (screenWidth - marginTot) / rowNum;
        }
        return w;
    }

    @Override
    public ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dyn_menu_item, parent, false);
        return new ViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        MenuAdapter.onItemClickListener = onItemClickListener;
    }

    /**
     * Only stores the position; the caller must notify the affected items for the colours to
     * change.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemView.setSelected(selectedPosition == position);

        HomeTab item = items.get(position);
        TextView title = holder.titleView;
        title.setText(Utils.translate(item.getLabel(), App.instance.getPreferences()));
        IconTextView icon = holder.iconView;
        icon.setText("{" + item.getFontawesomeicon() + "}");

        CircularView badge = holder.badgeView;
        int badgeVal = item.getNumNotif();
        // A count of zero or below hides the badge; a count of 3 shows the text 3.
        if (badgeVal > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText("" + badgeVal);
        } else {
            badge.setVisibility(View.GONE);
        }

        FrameLayout button = holder.buttonView;
        FrameLayout bottom = holder.bottomView;
        if (selectedPosition == position) {
            title.setTextColor(App.instance.primaryTextColor);
            icon.setTextColor(App.instance.primaryTextColor);
            badge.setTextColor(App.instance.secondaryTextColor);
            badge.setSolidColor(App.instance.secondaryColor);
            button.setBackgroundColor(App.instance.primaryColor);
            // The selected first tab keeps a white bottom strip, while any other selected tab
            // fills it with the primary colour.
            bottom.setBackgroundColor(position == 0 ? Color.WHITE : App.instance.primaryColor);
        } else {
            button.setBackgroundColor(App.instance.secondaryColor);
            bottom.setBackgroundColor(Color.WHITE);
            title.setTextColor(App.instance.secondaryTextColor);
            icon.setTextColor(App.instance.secondaryTextColor);
            badge.setTextColor(App.instance.primaryTextColor);
            badge.setSolidColor(App.instance.primaryColor);
        }

        // change width of each item according to global width and number of items
        TableRow.LayoutParams params = new TableRow.LayoutParams(computeItemWidth(), TableRow.LayoutParams.MATCH_PARENT);
        button.setTag(item.getName());
        // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the cast after this line
        // holds; its margins of 6 on each side match the 12 per item subtracted in
        // computeItemWidth.
        button.setLayoutParams(params);
        ((LinearLayout.LayoutParams) button.getLayoutParams()).setMargins(6, 6, 6, 0);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Not static, so the click handler can read and change the adapter's items and
     * selectedPosition.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public IconTextView iconView;
        public TextView titleView;
        public CircularView badgeView;
        public FrameLayout bottomView;
        public FrameLayout buttonView;

        public ViewHolder(View itemView) {
            super(itemView);
            LinearLayout linearLayout = itemView.findViewById(R.id.menuitem);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            badgeView = itemView.findViewById(R.id.tv_number_menu_item);
            bottomView = itemView.findViewById(R.id.bottom);
            buttonView = itemView.findViewById(R.id.button);

            itemView.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, getBindingAdapterPosition());
                }
                // uncheck last position
                MenuAdapter.this.notifyItemChanged(selectedPosition);
                // only system tabs stay selected
                if (items.get(getBindingAdapterPosition()).getType().contentEquals("sys")) {
                    // A tab of any other type still triggers the listener and the rebinds, but the
                    // previous tab stays selected.
                    selectedPosition = getBindingAdapterPosition();
                }
                MenuAdapter.this.notifyItemChanged(selectedPosition);
            });
        }
    }

}

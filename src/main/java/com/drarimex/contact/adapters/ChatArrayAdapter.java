/*
 * Shows a chat transcript in a RecyclerView, picking one of four row layouts per message.
 * getItemViewType returns each message's own type number, RecyclerView passes it to
 * onCreateViewHolder to choose the layout, and onBindViewHolder fills in the sender and text of
 * whichever holder it is given. The adapter keeps the caller's list object rather than a copy, so
 * the caller must call the notify methods after changing it.
 */
package com.drarimex.contact.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.contact.R;
import com.drarimex.contact.models.ChatMessage;

import java.util.List;

public class ChatArrayAdapter extends RecyclerView.Adapter<ChatArrayAdapter.ViewHolder> {

    private final List<ChatMessage> messages;

    public ChatArrayAdapter(List<ChatMessage> items) {

        this.messages = items;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getType();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        getItemViewType(i);

        final ChatMessage message = messages.get(i);

        viewHolder.fromText.setText(message.getFrom());
        viewHolder.messageText.setText(message.getMessage());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = null;

        switch (viewType) {
            case 0: // own message
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_own, viewGroup, false);
                break;
            case 1: // message from the other side
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_other, viewGroup, false);
                break;
            case 2: // info message
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_info, viewGroup, false);
                break;
            case 3: // translation
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_translation, viewGroup, false);
                break;
            default:
                break;
        }

        return new ViewHolder(view);
    }

    // ViewHolder for each item
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView fromText;
        TextView messageText;

        /**
         * All four layouts are searched for the same two ids, so each must define tv_from and
         * tv_message for binding to fill them.
         */
        ViewHolder(View itemView) {
            super(itemView);

            fromText = itemView.findViewById(R.id.tv_from);
            messageText = itemView.findViewById(R.id.tv_message);
        }
    }

}

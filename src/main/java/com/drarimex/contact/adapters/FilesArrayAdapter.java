/*
 * Lists attached files by name in an AdapterView and lets the user drop one with a remove button.
 * getView reuses a recycled row when given one, writes the file name and rewires the remove click,
 * which deletes from the caller's own list and redraws.
 */
package com.drarimex.contact.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarimex.contact.R;

import java.io.File;
import java.util.ArrayList;

public class FilesArrayAdapter extends BaseAdapter implements ListAdapter {

    private final ArrayList<File> files;
    private final Context context;

    public FilesArrayAdapter(ArrayList<File> files, Context context) {
        this.files = files;
        this.context = context;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file_row_layout, null);
        }

        TextView listItemText = view.findViewById(R.id.title);
        listItemText.setText(files.get(position).getName());

        TextView removeAction = view.findViewById(R.id.buttonRemove);

        // The listener is set again on every call, so a recycled row removes the file at its
        // current position, not the one it showed before.
        removeAction.setOnClickListener(v -> {
            files.remove(position);

            notifyDataSetChanged();
        });

        return view;
    }
}

/*
 * Lists image folders with a leading row that stands for all photos, followed by one row per
 * Group. Row 0 shows the total entry count across all groups and uses the first group's cover; row
 * n shows items[n - 1]. One selected position, 0 by default, shows an indicator on its row, and
 * changing it rebinds the list.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.R;
import com.support.libs.model.Group;

import java.util.List;

public class FolderAdapter extends SimpleListAdapter<Group> {

    class FolderHolder {
        ImageView coverView;
        TextView nameView;
        TextView sizeView;
        ImageView indicatorView;
    }

    public FolderAdapter(Context context, List<Group> folders, int layoutRes) {
        super(context, folders, layoutRes);
    }

    /**
     * A null or empty argument clears the existing list in place rather than replacing it, so
     * items is never set to null here.
     */
    public void setFolders(List<Group> folders) {
        if (folders != null && folders.size() > 0) {
            items = folders;
        } else {
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One more than the folder count for the leading all-photos row; items must not be null.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return getFolder(i);
    }

    public Group getFolder(int i) {
        // Position 0 is the all-photos row and yields null.
        return i == 0 ? null : items.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    protected View createView(int position) {
        FolderHolder folder = new FolderHolder();
        View view = inflater.inflate(layoutRes, null);

        folder.coverView = (ImageView) view.findViewById(R.id.cover);
        folder.nameView = (TextView) view.findViewById(R.id.name);
        folder.sizeView = (TextView) view.findViewById(R.id.size);
        folder.indicatorView = (ImageView) view.findViewById(R.id.indicator);
        view.setTag(folder);

        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        FolderHolder folder = (FolderHolder) view.getTag();
        Group group = null;
        // E.g. groups of 3 and 5 entries give row 0 the text 8 followed by R.string.zhang, with
        // the first group's cover image.
        if (position == 0) {
            group = items.isEmpty() ? null : items.get(0);
            folder.nameView.setText(context.getString(R.string.folder_all));
            folder.sizeView.setText(countPhotos() + context.getString(R.string.zhang));
        } else if (position <= items.size()) {
            group = items.get(position - 1);
            folder.nameView.setText(group.title);
            folder.sizeView.setText(group.entries.size() + context.getString(R.string.zhang));
        }

        if (selectedPosition == position) {
            folder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            folder.indicatorView.setVisibility(View.INVISIBLE);
        }

        // No cover is loaded when the list is empty or the position is past the last folder.
        if (group != null) {
            ImageLoader.with(context).load(group.entry.path).into(folder.coverView);
        }
    }

    private int countPhotos() {
        int total = 0;
        if (items != null && items.size() > 0) {
            for (Group group : items) {
                total += group.entries.size();
            }
        }
        return total;
    }

    /**
     * An adapter position, counting the all-photos row.
     */
    int selectedPosition = 0;

    public void setSelectedPosition(int position) {
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}

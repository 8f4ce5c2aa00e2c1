/*
 * Backs a folder picker where position 0 is an extra "all" row and positions 1..n map to
 * items[0..n-1]. getCount, getFolder and bindView all apply that one-row offset, and countAll sums
 * every folder's replies for the all row's count. selectedPosition marks the highlighted row in
 * the same shifted numbering; setSelectedPosition and setData redraw the list through
 * notifyDataSetChanged.
 */
package com.valrara.showyu.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.SimpleListAdapter;
import com.valrara.showyu.R;
import com.valrara.showyu.model.Topic;

import java.util.List;

public class FolderAdapter extends SimpleListAdapter<Topic> {
    /**
     * Kept in adapter positions, so 0 means the "all" row.
     */
    int selectedPosition = 0;
    private int coverSize = context.getResources().getDimensionPixelOffset(R.dimen.folder_cover_size);

    public FolderAdapter(Context context, List<Topic> folders, int layoutRes) {
        super(context, folders, layoutRes);
    }

    public void setData(List<Topic> folders) {
        if (null != folders && folders.size() > 0) {
            // A non-empty list replaces the reference without copying, so later changes to the
            // caller's list show up here.
            this.items = folders;
        } else {
            // A null or empty argument is never stored; the list already held is emptied instead.
            this.items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the "all" entry; for example three folders give a count of 4.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public Topic getFolder(int position) {
        // The all row has no single folder and yields null; position 2 yields items.get(1).
        return position == 0 ? null : items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow a folder across setData.
        return position;
    }

    @Override
    protected View createView(int viewType) {
        FolderHolder holder = new FolderHolder();
        View view = inflater.inflate(layoutRes, null);
        holder.coverView = (ImageView) view.findViewById(R.id.cover);
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.sizeView = (TextView) view.findViewById(R.id.size);
        holder.indicatorView = (ImageView) view.findViewById(R.id.indicator);
        // The holder rides in the view's tag so bindView can reuse the looked-up views.
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        FolderHolder holder = (FolderHolder) view.getTag();
        Topic folder = null;
        if (position == 0) {// all
            // The all row borrows the first folder's cover, or none when the list is empty.
            folder = items.size() > 0 ? items.get(0) : null;
            holder.nameView.setText(R.string.folder_all);
            holder.sizeView.setText(countAll() + context.getString(R.string.zhang));
        } else if (position <= items.size()) {
            folder = items.get(position - 1);
            holder.nameView.setText(folder.id);
            holder.sizeView.setText(folder.replies.size() + context.getString(R.string.zhang));
        }
        // Only the selected row shows its indicator; INVISIBLE keeps the space so rows stay
        // aligned.
        if (selectedPosition == position) {
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }
        if (folder != null) {
            ImageLoader.with(context).load(folder.owner.userId).into(holder.coverView);
        }
    }

    /**
     * 计算图片总数量
     */
    private int countAll() {
        // Example: folders with 2 and 5 replies give 7; a null or empty list gives 0.
        if (items != null && items.size() > 0) {
            int count = 0;
            for (Topic folder : items) {
                count += folder.replies.size();
            }
            return count;
        }
        return 0;
    }

    /**
     * 设置选中
     */
    public void setSelectedPosition(int position) {
        // Skipping an unchanged position avoids a needless full redraw.
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    class FolderHolder {
        ImageView coverView;
        TextView nameView;
        TextView sizeView;
        ImageView indicatorView;
    }
}

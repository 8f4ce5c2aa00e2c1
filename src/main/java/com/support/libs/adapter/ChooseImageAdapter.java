/*
 * Shows image candidates as square tiles, optionally led by a camera tile at adapter position 0,
 * and tracks which entries the user has selected. While the camera tile is shown, every
 * position-based method shifts by one, so getCount, getImage and bindView must agree on that
 * offset. Selected entries are drawn as a mark on each image tile. Changing the selection, the
 * camera flag or the image list calls notifyDataSetChanged so tiles are rebound. Thumbnails are
 * loaded by path through ImageLoader.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.image.loader.ImageLoader;
import com.support.libs.R;
import com.support.libs.model.Entry;
import com.support.libs.storage.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class ChooseImageAdapter extends SimpleListAdapter<Entry> {

    class ImageHolder {
        ImageView imageView;
        ImageView markView;
    }

    private boolean showCamera = true;
    private boolean showMarks = true;

    private Context adapterContext;
    private LayoutInflater systemInflater;

    /**
     * Selected entries are matched by Entry.equals through contains and remove, and the list is
     * cleared whenever setImages replaces the images.
     */
    private List<Entry> selectedItems = new ArrayList<Entry>();

    public ChooseImageAdapter(Context context, List<Entry> images, boolean showCamera) {
        super(context, images, 0);
        adapterContext = context;
        // Side of each square tile for three columns with four gaps of space_size: e.g. a 1080 px
        // screen and 12 px spacing give (1080 - 48) / 3 = 344 px.
        itemSize = (AppConfig.screenWidth - context.getResources().getDimensionPixelOffset(R.dimen.space_size) * 4) / 3;
        systemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showCamera = showCamera;
    }

    /**
     * Does not notify, so the new setting shows only as tiles are next bound.
     */
    public void setShowMarks(boolean show) {
        this.showMarks = show;
    }

    public void setShowCamera(boolean show) {
        if (showCamera != show) {
            showCamera = show;
            notifyDataSetChanged();
        }
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void toggleSelection(Entry image) {
        if (selectedItems.contains(image)) {
            selectedItems.remove(image);
        } else {
            selectedItems.add(image);
        }
        notifyDataSetChanged();
    }

    /**
     * Each path is looked up in the current items and the match is appended without a duplicate
     * check, so an already selected path is added again; paths with no match are ignored.
     */
    public void selectByPaths(ArrayList<String> paths) {
        for (String path : paths) {
            Entry image = findImage(path);
            if (image != null) {
                selectedItems.add(image);
            }
        }
        // Refreshes whenever any selection exists, not only when this call added one.
        if (selectedItems.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Matches Entry.path case-insensitively and returns the first hit, or null when the list is
     * empty or nothing matches.
     */
    private Entry findImage(String path) {
        if (items != null && items.size() > 0) {
            for (Entry image : items) {
                if (image.path.equalsIgnoreCase(path)) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * Clears the selection first; a null or empty argument empties the current list in place
     * instead of replacing the reference.
     */
    public void setImages(List<Entry> images) {
        selectedItems.clear();
        if (images != null && images.size() > 0) {
            items = images;
        } else {
            items.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Two view types keep the camera tile, whose look is set only in createView, from being
     * recycled as an image tile or the reverse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isShowCamera() && position == 0 ? 0 : 1;
    }

    @Override
    public int getCount() {
        return showCamera ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public Object getItem(int i) {
        return getImage(i);
    }

    public Entry getImage(int i) {
        // With the camera shown, position 0 yields null and position i maps to items[i - 1]; e.g.
        // position 3 returns items[2].
        return showCamera ? (i == 0 ? null : items.get(i - 1)) : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    protected View createView(int position) {
        int type = getItemViewType(position);

        // Inflated without a parent, so the root may have no layout params and then keeps its own
        // size; the image view is resized to itemSize when its params differ.
        View view = systemInflater.inflate(R.layout.fragment_choose_image_item_layout, null);
        ImageHolder imageHolder = new ImageHolder();
        imageHolder.imageView = (ImageView) view.findViewById(R.id.choose_image);

        ViewGroup.LayoutParams imgParams = imageHolder.imageView.getLayoutParams();
        if (imgParams != null && imgParams.height != itemSize) {
            imgParams.width = itemSize;
            imgParams.height = itemSize;
            imageHolder.imageView.setLayoutParams(imgParams);
        }
        imageHolder.markView = (ImageView) view.findViewById(R.id.choose_image_mark);
        view.setTag(imageHolder);

        // The camera tile hides the image and mark and reveals the camera views; this happens once
        // per created view, which the view-type split relies on.
        if (type == 0) {
            imageHolder.imageView.setVisibility(View.GONE);
            imageHolder.markView.setVisibility(View.GONE);
            view.findViewById(R.id.choose_camera).setVisibility(View.VISIBLE);
            view.findViewById(R.id.camera_text).setVisibility(View.VISIBLE);
        }

        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        if (viewParams != null && viewParams.height != itemSize) {
            viewParams.width = itemSize;
            viewParams.height = itemSize;
            view.setLayoutParams(viewParams);
        }
        return view;
    }

    /**
     * Camera tiles are left as created; for image tiles the adapter position is turned back into a
     * list index, and out-of-range indices are skipped.
     */
    @Override
    protected void bindView(View view, int position) {
        int type = getItemViewType(position);

        if (type == 1) {
            if (showCamera) {
                position--;
            }

            if (items != null && position < items.size() && position >= 0) {
                Entry image = items.get(position);
                ImageHolder imageHolder = (ImageHolder) view.getTag();
                if (imageHolder != null && image != null) {
                    // The mark shows selected or unselected state from selectedItems; with marks
                    // off it is hidden entirely.
                    if (showMarks) {
                        imageHolder.markView.setVisibility(View.VISIBLE);
                        imageHolder.markView.setImageResource(selectedItems.contains(image) ? R.drawable.choose_image_selected : R.drawable.choose_image_unselect);
                    } else {
                        imageHolder.markView.setVisibility(View.GONE);
                    }
                    ImageLoader.with(adapterContext).load(image.path).into(imageHolder.imageView);
                }
            }
        }
    }
}

/*
 * Adapts a list of Member images to a grid of square cells, optionally led by a camera tile at
 * position 0 that shifts every image index up by one. createView inflates and sizes a cell once
 * per view and picks the camera or image look by view type. bindView then fills image cells with
 * the thumbnail and, when showMark is on, a mark read from selectedImages. toggleSelection and
 * addSelectedPaths change the selection and setImages empties it, and each calls
 * notifyDataSetChanged so the marks are redrawn.
 */
package com.valrara.showyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.SimpleListAdapter;
import com.support.libs.storage.AppConfig;
import com.valrara.showyu.R;
import com.valrara.showyu.model.Member;

import java.util.ArrayList;
import java.util.List;

public class ChooseImageAdapter extends SimpleListAdapter<Member> {
	
	private static final int TYPE_CAMERA = 0;
	private static final int TYPE_IMAGE = 1;
	
	private Context hostContext;
	private LayoutInflater layoutInflater;
	private boolean showCamera = true;
	private boolean showMark = true;
	/**
	 * Selection state shared by the toggle, add and bind paths. Membership is tested with
	 * contains, so it relies on Member equality.
	 */
	private List<Member> selectedImages = new ArrayList<Member>();
	
	public ChooseImageAdapter(Context context, List<Member> items, boolean showCamera) {
		super(context, items, 0);
		this.hostContext = context;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each cell side is a third of the screen width left after four spacings; for example, a
		// width of 1080 with a spacing of 12 gives (1080 - 48) / 3 = 344.
		this.itemSize = (AppConfig.screenWidth - context.getResources().getDimensionPixelOffset(R.dimen.space_size)*4)/3;
		this.showCamera = showCamera;
	}
	
	/**
	 * Only stores the flag and does not refresh, so the change shows when cells are next bound.
	 */
	public void setShowMark(boolean show){
		showMark = show;
	}
	
	public void setShowCamera(boolean b) {
		// Refreshes only on a real change, since getCount and every position shift depend on this
		// flag.
		if (showCamera != b) {
			showCamera = b;
			notifyDataSetChanged();
		}
	}
	
	public boolean isShowCamera() {
		return showCamera;
	}
	
    // Toggle selection add or remove
    public void toggleSelection(Member img) {
    	if (selectedImages.contains(img)) {
    		selectedImages.remove(img);
    	} else {
    		selectedImages.add(img);
    	}
    	notifyDataSetChanged();
    }
	
	/**
	 * Paths are matched case-insensitively against the current items, and paths with no match are
	 * skipped. The refresh runs only when the selection ends up non-empty.
	 */
	public void addSelectedPaths(ArrayList<String> selectedPaths) {
		for (String path : selectedPaths) {
			Member img = findImageByPath(path);
			if (img != null) {
				selectedImages.add(img);
			}
		}
		if (selectedImages.size() > 0) {
			notifyDataSetChanged();
		}
	}
    
	/**
	 * Returns the first item whose path equals the given one ignoring case, or null when there are
	 * no items or no match.
	 */
	private Member findImageByPath(String path) {
		if (items == null || items.size() <= 0) {
			return null;
		}
		for (Member image : items) {
			if (image.path.equalsIgnoreCase(path)) {
				return image;
			}
		}
		return null;
	}
	
	public void setImages(List<Member> folders) {
		// Cleared first, since entries selected from the old list no longer belong to the grid.
		selectedImages.clear();
		if (folders != null && folders.size() > 0) {
			items = folders;
		} else {
			items.clear();
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (showCamera && position == 0) {
			return TYPE_CAMERA;
		}
		return TYPE_IMAGE;
	}
	
	@Override
	public int getCount() {
		// Example: 10 images plus the camera tile give a count of 11.
		return showCamera ? super.getCount() + 1 : super.getCount();
	}
	
	public Member getImageAt(int position) {
		// With the camera, position 0 yields null and position 3 yields items.get(2). Without it,
		// positions map directly.
		return showCamera ? position == 0 ? null : items.get(position - 1) : items.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return getImageAt(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	protected View createView(int position) {
		int itemViewType = getItemViewType(position);
		// Inflated without a parent, so the layout params read below may be null and are resized
		// only when present.
		View view = layoutInflater.inflate(R.layout.fragment_choose_image_item_layout, null);
		ImageHolder h = new ImageHolder();
		h.thumbnail = (ImageView) view.findViewById(R.id.choose_image);
		ViewGroup.LayoutParams lp = h.thumbnail.getLayoutParams();
		if (lp != null && lp.height != itemSize) {
			lp.width = itemSize;
			lp.height = itemSize;
			h.thumbnail.setLayoutParams(lp);
		}
		h.markView = (ImageView) view.findViewById(R.id.choose_image_mark);
		view.setTag(h);
		// Camera cells hide the image and mark views and show the camera icon and text. bindView
		// returns early for them.
		if(itemViewType == TYPE_CAMERA){
			h.thumbnail.setVisibility(View.GONE);
			h.markView.setVisibility(View.GONE);
			view.findViewById(R.id.choose_camera).setVisibility(View.VISIBLE);
			view.findViewById(R.id.camera_text).setVisibility(View.VISIBLE);
		}
		
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height != itemSize) {
        	params.width = itemSize;
        	params.height = itemSize;
            view.setLayoutParams(params);
        }
		
		return view;
	}
	
	@Override
	protected void bindView(View view, int position) {
		if (getItemViewType(position) != TYPE_IMAGE) {
			return;
		}
		int index = 	position;
		// the camera tile occupies the first position
		index = 	showCamera ? index-1 : index;
		// Skips any position that falls outside items after the camera shift.
		if (items == null || index >= items.size() || index < 0) {
			return;
		}
		final Member image = items.get(index);
		ImageHolder h = (ImageHolder) view.getTag();
		if (h != null && image != null) {
			if(showMark){
				h.markView.setVisibility(View.VISIBLE);
				
				// The mark reflects current membership in selectedImages, so a selection change
				// shows only after a rebind.
				h.markView.setImageResource(selectedImages.contains(image) ? 
						R.drawable.choose_image_selected : R.drawable.choose_image_unselect);
			}
			else{
				h.markView.setVisibility(View.GONE);
			}
			ImageLoader.with(hostContext).load(image.path).into(h.thumbnail);
		}
	}
	
	class ImageHolder {
		ImageView thumbnail;
		ImageView markView;
	}
}

/*
 * Lists the device's JPEG and PNG images through a CursorLoader, groups them by folder and lets
 * the user pick them for the host activity, which must implement ImageSelectCallback.
 * onLoadFinished rebuilds allImages and groups from each cursor, and the folder popup switches the
 * grid between one group and all images. resultList holds the chosen paths in multi mode and is
 * reapplied to the grid each time its list changes. A camera cell, when shown, captures a new
 * photo to a file that is reported only on success.
 */
package com.support.libs.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.adapter.ChooseImageAdapter;
import com.support.libs.adapter.FolderAdapter;
import com.support.libs.model.Entry;
import com.support.libs.model.Group;
import com.support.libs.storage.AppConfig;
import com.support.libs.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of the device's images, newest first, with a folder chooser and an optional camera cell.
 * Single mode reports the tapped image; multi mode toggles images up to max_select_count.
 */
public class MultiImageSelectorFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Reports to the host: the single pick, each toggle in multi mode, and a photo taken with the
     * camera.
     */
    public interface ImageSelectCallback {
        void onSingleImageSelected(String path);

        void onImageSelected(String path);

        void onImageUnselected(String path);

        void onCameraShot(File imageFile);
    }

    private static final int REQUEST_CAMERA = 100;
    /**
     * Column order fixes the indexes read in onLoadFinished: 0 path, 1 display name, 2 date added.
     */
    private static final String[] PROJECTION = {MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};

    private ImageSelectCallback callback;
    private int maxCount;
    private int mode;
    private boolean showCamera;
    /**
     * Paths chosen in multi mode, in the order picked; the list survives folder switches and
     * reloads.
     */
    private ArrayList<String> resultList = new ArrayList<>();
    private final List<Entry> allImages = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();

    private ChooseImageAdapter imageAdapter;
    private FolderAdapter folderAdapter;
    private ListPopupWindow folderPopup;
    private TextView categoryView;
    /**
     * The file the camera app was told to write, kept until its result arrives.
     */
    private File cameraFile;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails unless the host activity implements ImageSelectCallback.
        callback = (ImageSelectCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set; the defaults are 9 images, multi mode and the camera cell shown.
        Bundle args = getArguments();
        maxCount = args.getInt("max_select_count", 9);
        mode = args.getInt("select_count_mode", MultiImageSelectorActivity.MODE_MULTI);
        showCamera = args.getBoolean("show_camera", true);
        ArrayList<String> defaults = args.getStringArrayList("default_result");
        // Preselected paths are kept only in multi mode; single mode starts empty.
        if (mode == MultiImageSelectorActivity.MODE_MULTI && defaults != null) {
            resultList.addAll(defaults);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_image_layout, container, false);
        // Starts empty and is filled by onLoadFinished; selection marks are drawn only in multi
        // mode.
        imageAdapter = new ChooseImageAdapter(getActivity(), new ArrayList<Entry>(), showCamera);
        imageAdapter.setShowMarks(mode == MultiImageSelectorActivity.MODE_MULTI);
        GridView grid = (GridView) view.findViewById(R.id.grid);
        grid.setAdapter(imageAdapter);
        grid.setOnItemClickListener(this);

        // The adapter gets the groups list itself, so the popup shows whatever onLoadFinished
        // refills into it once notifyDataSetChanged runs.
        folderAdapter = new FolderAdapter(getActivity(), groups, R.layout.folder_list_item_layout);
        categoryView = (TextView) view.findViewById(R.id.category_btn);
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderPopup(v);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 runs the query from onCreateLoader and calls onLoadFinished with each result,
        // also when the media store changes later.
        getLoaderManager().initLoader(0, null, this);
    }

    private void showFolderPopup(View anchor) {
        // Built once, on first use: half the screen high and anchored to the category button.
        if (folderPopup == null) {
            folderPopup = new ListPopupWindow(getActivity());
            folderPopup.setAdapter(folderAdapter);
            folderPopup.setAnchorView(anchor);
            folderPopup.setModal(true);
            folderPopup.setHeight(AppConfig.screenHeight / 2);
            folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    folderAdapter.setSelectedPosition(position);
                    Group group = folderAdapter.getFolder(position);
                    // A null group stands for the all-images entry: only there does the camera
                    // cell return as configured, while a single folder never shows it.
                    if (group == null) {
                        categoryView.setText(R.string.folder_all);
                        imageAdapter.setShowCamera(showCamera);
                        imageAdapter.setImages(new ArrayList<>(allImages));
                    } else {
                        categoryView.setText(group.title);
                        imageAdapter.setShowCamera(false);
                        imageAdapter.setImages(new ArrayList<>(group.entries));
                    }
                    // The new list has fresh cells, so the chosen paths are marked again.
                    imageAdapter.selectByPaths(resultList);
                    folderPopup.dismiss();
                }
            });
        }
        folderPopup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the camera cell shown, position 0 is the camera, not an image.
        if (imageAdapter.isShowCamera() && position == 0) {
            openCamera();
            return;
        }
        Entry image = imageAdapter.getImage(position);
        if (image == null) {
            return;
        }
        // Single mode reports the tap and keeps no selection.
        if (mode == MultiImageSelectorActivity.MODE_SINGLE) {
            callback.onSingleImageSelected(image.path);
        } else if (resultList.contains(image.path)) {
            resultList.remove(image.path);
            imageAdapter.toggleSelection(image);
            callback.onImageUnselected(image.path);
        } else if (resultList.size() >= maxCount) {
            ToastUtils.showToast(getActivity(), "最多只能选择" + maxCount + "张图片");
        } else {
            resultList.add(image.path);
            imageAdapter.toggleSelection(image);
            callback.onImageSelected(image.path);
        }
    }

    private void openCamera() {
        File dir = new File(AppConfig.picDirPath);
        dir.mkdirs();
        // Named by the current time in milliseconds under AppConfig.picDirPath; the capture intent
        // asks the camera app to write there.
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        try {
            // Starting fails when no app handles the capture intent, and only a toast shows.
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            ToastUtils.showToast(getActivity(), "没有可用的相机");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request with a file pending is handled here.
        if (requestCode != REQUEST_CAMERA || cameraFile == null) {
            return;
        }
        // A photo counts only when the result is OK and the file exists; otherwise the file is
        // deleted if the camera left one.
        if (resultCode == Activity.RESULT_OK && cameraFile.exists()) {
            callback.onCameraShot(cameraFile);
        } else {
            cameraFile.delete();
        }
        // Cleared so the same file is never reported twice.
        cameraFile = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only image/jpeg and image/png rows, newest first by DATE_ADDED.
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each load replaces both lists entirely rather than merging into them.
        allImages.clear();
        groups.clear();
        // LinkedHashMap keeps folders in first-seen order; as rows come newest first, folders end
        // up ordered by their newest image.
        Map<String, Group> folders = new LinkedHashMap<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String path = cursor.getString(0);
                // Rows without a path are skipped; continue in a do-while still goes on to
                // moveToNext.
                if (path == null || path.length() == 0) {
                    continue;
                }
                Entry entry = new Entry(path, cursor.getString(1), cursor.getLong(2));
                allImages.add(entry);
                File folder = new File(path).getParentFile();
                String key = folder == null ? "" : folder.getAbsolutePath();
                Group group = folders.get(key);
                if (group == null) {
                    group = new Group();
                    group.title = folder == null ? "" : folder.getName();
                    group.path = key;
                    // The first entry seen for a folder is its newest image, and it stays the
                    // group's entry.
                    group.entry = entry;
                    folders.put(key, group);
                }
                group.entries.add(entry);
            } while (cursor.moveToNext());
        }
        groups.addAll(folders.values());
        // After every load the folder selection goes back to position 0 and the grid back to all
        // images, whatever folder was chosen before.
        folderAdapter.setSelectedPosition(0);
        folderAdapter.notifyDataSetChanged();
        categoryView.setText(R.string.folder_all);
        imageAdapter.setShowCamera(showCamera);
        // A copy is handed over, so clearing allImages on the next load does not empty the list
        // the adapter holds.
        imageAdapter.setImages(new ArrayList<>(allImages));
        imageAdapter.selectByPaths(resultList);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}

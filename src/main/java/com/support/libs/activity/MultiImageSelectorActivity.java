/*
 * Wraps MultiImageSelectorFragment in BaseActivity's toolbar and fragment container and returns
 * the chosen image paths to the caller. createFragment reads the limit, mode, title and camera
 * flags from the launching intent, seeds the selection list and passes both to the fragment as
 * arguments. The fragment reports picks through the ImageSelectCallback methods. These either add
 * or remove paths in the shared selectedPaths list and refresh the finish item's count, or, for a
 * single pick or a camera shot, end the activity at once with RESULT_OK. Home cancels with
 * RESULT_CANCELED.
 */
package com.support.libs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.support.libs.R;
import com.support.libs.fragment.MultiImageSelectorFragment;
import com.support.libs.fragment.MultiImageSelectorFragment.ImageSelectCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * 多选图片
 */
public class MultiImageSelectorActivity extends BaseActivity implements ImageSelectCallback {
    /**
     * Maximum number of images to select
     */
    public static final String EXTRA_SELECT_COUNT = "max_select_count";

    /**
     * {@value #MODE_MULTI} by default
     */
    public static final String EXTRA_SELECT_MODE = "select_count_mode";

    /**
     * Whether show camera
     */
    public static final String EXTRA_SHOW_CAMERA = "show_camera";

    /**
     * Result data set, an {@link ArrayList} of paths
     */
    public static final String EXTRA_RESULT = "select_result";

    /**
     * Original data set
     */
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    /**
     * Single choice
     */
    public static final int MODE_SINGLE = 0;

    /**
     * Multi choice
     */
    public static final int MODE_MULTI = 1;

    /**
     * The center title, otherwise use default
     */
    public static final String CENTER_TITLE = "center_title";

    /**
     * Show the right text button
     */
    public static final String RIGHT_TEXT_OR_BUTTON = "right_text_or_button";

    /**
     * Starts empty. In multi mode it is replaced by the caller's default list; the same list is
     * put in the fragment arguments and later returned as EXTRA_RESULT.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private int selectMode;
    private int maxSelectCount;
    private String centerTitle;
    /**
     * Read from the intent in createFragment, which BaseActivity calls during onCreate, before
     * getRightTitle is consulted for the menu.
     */
    private boolean showRightButton;

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    protected CharSequence getRightTitle() {
        // Returning null, the default, leaves all three right-item getters empty, so the right
        // menu item is hidden.
        return !showRightButton ? null : getString(R.string.finish);
    }


    @Override
    protected void onContentReady() {
        // createFragment has already stored centerTitle by now, so a title from the intent
        // replaces the one set during toolbar setup; a null or empty one keeps it.
        if (!TextUtils.isEmpty(centerTitle))
            setTitleText(centerTitle);
    }

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        // Defaults: up to 9 images, multi mode, camera shown, no right button.
        maxSelectCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        selectMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        centerTitle = intent.getStringExtra(CENTER_TITLE);
        showRightButton = intent.getBooleanExtra(RIGHT_TEXT_OR_BUTTON, false);
        boolean showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);

        // Camera is disabled on this model
        String model = Build.MODEL;
        // On this one device model the camera entry is always turned off, whatever the intent
        // asks.
        if (!TextUtils.isEmpty(model) && TextUtils.equals("SM-N9008", model)) {
            showCamera = false;
        }

        // Default selections are used only in multi mode, so single mode starts with an empty
        // list.
        if (selectMode == MODE_MULTI && intent.hasExtra(EXTRA_DEFAULT_SELECTED_LIST)) {
            selectedPaths = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        }

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_SELECT_COUNT, maxSelectCount);
        bundle.putInt(EXTRA_SELECT_MODE, selectMode);
        bundle.putBoolean(EXTRA_SHOW_CAMERA, showCamera);
        // The fragment receives the preselected paths under the key "default_result", not under
        // EXTRA_DEFAULT_SELECTED_LIST.
        bundle.putStringArrayList("default_result", selectedPaths);

        MultiImageSelectorFragment fragment = new MultiImageSelectorFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onHomeClicked() {
        // Sets an explicit cancel result before finishing; the base version only finishes.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onRightAction2Clicked() {
        // With nothing selected, the click does nothing and the activity stays open.
        if (selectedPaths != null && selectedPaths.size() > 0) {
            Intent data = new Intent();
            data.putStringArrayListExtra(EXTRA_RESULT, selectedPaths);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }


    /**
     * Required by View.OnClickListener, which BaseActivity implements; no views are handled here.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSingleImageSelected(String path) {

        Intent data = new Intent();
        // In single mode the list was not seeded, so a first pick of "/a.jpg" returns a
        // one-element list holding "/a.jpg".
        selectedPaths.add(path);
        data.putStringArrayListExtra(EXTRA_RESULT, selectedPaths);
        setResult(RESULT_OK, data);
        finish();

    }

    @Override
    public void onImageSelected(String path) {
        // A path that is already selected is not added again, so the count shows distinct paths.
        if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
        }
        updateFinishButton();
    }

    @Override
    public void onImageUnselected(String path) {
        // remove(Object) drops the first equal path; for an unknown path the method only refreshes
        // the button.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        }
        updateFinishButton();
    }

    private void updateFinishButton() {
        // Returns early while the toolbar menu is still empty, e.g. before the options menu has
        // been created.
        if (toolbar.getMenu().size() == 0) {
            return;
        }

        // Item 0 of the toolbar menu serves as the finish item and is always made visible.
        MenuItem finish = toolbar.getMenu().getItem(0);
        finish.setVisible(true);
        if (finish != null) {
            // With 3 paths and maxSelectCount 9, the title becomes the finish string followed by
            // "(3/9)"; with no paths it reverts to the bare finish string.
            if (selectedPaths == null || selectedPaths.size() == 0) {
                finish.setTitle(R.string.finish);
            } else {
                finish.setTitle(getString(R.string.finish) + "(" + selectedPaths.size() + "/" + maxSelectCount + ")");
                finish.setEnabled(true);
            }
        }
    }

    @Override
    public void onCameraShot(File imageFile) {
        // A null file is ignored. Otherwise its absolute path is added to any current selections
        // and all of them are returned at once.
        if (imageFile != null) {
            Intent data = new Intent();
            selectedPaths.add(imageFile.getAbsolutePath());
            data.putStringArrayListExtra(EXTRA_RESULT, selectedPaths);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}

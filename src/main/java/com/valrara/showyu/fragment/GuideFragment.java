/*
 * Shows a swipeable set of three guide images with a row of dot indicators, then moves on to the
 * login screen. onCreate clears the first-login preference. onViewInflated builds one dot per
 * image and attaches the adapter. Each page change moves the highlight from the previous page
 * index to the new one. The start and skip buttons on the pages share this fragment's onClick,
 * which posts a switch to LoginFragment.
 */
package com.valrara.showyu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.SimpleListAdapter;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.storage.PrefsStore;
import com.support.libs.widgets.HorizontalListView;
import com.valrara.showyu.R;
import com.valrara.showyu.activity.SplashActivity;

import java.util.Arrays;

public class GuideFragment extends BaseFragment {

    private LinearLayout dotContainer;
    private HorizontalListView logoPaper;
    /**
     * Page shown before the latest change. Together with currentIndex, it limits restyling to the
     * two affected dots.
     */
    private int previousIndex;
    private int currentIndex = 0;
    private Handler handler;

    /**
     * Array order sets the page order. Its length sets both the number of dots and the adapter's
     * item count.
     */
    private static final Integer[] guideImages = {R.drawable.guide_image_1, R.drawable.guide_image_2, R.drawable.guide_image_3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Written when the fragment is created, so the flag is cleared even if the user leaves
        // without tapping start or skip.
        PrefsStore.putBoolean(activity, "prefs_first_login", false);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View contentView) {
        dotContainer = (LinearLayout) contentView.findViewById(R.id.logo_dot);
        logoPaper = (HorizontalListView) contentView.findViewById(R.id.logo_paper);
        // Must run after both views are looked up, because addDots and the adapter setup use them.
        setupPager();
    }

    @Override
    public void onClick(View v) {
        // Both buttons lead here. The switch task gets the activity, the target fragment class and
        // this fragment, and runs 100 ms later on the handler.
        handler.postDelayed(new SplashActivity.FragmentSwitchTask(getActivity(), LoginFragment.class, this), 100);
    }

    @Override
    protected int getDefaultLayoutResId() {
        return R.layout.fragment_guide_layout;
    }

    private void setupPager() {
        addDots();
        logoPaper.setAdapter(new GuideAdapter(activity));
        logoPaper.setOnViewChangeListener(new HorizontalListView.OnViewChangeListener() {

            @Override
            public void onViewChanging(View view, int position) {
            }

            @Override
            public void onViewChanged(View view, int position) {
                previousIndex = currentIndex;
                currentIndex = position;
                updateDotIndicator();
            }

        });
    }

    private void updateDotIndicator() {
        // Does nothing when the index did not change. For example, swiping from page 0 to 1 dims
        // dot 0 to 0.6 scale and restores dot 1 to full size.
        if (dotContainer != null && previousIndex != currentIndex) {
            // If a dot index has no child, getChildAt returns null and the resulting exception is
            // caught, so the dots stay as they were.
            try {
                ImageView preView = (ImageView) dotContainer.getChildAt(previousIndex);
                preView.setActivated(false);
                preView.setScaleX(0.6f);
                preView.setScaleY(0.6f);
                ImageView current = (ImageView) dotContainer.getChildAt(currentIndex);
                current.setActivated(true);
                current.setScaleX(1.0f);
                current.setScaleY(1.0f);
            } catch (Exception e) {
            }
        }
    }

    private void addDots() {
        if (guideImages.length > 0) {
            int padding = getResources().getDimensionPixelOffset(R.dimen.guide_icon_padding);
            int size = guideImages.length;
            for (int i = 0; i < size; i++) {
                ImageView dotView = new ImageView(getActivity());
                dotView.setImageResource(R.drawable.circle_selector);
                // The first dot starts active at full scale to match currentIndex 0. The others
                // start at 0.6, the same sizes updateDotIndicator uses.
                dotView.setActivated(i == 0);
                dotView.setScaleX(i == 0 ? 1.0f : 0.6f);
                dotView.setScaleY(i == 0 ? 1.0f : 0.6f);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each dot gets guide_icon_padding as its left and right margin.
                params.setMargins(padding, 0, padding, 0);
                dotView.setLayoutParams(params);
                dotContainer.addView(dotView);
            }
        }
    }

    private final class GuideAdapter extends SimpleListAdapter {

        public GuideAdapter(Context context) {
            // The items are the Integer drawable ids, one page per id.
            super(context, Arrays.asList(guideImages), R.layout.fragment_guide_item_layout);
        }

        @Override
        protected View createView(int parent) {
            View row = inflater.inflate(layoutRes, null);
            GuideViewHolder holder = new GuideViewHolder();
            holder.image = (ImageView) row.findViewById(R.id.guide_image);
            holder.startButton = row.findViewById(R.id.guide_start);
            // Listeners are wired once per created row, not on every bind. Both buttons go to the
            // fragment's onClick.
            holder.startButton.setOnClickListener(GuideFragment.this);
            holder.skipButton = row.findViewById(R.id.guide_skip);
            holder.skipButton.setOnClickListener(GuideFragment.this);
            row.setTag(holder);
            return row;
        }

        @Override
        protected void bindView(View rowView, int position) {
            GuideViewHolder holder = (GuideViewHolder) rowView.getTag();
            if (holder != null) {
                int imgRes = 0;
                try {
                    // If the cast fails, imgRes stays 0 and the row is left unbound.
                    imgRes = (Integer) items.get(position);
                } catch (Exception e) {
                }
                if (imgRes != 0) {
                    ImageLoader.with(getActivity()).load(Integer.valueOf(imgRes)).crossFade().into(holder.image);
                    // Position 2, the third image, shows only the start button. Every other
                    // position shows only skip.
                    holder.skipButton.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                    holder.startButton.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                }
            }
        }

    }

    private final class GuideViewHolder {
        public ImageView image;
        public View skipButton;
        public View startButton;
    }

}

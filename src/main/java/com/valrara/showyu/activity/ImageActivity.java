/*
 * Shows one or more images full screen in a swipeable pager, with an optional caption per page and
 * a title giving the page position and count. The images come from a url list extra, or from a
 * single network url or local path when the list is missing. The starting page is the position of
 * that url or path in the list. Tapping any image closes the screen, and the current page survives
 * recreation through the saved state.
 */
package com.valrara.showyu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.activity.BaseActivity;
import com.valrara.showyu.R;
import com.valrara.showyu.widgets.ZoomImageView;

import java.util.ArrayList;

public class ImageActivity extends BaseActivity {
	/**
	 * Extra keys read in onCreate; start() fills only the single url, local path and isLocal keys.
	 */
	public static final String EXTRA_LOCAL_PATH = "local";
    public static final String EXTRA_NET_URL = "url";
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    public static final String EXTRA_IMAGE_URLS = "urlArray";
    public static final String EXTRA_IMAGE_TEXT = "urlText";
    public static final String EXTRA_LOCAL = "isLocal";
    private ViewPager pager;
    private TextView textView;
    private String url;
    private boolean isLocal;
    private String localPath;
    private int index;
    private ArrayList<String> urls;
    private ArrayList<String> texts;
    
    @Override
    protected int getNavigationIconRes() {
    	return R.drawable.ic_back;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        if (toolbar != null) toolbar.setBackgroundResource(R.drawable.toolbar_bg);
    	
    	try {
    		url = getIntent().getStringExtra(EXTRA_NET_URL);
			localPath = getIntent().getStringExtra(EXTRA_LOCAL_PATH);
			texts = getIntent().getStringArrayListExtra(EXTRA_IMAGE_TEXT);
    		// A missing url, or the literal text "null", leaves the local path as the only source;
    		// with neither, the activity finishes and onCreate returns early.
    		if (TextUtils.isEmpty(url) || url.equals("null")) {
    			if (TextUtils.isEmpty(localPath)) {
    				finish();
    				return;
    			}
    		}
    	} catch (Exception e) {}
    	index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
    	isLocal = getIntent().getBooleanExtra(EXTRA_LOCAL, false);
    	urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
    	try {
    		// Without a list, a one-item list is built from the local path or the url, depending
    		// on isLocal.
    		if (urls == null || urls.size() == 0) {
				urls = new ArrayList<String>();
				urls.add(isLocal ? localPath : url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Replaces the index extra with the position of the chosen source in the list; for
		// example, url b in [a, b, c] gives 1.
		index = urls.indexOf((isLocal ? localPath : url));
    	
    	pager = (ViewPager) findViewById(R.id.pager);
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        textView = (TextView) findViewById(R.id.text);
        // Captions are read by page position, so the caption list is expected to line up with the
        // urls.
        if(texts == null || texts.size() <= 0 ){
            textView.setVisibility(View.GONE);
        }else{
            textView.setText(texts.get(0));
            textView.setVisibility(View.VISIBLE);
        }
        // The indicator string is formatted with the 1-based page number and the page count, so
        // three images start as page 1 of 3.
        String title = "预览("+getString(R.string.viewpager_indicator, 1,pager.getAdapter().getCount())+")";
		setTitleText(title);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if(texts != null && texts.size() > 0 ) {
                    textView.setText(texts.get(position));
                }
                // position is 0-based, hence the +1.
                String title = "预览("+getString(R.string.viewpager_indicator, position+1,pager.getAdapter().getCount())+")";
        		setTitleText(title);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A restored page position overrides the computed index.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("state_position");
        }

        pager.setCurrentItem(index);
        if (toolbar != null) toolbar.setBackgroundResource(R.drawable.toolbar_bg);
    }
    
    @Override
	public int getLayoutResource() {
		return R.layout.activity_image_layout;
	}
    
    @Override
	public void onClick(View view) {
	  	
	}

	/**
	 * Builds pages from the activity's urls list; each page object is the view itself, which is
	 * why isViewFromObject compares by identity.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
        private Context context;

        private ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return urls == null ? 0 : urls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // A fresh zoomable view is created for each page and removed again in destroyItem.
            ZoomImageView iv = new ZoomImageView(view.getContext());
            loadImage(urls.get(position), iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            view.addView(iv, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            return iv;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }
    
    /**
     * Launches with one image; onCreate turns it into a single-item list.
     */
    public static void start(Context context, String url, String localPath, boolean isLocal) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(EXTRA_NET_URL, url);
        intent.putExtra(EXTRA_LOCAL_PATH, localPath);
        intent.putExtra(EXTRA_LOCAL, isLocal);
        context.startActivity(intent);
    }
    
    private void loadImage(String url, ImageView imageView) {
    	// Empty or "null" sources are skipped, leaving the page blank.
    	if (TextUtils.isEmpty(url) || url.equals("null")) return;
    	ImageLoader.with(this).load(url).into(imageView);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate under the same key.
        outState.putInt("state_position", pager.getCurrentItem());
    }

}

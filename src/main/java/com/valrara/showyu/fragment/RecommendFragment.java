/*
 * Shows four article lists under a row of tag buttons and switches among them inside one
 * container. Each list is an ArticleListFragment created on the first click of its tag and kept in
 * a field. Switching hides the other lists and shows the chosen one instead of replacing it, so
 * each list keeps its loaded state. selectedTag records which list is showing, so clicking the tag
 * already selected does nothing. onViewInflated creates or restores the shoula list, and onClick
 * handles every later switch.
 */
package com.valrara.showyu.fragment;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.fragment.CursorListFragment;
import com.valrara.showyu.R;

public class RecommendFragment extends BaseFragment{

    /**
     * The four tag buttons. The selected one gets pink text and the tag background drawable; the
     * rest get white text on a transparent background.
     */
    private TextView tagShoula;
    private TextView tagMeifu;
    private TextView tagZhuanye;
    private TextView tagValrara;
    /**
     * Index of the highlighted tag: 0 shoula, 1 meifu, 2 zhuanye, 3 valrara. It starts at 0,
     * matching the list shown first.
     */
    private int selectedTag = 0;
    /**
     * One list per tag, each added to fragment_container_2 through the activity's fragment
     * manager; a null field means that tag was never opened. They belong to the activity's
     * manager, not this fragment's child manager, so they outlive this fragment's view, and
     * onViewInflated reuses them instead of adding duplicates.
     */
    private CursorListFragment shoulaFragment;
    private CursorListFragment meifuFragment;
    private CursorListFragment zhuanyeFragment;
    private CursorListFragment valraraFragment;

    @Override
    protected int getDefaultLayoutResId() {
        return R.layout.fragment_recommend_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View root) {
        tagShoula = (TextView) root.findViewById(R.id.tv_tag_shoula);
        tagShoula.setOnClickListener(this);
        tagMeifu = (TextView) root.findViewById(R.id.tv_tag_meifu);
        tagMeifu.setOnClickListener(this);
        tagZhuanye = (TextView) root.findViewById(R.id.tv_tag_zhuanyemeinv);
        tagZhuanye.setOnClickListener(this);
        tagValrara = (TextView) root.findViewById(R.id.tv_tag_valrara);
        tagValrara.setOnClickListener(this);
        // On first inflate the shoula list is added and shown; on a later inflate the kept
        // fragments are reused and only shoula is made visible, and selectedTag is reset to 0 to match.
        if(shoulaFragment == null){
            shoulaFragment = ArticleListFragment.newInstance("1");
            // Add and show go in one transaction; commit only schedules it, so the list attaches
            // on a later pass of the main thread.
            activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_2,shoulaFragment).show(shoulaFragment).commit();
        }else{
            selectedTag = 0;
            FragmentManager fm = activity.getSupportFragmentManager();
            if(meifuFragment != null){
                fm.beginTransaction().hide(meifuFragment).commit();
            }
            if(zhuanyeFragment != null){
                fm.beginTransaction().hide(zhuanyeFragment).commit();
            }
            if(valraraFragment != null){
                fm.beginTransaction().hide(valraraFragment).commit();
            }
            // Each hide and show is a separate transaction, and they run in commit order, so
            // shoula ends up the only visible list.
            fm.beginTransaction().show(shoulaFragment).commit();
        }
    }

    @Override
    public void onClick(View v){
        // Every case follows the same steps: set selectedTag, restyle all four buttons, add the
        // chosen list if it was never created, hide the other lists that exist, then show the
        // chosen one.
        switch (v.getId()){
            case R.id.tv_tag_meifu:
                // Clicking the tag that is already selected skips both the restyling and the
                // fragment transactions.
                if(selectedTag != 1){
                    selectedTag = 1;
                    // All four buttons are restyled each time, not just the old and new ones, so
                    // the result never depends on which tag was selected before.
                    tagShoula.setTextColor(getResources().getColor(R.color.white));
                    tagShoula.setBackgroundColor(Color.TRANSPARENT);
                    tagMeifu.setTextColor(getResources().getColor(R.color.btn_pink));
                    tagMeifu.setBackgroundResource(R.drawable.recommend_tag_btn_bg);
                    tagZhuanye.setTextColor(getResources().getColor(R.color.white));
                    tagZhuanye.setBackgroundColor(Color.TRANSPARENT);
                    tagValrara.setTextColor(getResources().getColor(R.color.white));
                    tagValrara.setBackgroundColor(Color.TRANSPARENT);
                    // On the first visit the new fragment is added, then the other lists are hidden
                    // as on a later visit, so only one list shows in the container.
                    if(meifuFragment == null){
                        // The argument passed to newInstance is the category id for this list: "1"
                        // shoula, "2" meifu, "3" zhuanye, "4" valrara.
                        meifuFragment = ArticleListFragment.newInstance("2");
                        // For a list added here, the later show changes nothing, but the hides are
                        // still needed because another list is visible.
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_2,meifuFragment).show(meifuFragment).commit();
                    }
                    {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        if(shoulaFragment != null){
                            fm.beginTransaction().hide(shoulaFragment).commit();
                        }
                        if(zhuanyeFragment != null){
                            fm.beginTransaction().hide(zhuanyeFragment).commit();
                        }
                        if(valraraFragment != null){
                            fm.beginTransaction().hide(valraraFragment).commit();
                        }
                        // Committed after the hides, so once these transactions run meifu is the
                        // only visible list.
                        fm.beginTransaction().show(meifuFragment).commit();
                    }
                }
                break;
            case R.id.tv_tag_shoula:
                // shoulaFragment is already created in onViewInflated before any tag can be
                // clicked, so the null branch below serves only as a guard.
                if(selectedTag != 0){
                    selectedTag = 0;
                    tagShoula.setTextColor(getResources().getColor(R.color.btn_pink));
                    tagShoula.setBackgroundResource(R.drawable.recommend_tag_btn_bg);
                    tagMeifu.setTextColor(getResources().getColor(R.color.white));
                    tagMeifu.setBackgroundColor(Color.TRANSPARENT);
                    tagZhuanye.setTextColor(getResources().getColor(R.color.white));
                    tagZhuanye.setBackgroundColor(Color.TRANSPARENT);
                    tagValrara.setTextColor(getResources().getColor(R.color.white));
                    tagValrara.setBackgroundColor(Color.TRANSPARENT);
                    if(shoulaFragment == null){
                        shoulaFragment = ArticleListFragment.newInstance("1");
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_2,shoulaFragment).show(shoulaFragment).commit();
                    }
                    {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        if(meifuFragment != null){
                            fm.beginTransaction().hide(meifuFragment).commit();
                        }
                        if(zhuanyeFragment != null){
                            fm.beginTransaction().hide(zhuanyeFragment).commit();
                        }
                        if(valraraFragment != null){
                            fm.beginTransaction().hide(valraraFragment).commit();
                        }
                        // Same order as the other cases: the hides are queued before the show,
                        // which leaves shoula visible alone.
                        fm.beginTransaction().show(shoulaFragment).commit();
                    }
                }
                break;
            case R.id.tv_tag_valrara:
                if(selectedTag != 3){
                    selectedTag = 3;
                    tagShoula.setTextColor(getResources().getColor(R.color.white));
                    tagShoula.setBackgroundColor(Color.TRANSPARENT);
                    tagMeifu.setTextColor(getResources().getColor(R.color.white));
                    tagMeifu.setBackgroundColor(Color.TRANSPARENT);
                    tagZhuanye.setTextColor(getResources().getColor(R.color.white));
                    tagZhuanye.setBackgroundColor(Color.TRANSPARENT);
                    tagValrara.setTextColor(getResources().getColor(R.color.btn_pink));
                    tagValrara.setBackgroundResource(R.drawable.recommend_tag_btn_bg);
                    // valrara uses id "4" while its selectedTag is 3; the tag index and the
                    // category id differ by one.
                    if(valraraFragment == null){
                        // Created once; later visits reuse this instance and its loaded state.
                        valraraFragment = ArticleListFragment.newInstance("4");
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_2,valraraFragment).show(valraraFragment).commit();
                    }
                    {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        if(shoulaFragment != null){
                            fm.beginTransaction().hide(shoulaFragment).commit();
                        }
                        if(meifuFragment != null){
                            fm.beginTransaction().hide(meifuFragment).commit();
                        }
                        if(zhuanyeFragment != null){
                            fm.beginTransaction().hide(zhuanyeFragment).commit();
                        }
                        // Example: with shoula and meifu already opened, a valrara click adds
                        // valrara, hides both existing lists, skips the null zhuanye, and then
                        // shows valrara.
                        fm.beginTransaction().show(valraraFragment).commit();
                    }
                }
                break;
            case R.id.tv_tag_zhuanyemeinv:
                if(selectedTag != 2){
                    // The tag view tv_tag_zhuanyemeinv maps to index 2 and to category "3".
                    selectedTag = 2;
                    tagShoula.setTextColor(getResources().getColor(R.color.white));
                    tagShoula.setBackgroundColor(Color.TRANSPARENT);
                    tagMeifu.setTextColor(getResources().getColor(R.color.white));
                    tagMeifu.setBackgroundColor(Color.TRANSPARENT);
                    tagZhuanye.setTextColor(getResources().getColor(R.color.btn_pink));
                    tagZhuanye.setBackgroundResource(R.drawable.recommend_tag_btn_bg);
                    tagValrara.setTextColor(getResources().getColor(R.color.white));
                    tagValrara.setBackgroundColor(Color.TRANSPARENT);
                    if(zhuanyeFragment == null){
                        zhuanyeFragment = ArticleListFragment.newInstance("3");
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_2,zhuanyeFragment).show(zhuanyeFragment).commit();
                    }
                    {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        if(shoulaFragment != null){
                            fm.beginTransaction().hide(shoulaFragment).commit();
                        }
                        if(meifuFragment != null){
                            fm.beginTransaction().hide(meifuFragment).commit();
                        }
                        if(valraraFragment != null){
                            fm.beginTransaction().hide(valraraFragment).commit();
                        }
                        // Committed last, like each case's show, so zhuanye is visible and the
                        // other created lists are hidden.
                        fm.beginTransaction().show(zhuanyeFragment).commit();
                    }
                }
                break;
        }
    }
}

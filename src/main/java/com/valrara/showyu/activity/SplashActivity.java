/*
 * Hosts either a login screen or a splash screen in R.id.fragment_container, chosen by the boolean
 * login extra. The fragment is added only on a fresh start; after recreation the fragment manager
 * restores it, so adding it again would stack a second copy. A result code of 200 from a started
 * activity closes this one. FragmentSwitchTask is a Runnable that swaps the container to a new
 * instance of a given fragment class with a fade. It holds the activity through a WeakReference,
 * so a delayed post does not keep the activity alive.
 */
package com.valrara.showyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseFragment;
import com.valrara.showyu.R;
import com.valrara.showyu.fragment.LoginFragment;
import com.valrara.showyu.fragment.SplashFragment;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {

    private boolean fromLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            BaseFragment fragment;
            fromLogin = getIntent().getBooleanExtra("login", false);
            if (fromLogin) {
                fragment = new LoginFragment();
            } else {
                fragment = new SplashFragment();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected Fragment createFragment() {
        // No fragment is supplied this way; onCreate adds its own.
        return null;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_splash_layout;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code 200 closes this activity; any other result leaves it open.
        if (resultCode == 200) {
            finish();
        }
    }

    public static final class FragmentSwitchTask implements Runnable {
        private final WeakReference<FragmentActivity> activityRef;
        private final Class<?> fragmentClass;
        private final Fragment fragment;
        private final Bundle arguments;

        public FragmentSwitchTask(FragmentActivity activity, Class<?> clazz, Fragment fragment) {
            this(activity, clazz, fragment, null);
        }

        FragmentSwitchTask(FragmentActivity activity, Class<?> clazz, Fragment fragment, Bundle args) {
            activityRef = new WeakReference<>(activity);
            fragmentClass = clazz;
            this.fragment = fragment;
            arguments = args;
        }

        @Override
        public void run() {
            Fragment target = null;
            try {
                // The class needs a public no-argument constructor. If instantiation fails, the
                // exception is swallowed and target stays null.
                target = (Fragment) fragmentClass.newInstance();
                if (arguments != null) target.setArguments(arguments);
            } catch (Exception e) {

            }
            try {
                // If the activity has been collected, get() returns null; the resulting exception
                // is caught and printed, and the switch is dropped. commitAllowingStateLoss lets
                // the commit go through even after the activity has saved its state.
                FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.fragment_container, target);
                // The fragment passed in is removed in the same transaction as the replace.
                if (fragment != null) transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}

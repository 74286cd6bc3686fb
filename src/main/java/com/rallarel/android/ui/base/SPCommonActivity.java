/*
 * Generic host activity that shows one fragment chosen at launch time. The static start helpers
 * put the fragment's class name and an optional argument bundle into the intent. onCreate then
 * recreates the fragment by reflection and hands it to FragmentUtils.showFragment. The content
 * view is a bare full-screen FrameLayout built in code.
 */
package com.rallarel.android.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.rallarel.android.R;
import com.rallarel.android.utils.FragmentUtils;

public class SPCommonActivity extends SPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);
        // The id is a random integer from 0 to 999999, which gives the container an id without a
        // layout resource.
        layout.setId((int) (Math.random() * 1000000));
        setContentView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Bundle extras = getIntent().getExtras();
        String fragmentType = extras.getString("fragment");
        try {
            // Reflection needs a public no-argument constructor; any failure here is only printed,
            // leaving an empty screen.
            final Fragment fragment = (Fragment)Class.forName(fragmentType).newInstance();
            Bundle args = extras.getBundle("args");
            // Arguments are optional; when absent, setArguments is never called on the fresh
            // instance.
            if (args != null) {
                fragment.setArguments(args);
            }
            FragmentUtils.showFragment(getSupportFragmentManager(), fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Activity activity, Class<?> clazz, Bundle args) {
        // Does nothing for a missing or finishing caller, so no screen is started from a closing
        // activity.
        if (activity == null || activity.isFinishing()) return;
        Intent intent = new Intent(activity, SPCommonActivity.class);
        intent.putExtra("fragment", clazz.getCanonicalName());
        intent.putExtra("args", args);
        activity.startActivity(intent);
    }

    public static void startForResult(Activity activity, int requestCode, Class<?> clazz, Bundle args) {
        if (activity == null || activity.isFinishing()) return;
        Intent intent = new Intent(activity, SPCommonActivity.class);
        intent.putExtra("fragment", clazz.getCanonicalName());
        intent.putExtra("args", args);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starting through the fragment delivers the result to that fragment's onActivityResult, not
     * only to its activity.
     */
    public static void startFromFragment(Fragment fragment, int requestCode, Class<?> clazz, Bundle args) {
        if (fragment == null || fragment.getActivity() == null
                || fragment.getActivity().isFinishing())
            return;
        Intent intent = new Intent(fragment.getActivity(), SPCommonActivity.class);
        intent.putExtra("fragment", clazz.getCanonicalName());
        intent.putExtra("args", args);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startFromFragmentWithAnim(Fragment fragment, int requestCode, Class<?> clazz,
                                                 Bundle args) {
        if (fragment == null || fragment.getActivity() == null
                || fragment.getActivity().isFinishing())
            return;
        Intent intent = new Intent(fragment.getActivity(), SPCommonActivity.class);
        intent.putExtra("fragment", clazz.getCanonicalName());
        intent.putExtra("args", args);
        fragment.startActivityForResult(intent, requestCode);
        // The transition override follows the start call so that it applies to this launch.
        fragment.getActivity().overridePendingTransition(R.anim.zoom_in, R.anim.zoom_none);
    }
}

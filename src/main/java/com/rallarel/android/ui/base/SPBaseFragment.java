/*
 * Base fragment that stops clicks from reaching views underneath and logs its class name when
 * SPBaseActivity reports it visible.
 */
package com.rallarel.android.ui.base;

import android.support.v4.app.Fragment;
import android.util.Log;

public class SPBaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // 避免点击穿透到下层页面
            getView().setClickable(true);
        }
    }

    public void logViewAppeared() {
        Log.d("viewDidAppear", getClass().getSimpleName());
    }
}

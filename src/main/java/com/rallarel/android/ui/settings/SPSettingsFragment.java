/*
 * Settings hub that shows the app version and the image cache size. It opens the account info and
 * feedback screens as added fragments. Clearing the cache and logging out each need a confirmation
 * dialog first. Logout drops the stored credentials and profile, resets the uid to the stored
 * default, clears the local database and, inside SPMainActivity, returns to the home screen.
 */
package com.rallarel.android.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FileCacheUtils;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.ToastUtils;

public class SPSettingsFragment extends SPBaseFragment implements View.OnClickListener {

    private TextView sizeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_settings, container, false);
        rootView.findViewById(R.id.info_layout).setOnClickListener(this);
        rootView.findViewById(R.id.cache_layout).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_layout).setOnClickListener(this);
        rootView.findViewById(R.id.button_logout).setOnClickListener(this);

        TextView versionView = (TextView) rootView.findViewById(R.id.version_tv);
        // The version name comes from DeviceUtils.
        versionView.setText(DeviceUtils.getVersionName());

        sizeView = (TextView) rootView.findViewById(R.id.size_tv);
        // 缓存大小
        sizeView.setText(FileCacheUtils.getImageCacheSize());

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.info_layout) {
            SPAccountInfoFragment fragment = new SPAccountInfoFragment();
            // Added without arguments, so the account screen reads name and avatar from
            // preferences.
            FragmentUtils.addFragment(getFragmentManager(), fragment);
        } else if (viewId == R.id.cache_layout) {
            ToastUtils.showConfirmDialog(getActivity(), "提示", "您确定要清理缓存吗？", "确定", "取消", new Runnable() {
                @Override
                public void run() {
                    // After clearing, the label is set straight to "0M" instead of measuring the
                    // cache again.
                    FileCacheUtils.clearImageCache();
                    sizeView.setText("0M");
                }
            });
        } else if (viewId == R.id.feedback_layout) {
            SPFeedbackFragment feedbackFragment = new SPFeedbackFragment();
            FragmentUtils.addFragment(getFragmentManager(), feedbackFragment);
        } else if (viewId == R.id.button_logout) {
            ToastUtils.showConfirmDialog(getActivity(), "提示", "您确定要退出登录吗？", "确定", "取消", new Runnable() {
                @Override
                public void run() {
                    logout();
                }
            });
        }
    }

    /**
     * The order is preferences first, then the database, then navigation; the "uid" preference is
     * not removed but set to the value stored under "default_uid".
     */
    private void logout() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.remove("password");
        preferenceHelper.remove("username");
        preferenceHelper.remove("my_avatar");
        preferenceHelper.putString("uid", preferenceHelper.getString("default_uid"));
        SPDbManager.getInstance().clearAll();
        // When hosted by any other activity the data is still cleared, but no navigation happens.
        if (getActivity() instanceof SPMainActivity) {
            ((SPMainActivity) getActivity()).returnToHome();
        }
    }

}

/*
 * Collects a new question's title and description on two pager tabs and posts them. Each tab is an
 * SPAskQuestionItemFragment created by the inner adapter. The adapter also records every live page
 * by position, so submit can read the title from page 0 and the description from page 1. Only the
 * title is required. On a success message, or a message containing 审核, the activity finishes with
 * RESULT_OK 1500 ms later.
 */
package com.rallarel.android.ui.questions;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.viewpagerindicator.TabPageIndicator;
import com.rallarel.android.utils.ToastUtils;

public class SPAskQuestionFragment extends SPBaseFragment {

    /**
     * Kept so submit can reach the page fragments through getFragmentAt.
     */
    private QuestionPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_ask_question, container, false);

        SPTitleView titleView = (SPTitleView) rootView.findViewById(R.id.title_view);
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View view) {
                submit();
            }
        });

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // The child fragment manager is used so the page fragments belong to this fragment.
        pagerAdapter = new QuestionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabPageIndicator pageIndicator = (TabPageIndicator) rootView.findViewById(R.id.page_indicator);
        // The tabs are labelled by getPageTitle, and the pager starts on the title page.
        pageIndicator.setViewPager(viewPager, 0);

        return rootView;
    }

    private void submit() {
        SPAskQuestionItemFragment titleFragment = (SPAskQuestionItemFragment) pagerAdapter.getFragmentAt(0);
        String title = titleFragment.getContent();
        // The title is checked as typed, without trimming. The description has no check and may be
        // empty.
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showToast("问题标题不能为空");
            return;
        }

        SPAskQuestionItemFragment descFragment = (SPAskQuestionItemFragment) pagerAdapter.getFragmentAt(1);
        String desc = descFragment.getContent();

        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
        ApiClient.getInstance().askQuestion(title, desc, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object responseModel) {
                handleResult((BaseResponseModel) responseModel);
            }

            protected void handleResult(BaseResponseModel model) {
                LoadingDialog.dismiss(loadingDialog);

                if ("success".equals(model.msg)) {
                    // 提交成功
                    ToastUtils.showToast("问题发表成功");
                    finishWithResult();

                } else {
                    // An empty message is replaced by a generic error text before it is shown.
                    if (TextUtils.isEmpty(model.msg)) {
                        model.msg = "网络或者服务器错误";

                    } else if (model.msg.contains("审核")) {
                        // 提交成功
                        finishWithResult();
                    }
                    ToastUtils.showToast(model.msg);
                }
            }

            @Override
            protected void onFailure(String code, String msg) {
                LoadingDialog.dismiss(loadingDialog);
                ToastUtils.showToast("网络或者服务器错误");
            }
        });
    }

    private void finishWithResult() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing to close once the screen was left.
                if (!isAdded()) return;
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }, 1500);
    }

    /**
     * Pager with two fixed pages: type 0 is the title page and type 1 the description page.
     */
    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        // live page fragments by position, so their input can be read on submit
        private SparseArray<SPBaseFragment> fragments = new SparseArray<SPBaseFragment>();

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "标题" : "描述";
        }

        @Override
        public Fragment getItem(int position) {
            // The position is passed as the type argument, which decides the page's hint.
            SPBaseFragment fragment = new SPAskQuestionItemFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", position);
            fragment.setArguments(bundle);

            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored from saved state skip getItem, so each live page is kept here too.
            SPBaseFragment fragment = (SPBaseFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry is removed when a page is destroyed, so getFragmentAt no longer returns
            // that page's fragment.
            fragments.remove(position);
        }

        /**
         * Returns the live fragment at the index, or null when none is recorded there.
         */
        public SPBaseFragment getFragmentAt(int index) {
            return fragments.get(index);
        }
    }
}

/*
 * Shows the comments on one answer and lets the user post a new one. The arguments supply the
 * question id, the answer id and the starting count. loadComments fetches by answer id only and
 * replaces the adapter rows. submitComment posts with both ids, raises the count shown in the
 * title and then reloads. A global layout listener sets keyboardVisible from the root view height;
 * it is registered in onViewCreated and removed in onDestroyView, and the list's touch listener
 * reads that state.
 */
package com.rallarel.android.ui.questions;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.CommonListModel;
import com.rallarel.android.ui.adapters.MessageAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.utils.KeyboardUtils;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;

public class SPCommentFragment extends SPBaseFragment {
    private SPTitleView titleView;
    private ListView listView;
    private MessageAdapter commentAdapter;
    private EditText editText;

    /**
     * Read from the "qid", "aid" and "count" arguments; with no arguments they stay 0.
     */
    private long questionId, answerId;
    private int commentCount;

    /**
     * Root height from the first layout pass, used as the keyboard-hidden baseline; 0 means not
     * yet measured.
     */
    private int rootHeight;
    private boolean keyboardVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_comment, container, false);

        if (getArguments() != null) {
            questionId = getArguments().getLong("qid");
            answerId = getArguments().getLong("aid");
            commentCount = getArguments().getInt("count");
        }

        titleView = (SPTitleView) view.findViewById(R.id.title_view);
        // The title shows the count passed in, not the size of the loaded list; only a successful
        // post changes it afterward.
        titleView.setTitleText(commentCount + "个评论");
        listView = (ListView) view.findViewById(R.id.list_view);
        commentAdapter = new MessageAdapter(getActivity(), new ArrayList<>());
        listView.setAdapter(commentAdapter);

        // While the keyboard is shown, a touch on the list hides it and is consumed, so that touch
        // does not scroll the list or select a row.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (keyboardVisible) {
                    KeyboardUtils.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action posts; any other editor action returns false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitComment();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });

        loadComments();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here because getView() only returns the view once onCreateView has returned.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Resize mode makes the window, and so the root view, shrink when the keyboard opens,
        // which the layout listener needs in order to detect it; onDestroyView restores pan mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before super.onDestroyView, while getView() still returns the
        // view it was added to.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onDestroyView();
    }

    // Treats a root view shrink of more than 100px as the soft keyboard being shown
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Example: the first pass measures 1800px; with the keyboard open the root measures
            // 1000px, 800 > 100, so keyboardVisible is set and the list jumps to its end.
            if (rootHeight == 0) {
                rootHeight = getView().getHeight();
            }
            if (rootHeight - getView().getHeight() > 100) {
                keyboardVisible = true;
                scrollToBottom(false);
            } else {
                keyboardVisible = false;
            }
        }
    };

    private void scrollToBottom(boolean smooth) {
        if (commentAdapter != null && listView != null) {
            // With 5 comments the smooth path targets position 4, while the jump path passes the
            // count itself, 5.
            int count = commentAdapter.getCount();
            if (smooth) {
                listView.smoothScrollToPosition(count - 1);
            } else {
                listView.setSelection(count);
            }
        }
    }

    private void loadComments() {
        ApiClient.getInstance().getCommentsOfAnswer(answerId, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object result) {
                deliverResult((CommonListModel) result);
            }

            protected void deliverResult(CommonListModel result) {
                // A null result or a null comment list leaves the current rows as they are.
                if (result != null && result.comments != null) {
                    commentAdapter.clear();
                    commentAdapter.addAll(result.comments);
                    commentAdapter.notifyDataSetChanged();
                    scrollToBottom(false);
                }
            }

            @Override
            protected void onFailure(String code, String msg) {
            }
        });
    }

    private void submitComment() {
        String content = editText.getText().toString().trim();
        // Blank or whitespace-only input is ignored: no dialog is shown and no request is sent.
        if (!content.isEmpty()) {
            final LoadingDialog dialog = LoadingDialog.show(getActivity());
            ApiClient.getInstance().postComment(questionId, answerId, content, new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object result) {
                    deliverResult((BaseResponseModel) result);
                }

                protected void deliverResult(BaseResponseModel result) {
                    LoadingDialog.dismiss(dialog);
                    ToastUtils.show("评论发表成功");
                    // The count is raised locally rather than taken from the reloaded list;
                    // loadComments then replaces the rows.
                    commentCount++;
                    titleView.setTitleText(commentCount + "个评论");
                    editText.setText("");
                    loadComments();
                }

                @Override
                protected void onFailure(String code, String msg) {
                    // On failure the text stays in the field, so it can be sent again.
                    LoadingDialog.dismiss(dialog);
                    ToastUtils.show("网络或者服务器错误");
                }
            });
        }
    }
}

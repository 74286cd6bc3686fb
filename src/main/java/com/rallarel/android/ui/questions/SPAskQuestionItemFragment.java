/*
 * Shows one text field of the ask-question pager and returns its raw text through getContent. It
 * uses a title hint when its type argument is 0 and a description hint otherwise.
 */
package com.rallarel.android.ui.questions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rallarel.android.R;
import com.rallarel.android.ui.base.SPBaseFragment;

public class SPAskQuestionItemFragment extends SPBaseFragment {
    private EditText contentEdit;
    private int type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_ask_question_item, container, false);

        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }

        contentEdit = (EditText) rootView.findViewById(R.id.et_content);

        if (type == 0) {
            contentEdit.setHint("请输入你的问题");
        } else {
            contentEdit.setHint("对问题进行描述说明，可以让你的问题更加清晰");
        }

        return rootView;
    }

    /**
     * Returns the text untrimmed; it works only after onCreateView has set contentEdit.
     */
    public String getContent() {
        return contentEdit.getText().toString();
    }
}

/*
 * A screen for editing a single piece of recipe text. startForResult packs the title and current
 * text into arguments and opens this fragment through SPCommonActivity. onCreateView shows them,
 * and the title bar's right button returns the edited text.
 */
package com.rallarel.android.ui.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rallarel.android.R;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.utils.KeyboardUtils;

/**
 * Edits one text field of a recipe on its own screen and hands the trimmed text back to the
 * editor as the "result" extra, under the request code the editor chose.
 */
public class SPUploadTextInputFragment extends SPBaseFragment {

    private EditText input;

    public static void startForResult(Fragment fragment, String title, String text, int requestCode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        SPCommonActivity.startFromFragment(fragment, requestCode, SPUploadTextInputFragment.class, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_upload_text_input, container, false);
        SPTitleView titleView = (SPTitleView) rootView.findViewById(R.id.title_view);
        input = (EditText) rootView.findViewById(R.id.input_et);
        // Without arguments, the title and field stay as the layout defines them.
        if (getArguments() != null) {
            titleView.setTitleText(getArguments().getString("title"));
            input.setText(getArguments().getString("text"));
            // The cursor moves to the end, so typing continues the existing text: with "Salt" it
            // sits at 4.
            input.setSelection(input.getText().length());
        }
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View v) {
                KeyboardUtils.hideKeyboard(getActivity());
                Intent data = new Intent();
                // Trimming drops the surrounding spaces: "  two eggs " comes back as "two eggs",
                // and a field of only spaces returns an empty string.
                data.putExtra("result", input.getText().toString().trim());
                getActivity().setResult(Activity.RESULT_OK, data);
                // Leaving with Back skips setResult, so the editor gets RESULT_CANCELED and no
                // result extra.
                getActivity().finish();
            }
        });
        return rootView;
    }
}

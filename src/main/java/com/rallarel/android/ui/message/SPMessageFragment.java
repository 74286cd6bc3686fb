/*
 * Message hub with four rows, each of which opens a list screen by adding a new fragment through
 * FragmentUtils. onCreateView routes all four row clicks to onClick, which picks the screen from
 * the clicked view's id.
 */
package com.rallarel.android.ui.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallarel.android.R;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.utils.FragmentUtils;

public class SPMessageFragment extends SPBaseFragment implements View.OnClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_message, container, false);

        view.findViewById(R.id.note_layout).setOnClickListener(this);
        view.findViewById(R.id.follow_layout).setOnClickListener(this);
        view.findViewById(R.id.answer_layout).setOnClickListener(this);
        view.findViewById(R.id.system_msg_layout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // No arguments are passed, so SPNoteListFragment keeps its default TYPE_NOTE and shows the
        // paged notes list.
        if (id == R.id.note_layout) {
            SPNoteListFragment fragment = new SPNoteListFragment();
            FragmentUtils.addFragment(getFragmentManager(), fragment);
        } else if (id == R.id.follow_layout) {
            SPFanListFragment fanListFragment = new SPFanListFragment();
            FragmentUtils.addFragment(getFragmentManager(), fanListFragment);
        } else if (id == R.id.answer_layout) {
            SPMsgAnswerListFragment listFragment = new SPMsgAnswerListFragment();
            FragmentUtils.addFragment(getFragmentManager(), listFragment);
        } else if (id == R.id.system_msg_layout) {
            // The system-message row reuses SPNoteListFragment. Its onCreate reads the "type"
            // argument, and TYPE_NOTICE switches it to the unpaged notification request with
            // pulling disabled.
            SPNoteListFragment noteListFragment = new SPNoteListFragment();
            Bundle args = new Bundle();
            args.putInt("type", SPNoteListFragment.TYPE_NOTICE);
            noteListFragment.setArguments(args);
            FragmentUtils.addFragment(getFragmentManager(), noteListFragment);
        }
    }
}

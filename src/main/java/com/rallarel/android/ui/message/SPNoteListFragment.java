/*
 * Shows either paged private notes or an unpaged list of official notices, chosen once by the
 * "type" argument. onCreate reads the type; onCreateView sets the title and pull mode to match and
 * starts the first load. loadNotes() builds one callback and sends it to the paged message request
 * or the notification request depending on the type. The callback reads rows from the response
 * field that matches the type, then replaces or appends them. refresh() resets paging and reloads,
 * and the page counters are shared with the callback.
 */
package com.rallarel.android.ui.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.CommonListModel;
import com.rallarel.android.models.api.model.MessageModel;
import com.rallarel.android.ui.adapters.MessageAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SPNoteListFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {
    public static final int TYPE_NOTE = 0;
    public static final int TYPE_NOTICE = 1;

    /**
     * Fixed after onCreate; it selects the title, the pull mode, the request and the response
     * field used.
     */
    private int type = TYPE_NOTE;

    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;
    private MessageAdapter adapter;
    /**
     * Next page to request for notes, starting at 1 and incremented on each success. The notice
     * request takes no page.
     */
    private int page = 1;
    /** The page to go back to when a pull-down reload fails while rows are shown. */
    private int pageBeforeReload = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            // If the key is missing, Bundle.getInt returns 0, which equals TYPE_NOTE.
            type = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.sp_fragment_leader_board, container, false);

        SPTitleView titleView = view.findViewById(R.id.title_view);

        loadingLayout = view.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        listView = view.findViewById(R.id.list_view);
        // Notes can be pulled in both directions. Notices have pulling disabled, so in that mode
        // they reload only through the loading layout's refresh click.
        if(type == TYPE_NOTE) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
            titleView.setTitleText("小纸条");
        } else {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            titleView.setTitleText("官方通知");
        }

        listView.setOnRefreshListener(this);

        adapter = new MessageAdapter(getActivity(), new ArrayList<MessageModel>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(type == TYPE_NOTICE) {
                }
            }
        });

        loadNotes();
        return view;
    }

    private void refresh() {
        // Saved so that a reload failing while rows are shown restores paging, e.g. page 3 instead
        // of 1.
        pageBeforeReload = page;
        page = 1;
        // Puts the pull mode back to the type's default, undoing any earlier short-page
        // restriction on notes.
        if(type == TYPE_NOTE) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        loadNotes();
    }

    private void loadNotes() {
        // A load already in progress, as reported by the loading layout, suppresses this one.
        if(loadingLayout.isLoading()) {
            return;
        }

        // The full-screen spinner appears only while the list is empty.
        if(adapter.getCount() == 0) {
            loadingLayout.showLoading();
        }

        ApiCallback callback = new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object o) {
                deliverResult((CommonListModel) o);
            }

            protected void deliverResult(CommonListModel model) {
                loadingLayout.hideLoading();

                // Notes arrive in the response's message field and notices in its tips field; the
                // same adapter renders both.
                List<MessageModel> models;
                if(type == TYPE_NOTE) {
                    models = model.message;
                } else {
                    models = model.tips;
                }

                // The empty view appears only when the first page is empty; later empty pages add
                // nothing.
                if(page == 1 && (models == null || models.size() == 0)) {
                    loadingLayout.showEmpty();
                    loadingLayout.setEmptyIcon(R.mipmap.ic_no_note);
                    loadingLayout.setEmptyText("暂无消息");
                }

                // A pull-down reload reports PULL_FROM_START, so the existing rows are cleared
                // before the new ones are added.
                if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    adapter.clear();
                }

                page++;
                if (models != null) adapter.addAll(models);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();

                // Only notes page. Fewer than 20 messages, or none, marks the last page and
                // disables pull-up; notices keep pulling disabled.
                if(type == TYPE_NOTE && (model.message == null || model.message.size() < 20)) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }

            @Override
            protected void onFailure(String code, String errMsg) {
                loadingLayout.hideLoading();
                listView.onRefreshComplete();
                // A failed reload keeps the rows, so paging goes on after them.
                if (page == 1 && adapter.getCount() > 0) page = pageBeforeReload;
                // The error view appears only when the first page fails with no rows shown; its
                // refresh click calls refresh().
                if(page == 1 && adapter.getCount() == 0) {
                    loadingLayout.showError();
                }
            }
        };

        // List kind 2 requests notes page by page, while notices come from a separate call that
        // takes only the callback.
        if(type == TYPE_NOTE) {
            ApiClient.getInstance().getMessageList(2, page, callback);
        } else {
            ApiClient.getInstance().getNotificationList(callback);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Fetches the next notes page; in notice mode pulling is disabled, so this is not
        // triggered.
        loadNotes();
    }
}

package com.rallarel.android.fragment;

import android.support.v4.app.Fragment;

/**
 * TabsFragment's "more" tab. Nothing in the code says what it held, so it has no view.
 */
public class MoreFragment extends Fragment {
}

/*
 * An empty tab fragment; reloadSuggestions can be called but changes nothing.
 */
package com.rallarel.android.fragment;

import android.support.v4.app.Fragment;

/**
 * TabsFragment's "suggest" tab. Nothing in the code says what it held or where its suggestions
 * came from, so it has no view and nothing to reload.
 */
public class SuggestFragment extends Fragment {

    public void reloadSuggestions() {
    }
}

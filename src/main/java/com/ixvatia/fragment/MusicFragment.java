/*
 * The music tab: BaseListFragment's default media-store loading with the Music category and the
 * common choose row.
 */
package com.ixvatia.fragment;

import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.transfer.R;

public class MusicFragment extends BaseListFragment {

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    @Override
    protected FileCategory getCategory() {
        return FileCategory.Music;
    }

    @Override
    protected int getResourceItemId() {
        return R.layout.ixvatia_choose_item;
    }
}

package com.ixvatia.fragment;

import android.support.v4.app.Fragment;

/**
 * A tab of the file chooser. WIFISendActivity refreshes it after each ShareList change and runs
 * its menu's select all / unselect all on the shown tab.
 */
public abstract class BaseFragment extends Fragment {

    /** Redraws the ticks after ShareList changed. */
    public abstract void notifyAdapterChange();

    /** Adds every item shown to ShareList. */
    public abstract void checkAll();

    /** Removes every item shown from ShareList. */
    public abstract void unCheckAll();
}

package com.evvirio.neckmassager.fragment;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Titles the host activity; SingleFragmentActivity shows it in its custom action bar.
     */
    protected void setTitle(@StringRes int titleId) {
        getActivity().setTitle(titleId);
    }
}

package com.garrilin.streannott.fragment;

import androidx.fragment.app.Fragment;

/**
 * A fragment that gets the Back key before its activity. Once started it registers itself with
 * an activity that implements BackHandlerInterface.
 */
public abstract class BackHandledFragment extends Fragment {

    /**
     * True when the fragment handled Back.
     */
    public abstract boolean onBackPressed();

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof BackHandlerInterface) {
            ((BackHandlerInterface) getActivity()).setSelectedFragment(this);
        }
    }

    public interface BackHandlerInterface {
        void setSelectedFragment(BackHandledFragment fragment);
    }
}

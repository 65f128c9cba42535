/*
 * Hosts one child fragment, named by the subclass, in the container of the fmt_talk_wrapper
 * layout. Each time the view is created, it reuses a child already registered under the tag
 * "fragment_" plus that name, or instantiates the named class with this wrapper's arguments. It
 * then puts that child in the container.
 */
package com.zenbenex.cbline.fragments.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.nortevel.cbline.R;

public abstract class FragmentTalkWrapper extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_talk_wrapper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager childFragmentManager = getChildFragmentManager();
        // A child restored by the child fragment manager after recreation is found here, so it is
        // reused rather than duplicated.
        Fragment fragment = childFragmentManager.findFragmentByTag("fragment_" + getContentFragmentName());
        if (fragment == null) {
            fragment = Fragment.instantiate(getContext(), getContentFragmentName(), getArguments());
        }
        childFragmentManager.
                beginTransaction()
                .replace(R.id.container, fragment, "fragment_" + getContentFragmentName())
                .commit();
    }

    /**
     * Must return a full Fragment class name; it feeds both Fragment.instantiate and the tag.
     */
    protected abstract String getContentFragmentName();
}

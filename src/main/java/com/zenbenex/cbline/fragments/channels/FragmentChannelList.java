/*
 * Abstract channel list that gives its base the data and session providers and a way to open the
 * new-channel screen. Both providers are set in onAttach, so the getters return null before the
 * fragment is attached. The root view from the base is kept as listFragmentView between
 * onCreateView and onDestroyView.
 */
package com.zenbenex.cbline.fragments.channels;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.fragments.channel.FragmentChannelNew;

import ru.nortevel.cbline.R;

/**
 * Channel list of the main screen's tabs. It supplies the app's data provider and a session
 * provider created on attach, and opens the new-channel screen, whose result (CHANNEL_NEW_CODE)
 * the base handles.
 */
public abstract class FragmentChannelList extends FragmentChannelListBase {

    /**
     * Intent extra holding a Bundle with the channel to open under "channel_data".
     */
    public static final String CURRENT_ITEM_BUNDLE = "current_item_bundle";
    /**
     * Request code under which createChannel starts the new-channel screen.
     */
    private static final int REQUEST_CREATE_CHANNEL = 1;

    private DataProvider dataProvider;
    private SessionProvider sessionProvider;
    /**
     * Root of the list fragment's view; subclasses may add views over the list to it.
     */
    protected ViewGroup listFragmentView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken from the application object, so all fragments attached to it share one provider.
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        // A new session provider on each attach, built from the activity the fragment is attached
        // to.
        sessionProvider = new AppSessionProvider(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main and Private put their language filter in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The cast expects the base to return a ViewGroup root; any other View type throws
        // ClassCastException.
        listFragmentView = (ViewGroup) view;
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so subclasses can't add views to a view that has been destroyed.
        listFragmentView = null;
        super.onDestroyView();
    }

    @Override
    public DataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public SessionProvider getSessionProvider() {
        return sessionProvider;
    }

    protected void createChannel() {
        // Starts FragmentChannelNew by class name through ActivitySubEvented and expects a result
        // under REQUEST_CREATE_CHANNEL.
        ActivitySubEvented.startSubActivityForResult(this, REQUEST_CREATE_CHANNEL,
                FragmentChannelNew.class.getName(), "create_channel", null, R.string.create_channel, 0);
    }
}

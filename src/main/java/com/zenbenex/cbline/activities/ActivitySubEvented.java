/*
 * Opens a sub-screen described by an ActivityFragmentInfo (class name, fragment tag, title, type)
 * and a fragment argument bundle, both packed into the launch intent by the static starters.
 * onCreate builds an EventsPresenter, which then follows the screen: onStart and onStop register
 * and unregister it, onPrepareOptionsMenu hands it the menu so it can refresh the badge, and menu
 * items the home case does not take go to it first. Opening slides in right to left and finish
 * slides back left to right.
 */
package com.zenbenex.cbline.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.domain.DataProvider;

import ru.nortevel.cbline.R;

public class ActivitySubEvented extends ActivityRoot{


    /**
     * Passed to the presenter as its events receiver id; this class and its subclasses inherit
     * onCreate, so all of them use the same value.
     */
    private static final int ACTIVITY_SUB_EVENTED_RECEIVER_ID = 2;
    private EventsPresenter eventsPresenter;

    /**
     * ActivityRoot reads these same strings as literals, so renaming a key here means changing it
     * there too.
     */
    protected static final String CONTAINER_DATA = "container_data";
    protected static final String FRAGMENT_DATA = "fragment_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupAb();

        // The presenter is built here, after super.onCreate, and the later lifecycle and menu
        // callbacks below dereference it, so it must exist before onStart.
        DataProvider dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        AppSessionProvider sessionProvider = new AppSessionProvider(this);

        eventsPresenter = new EventsPresenter(this, dataProvider, sessionProvider, ACTIVITY_SUB_EVENTED_RECEIVER_ID);
    }

    protected void setupAb() {
        // getSupportActionBar returns null when the theme has no action bar, hence the check;
        // ActivitySubNoAB replaces this method with an empty one.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void startSubActivity(Activity context, String className, String fragmentTag, Bundle args, int titleId, int type){
        // Resolves the title resource to a string and delegates, so both overloads build the same
        // intent.
        startSubActivity(context, className, fragmentTag, args, context.getResources().getString(titleId), type);

    }

    public static void startSubActivity(Activity context, String className, String fragmentTag, Bundle args, String title, int type){
        Intent intent = new Intent(context, ActivitySubEvented.class);
        ActivityFragmentInfo info = new ActivityFragmentInfo(className, fragmentTag, title, type);
        intent.putExtra(CONTAINER_DATA, info);
        intent.putExtra(FRAGMENT_DATA, args);
        context.startActivity(intent);
        // Must run right after startActivity to replace the default opening animation; finish
        // plays the mirrored slide.
        context.overridePendingTransition(R.anim.slide_enter_right_to_left, R.anim.slide_exit_right_to_left);
    }

    public static void startSubActivityForResult(Fragment context, int requestCode, String className, String fragmentTag, Bundle args, int titleId, int type){
        startSubActivityForResult(context, requestCode, className, fragmentTag, args, context.getResources().getString(titleId), type);
    }

    public static void startSubActivityForResult(Fragment context, int requestCode, String className, String fragmentTag, Bundle args, String title, int type){
        Intent intent = new Intent(context.getActivity(), ActivitySubEvented.class);
        ActivityFragmentInfo info = new ActivityFragmentInfo(className, fragmentTag, title, type);
        intent.putExtra(CONTAINER_DATA, info);
        intent.putExtra(FRAGMENT_DATA, args);
        // Started through the fragment, so the result comes back to that fragment under
        // requestCode; unlike the Activity starter, no slide animation is set.
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The result is delivered to the given activity under requestCode.
     */
    public static void startSubActivityForResult(Activity context, int requestCode, String className, String fragmentTag, Bundle args, String title, int type){
        Intent intent = new Intent(context, ActivitySubEvented.class);
        ActivityFragmentInfo info = new ActivityFragmentInfo(className, fragmentTag, title, type);
        intent.putExtra(CONTAINER_DATA, info);
        intent.putExtra(FRAGMENT_DATA, args);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing transition uses this left-to-right slide.
        overridePendingTransition(R.anim.slide_enter_left_to_right, R.anim.slide_exit_left_to_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sub_main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; other items go to the events presenter first.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                // Short-circuit order means super sees the item only when the presenter returns
                // false, and the method reports true if either one handled it.
                if(!eventsPresenter.onOptionsItemSelected(item) && !super.onOptionsItemSelected(item)){
                    return false;
                } else {
                    return true;
                }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventsPresenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        eventsPresenter.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called on every menu preparation so the presenter holds the badge item of the current
        // menu before super runs.
        eventsPresenter.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
}

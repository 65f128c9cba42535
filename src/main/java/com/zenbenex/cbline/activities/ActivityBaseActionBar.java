/*
 * Base activity that applies a light or dark theme from the application-wide setting and recreates
 * itself on resume if that setting has changed. It locks orientation to landscape on large screens
 * and to portrait otherwise. Menu items route to search, to a settings sub-activity, or to
 * disconnecting and finishing. Key presses go to the talk engine's button handler before default
 * handling.
 */
package com.zenbenex.cbline.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.fragments.FragmentSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.nortevel.cbline.R;

public class ActivityBaseActionBar extends AppCompatActivity {
    /**
     * Theme value applied at creation, compared in onResume to detect a change; 0 selects the base
     * theme, any other value the dark one.
     */
    private int currentTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        currentTheme = ApplicationCBLine.getInstance().getCurrentTheme();
        
        // Set before super.onCreate so that views created during creation already use the chosen
        // theme.
        setTheme(currentTheme == 0 ? getBaseTheme() : getDarkTheme());
        
        super.onCreate(savedInstanceState);

        requestOrientation(this);
    }
    
    @Override
    protected void onResume() {

        super.onResume();

        int nextTheme = ApplicationCBLine.getInstance().getCurrentTheme();
        
        // Recreate the activity when the theme was changed elsewhere
        if (currentTheme != nextTheme) {
            currentTheme = nextTheme;

            Intent lastIntent = getIntent();

            // Finishing and restarting with the same intent keeps its extras while onCreate reads
            // the new theme; the finish override also plays the slide animation here.
            finish();

            if (lastIntent != null)
                startActivity(lastIntent);
            
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        
        try {
            // A launch failure, such as ActivityNotFoundException when nothing handles the intent,
            // is recorded to Crashlytics instead of crashing the activity.
            super.startActivityForResult(intent, requestCode);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setContentFragment(int container, String className, String tag, Bundle args) {
        
        FragmentManager fm = getSupportFragmentManager();
        
        // An existing fragment with this tag is reused with its state, and args are then ignored;
        // they apply only to a newly instantiated fragment.
        Fragment fragment = fm.findFragmentByTag(tag);
        
        if (fragment == null)
            fragment = Fragment.instantiate(this, className, args);
                    
        fm.beginTransaction().replace(container, fragment, tag).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.search: 
                onSearch();
                return true;
            case R.id.settings: 
                // Settings open in a sub-activity tagged "settings" and titled with
                // R.string.settings.
                ActivitySubEvented.startSubActivity(this, FragmentSettings.class.getName(), "settings", null, R.string.settings, 0);
                return true;
            case R.id.exit: 
                onExitAccount();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onSearch()
    {
        Intent searchIntent = new Intent(this, ActivitySearch.class);

        startActivity(searchIntent);
    }

    private void onExitAccount()
    {
        // Disconnect before finishing so the session ends together with the screen.
        ApplicationCBLine.getInstance().getTalkEngine().disconnect();

        finish();
    }

    public static void requestOrientation(Activity activity)
    {
        if (isTablet(activity))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    public static boolean isTablet(Context ctx) 
    {
        // Masks out the size bits; LARGE and XLARGE count as tablets, while SMALL and NORMAL do
        // not.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The button handler sees the key first; returning true consumes it and skips the default
        // handling.
        if (ApplicationCBLine.getInstance().getTalkEngine().getButtonActionHandler().onKeyDown(keyCode))
           return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (ApplicationCBLine.getInstance().getTalkEngine().getButtonActionHandler().onKeyUp(keyCode))
           return true;

        return super.onKeyUp(keyCode, event);
    }
    
    
    @Override
    public void finish() {
        super.finish();

        // Called after super.finish so the slide replaces the default exit animation, including on
        // theme restarts and account exit.
        overridePendingTransition(R.anim.slide_enter_left_to_right, R.anim.slide_exit_left_to_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Subclasses may override these two to supply their own light and dark styles.
     */
    protected int getBaseTheme() {
        return R.style.AppTheme;
    }
    
    protected int getDarkTheme() {
        return R.style.AppTheme_Dark;
    }
}

/*
 * Activity that inflates the navigation layout and shows content either in its own content frame,
 * which starts hidden, or, when the layout has no such frame, in a sub-activity started for a
 * result. Subclasses place their navigation through setNavFrame, called from onSessionSuccessed.
 * It also clears the permanent-menu-key flag so the overflow menu shows.
 */
package com.zenbenex.cbline.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenbenex.cbline.ContentChangeListener;

import java.lang.reflect.Field;

import ru.nortevel.cbline.R;

public abstract class ActivityContented extends ActivityBaseActionBar implements ContentChangeListener {
    /**
     * Null when the inflated layout lacks navigationContent.
     */
    private View contentFrame;
    private boolean hasContentScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigations);
        
        getOverflowMenu();

        contentFrame = findViewById(R.id.navigationContent);
        
        if (contentFrame != null) {
            // Stays hidden until setContentFrame shows the first content.
            contentFrame.setVisibility(View.GONE);

            hasContentScreen = true;

        } else
            hasContentScreen = false;
    }

    protected void onSessionSuccessed() {
        
        setNavFrame(R.id.navFrame);
    }
    
    
    abstract public void setNavFrame(int container);

    @Override
    public boolean hasContentFrame() {
        return hasContentScreen;
    }

    @Override
    public void showNewContent(String title, String className, Bundle args) {
        if (hasContentFrame()) {
            setContentFrame(className, args);                
        }
        else {
            // Uses request code 1 and the tag "content " + title; for a title "News" the tag is
            // "content News".
            ActivitySubEvented.startSubActivityForResult(this, 1, className, "content " + title, args, title, 0);
        }
    }

    @Override
    public void showNewContent(Fragment target, int reqester, String title, String className, Bundle args) {
        if (hasContentFrame()) {
            setContentFrame(className, args);                
        }
        else {
            // Here the result goes back to the target fragment under its own request code.
            ActivitySubEvented.startSubActivityForResult(target, reqester, className, "content " + title, args, title, 0);
        }
    }

    /**
     * Requires hasContentFrame to be true, since contentFrame is otherwise null. A new untagged
     * fragment replaces any previous content each time.
     */
    protected void setContentFrame(String className, Bundle args) {

        contentFrame.setVisibility(View.VISIBLE);
        
        FragmentManager fm = getSupportFragmentManager();
        
        Fragment fragment = Fragment.instantiate(this, className, args);

        fm.beginTransaction().replace(R.id.navigationContent, fragment).commit();
    }

    // Forces the overflow menu button on devices with a hardware menu key
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field f;

            // getDeclaredField throws when the field is absent, and the catch below handles that.
            f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (f != null) {
                f.setAccessible(true);
                // The field is static, so the config argument does not select an instance; the
                // flag is changed process-wide.
                f.setBoolean(config, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

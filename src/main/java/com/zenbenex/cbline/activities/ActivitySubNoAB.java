/*
 * Variant of the evented sub-screen with no action bar: setupAb is emptied, so no home-up button
 * is set, and the two theme overrides pick the NoAB styles.
 */
package com.zenbenex.cbline.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.nortevel.cbline.R;

public class ActivitySubNoAB extends ActivitySubEvented {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupAb() {
    }



    /**
     * Needed because the inherited starters always target ActivitySubEvented; this one builds the
     * same extras and animation but launches this class.
     */
    public static void startSubActivity(Activity context, String className, String fragmentTag, Bundle args, String title, int type){
        Intent intent = new Intent(context, ActivitySubNoAB.class);
        ActivityRoot.ActivityFragmentInfo info = new ActivityRoot.ActivityFragmentInfo(className, fragmentTag, title, type);
        intent.putExtra(CONTAINER_DATA, info);
        intent.putExtra(FRAGMENT_DATA, args);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_enter_right_to_left, R.anim.slide_exit_right_to_left);
    }

    @Override
    protected int getBaseTheme(){
        return R.style.AppTheme_NoAB;
    }

    @Override
    protected int getDarkTheme(){
        return R.style.AppTheme_NoAB_Dark;
    }
}

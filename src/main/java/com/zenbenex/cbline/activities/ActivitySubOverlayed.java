/*
 * Variant of the evented sub-screen whose two theme overrides pick the overlayed action bar
 * styles; action bar setup, events and menu handling are all inherited.
 */
package com.zenbenex.cbline.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.nortevel.cbline.R;

public class ActivitySubOverlayed extends ActivitySubEvented {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getBaseTheme(){
        return R.style.AppTheme_OverlayedAB;
    }

    @Override
    protected int getDarkTheme(){
        return R.style.AppTheme_OverlayedAB_Dark;
    }

    /**
     * The inherited starters launch ActivitySubEvented, so this copy starts this class with the
     * same extras and slide animation.
     */
    public static void startSubActivity(Activity context, String className, String fragmentTag, Bundle args, String title, int type){
        Intent intent = new Intent(context, ActivitySubOverlayed.class);
        ActivityRoot.ActivityFragmentInfo info = new ActivityRoot.ActivityFragmentInfo(className, fragmentTag, title, type);
        intent.putExtra(CONTAINER_DATA, info);
        intent.putExtra(FRAGMENT_DATA, args);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_enter_right_to_left, R.anim.slide_exit_right_to_left);
    }


}

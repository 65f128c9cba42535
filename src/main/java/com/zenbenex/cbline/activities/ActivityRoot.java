package com.zenbenex.cbline.activities;

import android.os.Bundle;

import java.io.Serializable;

import ru.nortevel.cbline.R;

/**
 * Screen that shows one fragment, named by the ActivityFragmentInfo under "container_data" and
 * created with the Bundle under "fragment_data".
 */
public abstract class ActivityRoot extends ActivityBaseActionBar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        ActivityFragmentInfo info = (ActivityFragmentInfo) getIntent().getSerializableExtra("container_data");
        Bundle args = getIntent().getBundleExtra("fragment_data");

        if (info != null) {
            setTitle(info.title);
            // On a re-creation the fragment manager restores the fragment itself.
            if (savedInstanceState == null)
                setContentFragment(R.id.container, info.className, info.fragmentTag, args);
        }
    }

    public static class ActivityFragmentInfo implements Serializable {
        public String className;
        public String fragmentTag;
        public String title;
        public int type;

        public ActivityFragmentInfo(String className, String fragmentTag, String title, int type) {
            this.className = className;
            this.fragmentTag = fragmentTag;
            this.title = title;
            this.type = type;
        }
    }
}

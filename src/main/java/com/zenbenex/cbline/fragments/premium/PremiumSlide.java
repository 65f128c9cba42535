/*
 * One page of the premium slideshow: an icon, a title and an optional background colour, each
 * given as a resource id. buildBundle packs the three ids into an arguments Bundle, and
 * onViewCreated reads them back with 0 meaning "not set". With an id of 0 the icon and background
 * keep what the layout defines, and the title is hidden.
 */
package com.zenbenex.cbline.fragments.premium;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import ru.nortevel.cbline.R;

public class PremiumSlide extends Fragment {
    private static final String TITLE_RES_ID = "title_res_id";
    private static final String ICON_RES_ID = "icon_res_id";
    private static final String BG_COLOR_RES_ID = "bg_color_res_id";

    /**
     * Builds the arguments read by onViewCreated. Pass 0 for any resource that should be left at
     * the layout's default; for the title, 0 hides the text.
     */
    public static Bundle buildBundle(
            @StringRes int titleResId,
            @DrawableRes int iconResId,
            @ColorRes int bgColorResId){
        Bundle bundle = new Bundle();

        bundle.putInt(TITLE_RES_ID, titleResId);
        bundle.putInt(ICON_RES_ID, iconResId);
        bundle.putInt(BG_COLOR_RES_ID, bgColorResId);

        return bundle;
    }

    /**
     * Returns a new PremiumSlide with the given arguments attached, not this instance.
     */
    public PremiumSlide create(Context context, Bundle args) {
        return (PremiumSlide) Fragment.instantiate(context, PremiumSlide.class.getName(), args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_premium_slide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView icon = view.findViewById(R.id.icon);
        TextView text = view.findViewById(R.id.title);

        Bundle bundle = getArguments();

        // Without arguments the slide shows the layout exactly as inflated.
        if (bundle != null){
            int iconResId = bundle.getInt(ICON_RES_ID, 0);
            int titleResId = bundle.getInt(TITLE_RES_ID, 0);
            int bgColorRes = bundle.getInt(BG_COLOR_RES_ID, 0);

            // For example, buildBundle(R.string.premium_messages, R.drawable.ic_activate_messages,
            // 0) sets this icon and the title, and leaves the background unchanged.
            if (iconResId != 0){
                icon.setImageDrawable(getResources().getDrawable(iconResId));
            }

            if (titleResId != 0){
                text.setText(titleResId);
            } else {
                // GONE rather than INVISIBLE, so an empty title takes up no space.
                text.setVisibility(View.GONE);
            }

            if (bgColorRes != 0){
                view.setBackgroundColor(getResources().getColor(bgColorRes));
            }
        }
    }
}

/*
 * A RadioGroup of page indicators, one radio button per slide, in which each button's id equals
 * its position. Because of this, checking a page index selects the matching indicator.
 */
package com.zenbenex.cbline.fragments.premium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.nortevel.cbline.R;

public class SlideIndicatorGroup extends RadioGroup {

    public SlideIndicatorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds every indicator from scratch. For example, imageCount 3 and checkPosition 1 produce
     * buttons with ids 0, 1 and 2, and the middle one is checked.
     */
    public void setupImageIndicators(int imageCount, int checkPosition) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.removeAllViews();
        // Each inflation attaches a new indicator to this group; the returned root is this group itself
        for (int index = 0; index < imageCount; index++) {
            RadioGroup imageGroup = (RadioGroup) inflater.inflate(R.layout.image_indicator, this);
            // getChildAt(index) finds the newly added button only because the group was emptied
            // first and each inflation adds exactly one child.
            RadioButton radioButton = (RadioButton) imageGroup.getChildAt(index);
            radioButton.setId(index);
        }
        check(checkPosition);
    }

    public void checkInicator(int position) {
        this.check(position);
    }
}

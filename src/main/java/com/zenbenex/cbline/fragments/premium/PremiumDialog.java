/*
 * Shows a title-less dialog with a SlideView of three premium feature slides and three action
 * buttons, and passes each button press to a PremiumClickListener together with the dialog itself.
 * The button titles come in through the constructor, and they are also stored in the fragment
 * arguments so that a recreated instance can read them back. The listener is never stored in the
 * arguments, so after recreation the buttons do nothing until setPremiumClickListener is called.
 * The close view only dismisses the dialog.
 */
package com.zenbenex.cbline.fragments.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.adapters.ViewPagerAdapter;

import ru.nortevel.cbline.R;

public class PremiumDialog extends DialogFragment {
    /**
     * Argument key under which the constructor saves the button titles and onViewCreated reads
     * them back.
     */
    private static final String TITLES = "titles";
    private String[] titles;
    private PremiumClickListener premiumClickListener;

    /**
     * The titles go into both the field and the arguments: the field serves this instance, and the
     * arguments outlive recreation.
     */
    public PremiumDialog(String[] titles, PremiumClickListener premiumClickListener) {
        this.titles = titles;
        this.premiumClickListener = premiumClickListener;
        Bundle args = new Bundle();
        args.putStringArray(TITLES, titles);
        setArguments(args);
    }

    /**
     * Used when the system recreates the dialog (after a rotation, for one): the titles come back
     * from the arguments, and there is no listener.
     */
    public PremiumDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Drops the dialog's title bar so only the inflated layout is shown; it needs getDialog()
        // to be non-null, as it is when the fragment is shown as a dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.lay_premium_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SlideView slideView = view.findViewById(R.id.slideView);
        View close = view.findViewById(R.id.close);
        Button act1 = view.findViewById(R.id.act1);
        Button act2 = view.findViewById(R.id.act2);
        Button act3 = view.findViewById(R.id.act3);
        // The field is null after the no-argument constructor has run, so the titles are taken
        // from the saved arguments instead.
        if (titles == null)
            titles = getArguments().getStringArray(TITLES);
        // The array needs at least three entries; with fewer, one of these three lines throws
        // ArrayIndexOutOfBoundsException.
        act1.setText(titles[0]);
        act2.setText(titles[1]);
        act3.setText(titles[2]);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.clear();
        // Each slide gets a title string, an icon and a background colour of 0, which PremiumSlide
        // treats as "keep the layout's background".
        Bundle bundle = PremiumSlide.buildBundle(
                R.string.premium_messages,
                R.drawable.ic_activate_messages,
                0);
        adapter.addFragment(Fragment.instantiate(getContext(), PremiumSlide.class.getName()), "messages", bundle);

        bundle = PremiumSlide.buildBundle(
                R.string.premium_private_channels,
                R.drawable.ic_activate_private,
                0);
        adapter.addFragment(Fragment.instantiate(getContext(), PremiumSlide.class.getName()), "messages", bundle);

        bundle = PremiumSlide.buildBundle(
                R.string.premium_no_ads,
                R.drawable.ic_activate_no_ads,
                0);
        adapter.addFragment(Fragment.instantiate(getContext(), PremiumSlide.class.getName()), "messages", bundle);

        // Set only after all three slides are added, so SlideView builds three indicators and,
        // because there is more than one page, starts its automatic page changes.
        slideView.setAdapter(adapter);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        act1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAct1Click();
            }
        });

        act2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAct2Click();
            }
        });

        act3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAct3Click();
            }
        });
    }

    /**
     * Each of these handlers does nothing when no listener is attached, for example after
     * recreation. The dialog stays open either way, and the listener gets the dialog so it can
     * dismiss it.
     */
    protected void onAct3Click() {
        if (premiumClickListener != null) {
            premiumClickListener.onAct3Click(this);
        }
    }

    protected void onAct1Click() {
        if (premiumClickListener != null) {
            premiumClickListener.onAct1Click(this);
        }
    }

    protected void onAct2Click() {
        if (premiumClickListener != null) {
            premiumClickListener.onAct2Click(this);
        }
    }

    /**
     * Lets the host attach a listener again to a dialog that the system has recreated.
     */
    public void setPremiumClickListener(PremiumClickListener premiumClickListener) {
        this.premiumClickListener = premiumClickListener;
    }

    protected void close() {
        dismiss();
    }

    public interface PremiumClickListener {
        void onAct1Click(PremiumDialog dialog);

        void onAct2Click(PremiumDialog dialog);

        void onAct3Click(PremiumDialog dialog);
    }
}

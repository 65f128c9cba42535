/*
 * Shows a title-less dialog with a "watch ads" button, an "activate premium" button and a close
 * view. Each of the first two reports to a PremiumMessagesClickListener, if one is set, and then
 * dismisses the dialog. The close view dismisses the dialog without notifying anyone. Because the
 * listener is held only in a field, a dialog the system recreates has none until
 * setPremiumClickListener is called.
 */
package com.zenbenex.cbline.fragments.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenbenex.cbline.adapters.ViewPagerAdapter;

import ru.nortevel.cbline.R;

public class PremiumMessagesDialog extends DialogFragment {
    /**
     * Null after the no-argument constructor; every callback checks for null before using it.
     */
    private PremiumMessagesClickListener premiumClickListener;

    /**
     * Used when the system recreates the dialog (after a rotation, for one); it has no listener
     * then.
     */
    public PremiumMessagesDialog() {
    }

    public PremiumMessagesDialog(PremiumMessagesClickListener premiumClickListener) {
        this.premiumClickListener = premiumClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the dialog title bar, as PremiumDialog does; getDialog() must be non-null here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.lay_premium_message_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View close = view.findViewById(R.id.close);
        View watchAds = view.findViewById(R.id.watch_ads);
        View activatePremium = view.findViewById(R.id.activate_premium);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.clear();
        Bundle bundle = PremiumSlide.buildBundle(
                R.string.premium_messages,
                R.drawable.ic_activate_messages,
                0);

        watchAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchAdsClick();
            }
        });

        activatePremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActivatePremiumClick();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Queues one more layout pass to run after the current one, so the view is measured again
        // once it is attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestLayout();
            }
        });
    }

    /**
     * The dialog is dismissed whether or not a listener was notified, and only after the listener
     * has been called.
     */
    protected void onWatchAdsClick() {
        if (premiumClickListener != null) {
            premiumClickListener.onWatchAdsClick();
        }
        dismiss();
    }

    protected void onActivatePremiumClick() {
        if (premiumClickListener != null) {
            premiumClickListener.onActivatePremiumClick();
        }
        dismiss();
    }

    public void setPremiumClickListener(PremiumMessagesClickListener premiumClickListener) {
        this.premiumClickListener = premiumClickListener;
    }

    /**
     * Closes the dialog without calling either listener method.
     */
    protected void close() {
        dismiss();
    }

    public interface PremiumMessagesClickListener {
        void onWatchAdsClick();

        void onActivatePremiumClick();
    }
}

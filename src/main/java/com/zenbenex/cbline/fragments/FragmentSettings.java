/*
 * Settings screen with a theme spinner, a disabled mode spinner, switches for roger beep,
 * broadcasting sound, showing location and map use, and entries that open the button settings and
 * profile data screens. Each switch takes its initial state from the talk manager, the channel
 * manager or FragmentChannelMap, and writes every change back straight away. Picking a different
 * theme saves it and restarts the host activity. Results from the profile screen are passed on as
 * the host activity's result.
 */
package com.zenbenex.cbline.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.activities.ActivityAbout;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.channel.FragmentChannelMap;

import ru.nortevel.cbline.R;

public class FragmentSettings extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
        savedInstanceState) {
        return inflater.inflate(R.layout.fmt_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Spinner themeSpinner = view.findViewById(R.id.theme);
        Spinner modeSpinner = view.findViewById(R.id.modeRadioButton);
        buildSpinner(themeSpinner, R.array.themes);
        buildSpinner(modeSpinner, R.array.radio_button_modes);
        // The mode spinner is filled but cannot be changed.
        modeSpinner.setEnabled(false);
        themeSpinner.setSelection(getThemePosition());
        // A Spinner can report its first selection to this listener. onThemeChanged ignores it
        // when the position matches the saved theme, so the activity is not restarted again and
        // again.
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onThemeChanged(position);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        View aboutButton = view.findViewById(R.id.about);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAboutClick();
            }
        });
        // Both buttons get click handlers but stay hidden.
        aboutButton.setVisibility(View.GONE);

        View exitButton = view.findViewById(R.id.exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClick();
            }
        });
        exitButton.setVisibility(View.GONE);

        view.findViewById(R.id.profileSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfileSettingsClick();
            }
        });

        view.findViewById(R.id.buttonsSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonsSettingsClick();
            }
        });

        SwitchCompat rogerBeep = view.findViewById(R.id.roger_beep);
        SwitchCompat broadcastingSound = view.findViewById(R.id.start_broadcasting_sound);
        SwitchCompat useMap = view.findViewById(R.id.use_map);
        SwitchCompat myLoc = view.findViewById(R.id.my_location);
        // Initial states are set before the listeners are attached, so these setChecked calls do
        // not trigger saves.
        rogerBeep.setChecked(ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().isRogerBeepEnabled());
        broadcastingSound.setChecked(ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().isBroadcastingSoundEnabled());
        myLoc.setChecked(ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().isShowLocationEnabled());
        useMap.setChecked(FragmentChannelMap.isMapEnabled(getActivity()));
        rogerBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().saveRogerBeepEnabled(isChecked);
            }
        });
        broadcastingSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().saveBroadcastingSoundEnabled(isChecked);
            }
        });
        myLoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().saveShowLocationEnabled(isChecked);
            }
        });
        useMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FragmentChannelMap.saveMapEnabled(getActivity(), isChecked);
            }
        });
        // When maps are unsupported the switch is hidden, but its stored value is still loaded
        // above.
        if(!ApplicationCBLine.isMapsSupported(getActivity())){
            useMap.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the button settings in a sub-activity with no extra parameters.
     */
    private void onButtonsSettingsClick() {
        Bundle params = null;
        ActivitySubEvented.startSubActivity(getActivity(), FragmentSettingsButtons.class.getName(),
            "settings_button", params, R.string.call_buttons, 0);
    }

    protected void onProfileSettingsClick() {
        Bundle params = null;
        // Request code 777; the result comes back through onActivityResult.
        ActivitySubEvented.startSubActivityForResult(this, 777, FragmentUserData.class.getName(),
            "change_data", params, R.string.my_data, 0);
    }

    protected void onExitClick() {
        startEntrance();
    }

    protected void onAboutClick() {
        Intent intent = new Intent(getActivity(), ActivityAbout.class);
        getActivity().startActivity(intent);
    }

    /**
     * Position 0 maps to theme 0 and any other position maps to 1, so position 2 also gives theme
     * 1. Only when this differs from the current theme is it saved and the activity recreated with
     * its own intent and no transition animation, which applies the new theme.
     */
    protected void onThemeChanged(int position) {
        int themeIndex = (position == 0) ? 0 : 1;
        if (themeIndex != ApplicationCBLine.getInstance().getCurrentTheme()){
            ApplicationCBLine.getInstance().saveTheme(themeIndex);
            // The intent is taken before finish() so the same screen can be started again.
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            startActivity(intent);
        }
    }

    /**
     * Inverse of the mapping in onThemeChanged: theme 0 gives position 0, and any other theme
     * gives position 1.
     */
    private int getThemePosition() {
        return ApplicationCBLine.getInstance().getCurrentTheme() == 0 ?
            0 :
            1;
    }

    private void buildSpinner(Spinner spinner, int arrayResId) {
        ArrayAdapter adapter = new ArrayAdapter<CharSequence>(getActivity(),
            android.R.layout.simple_spinner_item, getResources().getStringArray(arrayResId));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void startEntrance() {
        ActivitySubEvented.startSubActivity(getActivity(), FragmentEntrance.class.getName(),
            "entrance", null, R.string.login, 0);
    }

    /**
     * Every result, whatever its request code, becomes the host activity's result, so that
     * activity's caller sees what the profile screen returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity().setResult(resultCode, data);

    }
}

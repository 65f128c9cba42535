/*
 * Lets the user manage the key codes registered in the talk engine's ButtonActionHandler. The list
 * shows each registered button's name and mode. The add dialog registers the first key press the
 * handler accepts, and each row has a remove control. After a dialog closes and after every
 * removal, the adapter is refilled from the handler's current list, so the handler stays the only
 * source of the data.
 */
package com.zenbenex.cbline.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ButtonActionHandler;
import com.zenbenex.utils.SLog;

import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentSettingsButtons extends Fragment {

    private ButtonsAdapter adapter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
        savedInstanceState) {
        return inflater.inflate(R.layout.fmt_settings_buttons, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddButtonClick();
            }
        });
        ListView buttonsListView = view.findViewById(R.id.buttonsList);
        List<ButtonActionHandler.ButtonData> buttonDataList =
            ApplicationCBLine.getInstance().getTalkEngine().getButtonActionHandler().getButtonList();
        adapter = new ButtonsAdapter(getContext(), buttonDataList);
        buttonsListView.setAdapter(adapter);
        buttonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //no action
            }
        });

    }

    private void onAddButtonClick(){
        // The dialog has only a cancel button; adding happens in the key listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.add_button_message)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Keys the handler does not accept return false, so the dialog's default key
                // handling still runs for them.
                if(ButtonActionHandler.isButtonEnabled(keyCode)){
                    ApplicationCBLine.getInstance().getTalkEngine().getButtonActionHandler().addButton(keyCode);
                    // Dismissing here fires the dismiss listener, which refreshes the list with
                    // the new button.
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Runs however the dialog closes (cancel, dismiss or a captured key), so the list always
        // matches the handler afterwards.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                ButtonActionHandler buttonActionHandler = ApplicationCBLine.getInstance().getTalkEngine()
                    .getButtonActionHandler();
                adapter.clear();
                adapter.addAll(buttonActionHandler.getButtonList());
                adapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Static, so it holds no reference to the fragment and reads the handler through the
     * application instance.
     */
    public static class ButtonsAdapter extends ArrayAdapter<ButtonActionHandler.ButtonData> {

        public ButtonsAdapter(Context context, List<ButtonActionHandler.ButtonData> buttonData) {
            super(context, R.layout.list_item_member, buttonData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ButtonActionHandler.ButtonData button = getItem(position);

            if (convertView == null) {
                // If there's no view to re-use, inflate a brand new view for row
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_button_settings,
                    parent, false);

                // Attached only once, when a row is inflated. The button to remove is read from
                // the view's tag, which is why the tag is reset on every bind below.
                convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonActionHandler.ButtonData button = (ButtonActionHandler.ButtonData)v.getTag();
                        onButtonRemoveClick(button);
                    }
                });
            }
            // Without retagging, a recycled row would remove the button it showed before.
            convertView.findViewById(R.id.remove).setTag(button);

            // Lookup view for data population
            TextView name = convertView.findViewById(R.id.title);

            TextView mode = convertView.findViewById(R.id.subTitle);

            // Populate the data into the template view using the data object
            name.setText(button.getName());
            mode.setVisibility(View.VISIBLE);
            // Each callMode value picks the string for press mode or switch mode.
            switch (button.callMode){
                case ButtonActionHandler.MODE_PRESS:
                    mode.setText(R.string.button_mode_press);
                    break;
                case ButtonActionHandler.MODE_SWITCH:
                    mode.setText(R.string.button_mode_switch);
                    break;
            }

            return convertView;
        }

        /**
         * Removes by key code, then rebuilds the adapter from the handler's list so the rows match
         * what is stored.
         */
        private void onButtonRemoveClick(ButtonActionHandler.ButtonData button) {
            SLog.d("onButtonRemoveClick", "" + button.getName());
            ButtonActionHandler buttonActionHandler = ApplicationCBLine.getInstance().getTalkEngine()
                .getButtonActionHandler();
            buttonActionHandler.removeButton(button.code);
            clear();
            addAll(buttonActionHandler.getButtonList());
            notifyDataSetChanged();

        }
    }

}

/*
 * Keeps a list of hardware key codes, each with a mode fixed by key type when it is added, and
 * saves the list as one string on every change. The owning screen passes key downs and ups to
 * onKeyDown and onKeyUp. These use the mode and the pressedKeys set to decide whether to call the
 * listener's onDown or onUp, and the boolean they return tells the caller whether to consume the
 * key. switchedOn is shared by all switch-mode keys, so one such key can stop talking that another
 * started.
 */
package com.zenbenex.cbline;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns hardware keys chosen by the user into push-to-talk presses. A key in press mode talks while
 * it is held; a key in switch mode (media and headset buttons, which report a click only) starts
 * talking on one press and stops on the next. The chosen keys are kept in shared preferences.
 */
public class ButtonActionHandler {

    /**
     * Saved next to each key in preferences, so these values must stay as they are.
     */
    public static final int MODE_PRESS = 0;
    public static final int MODE_SWITCH = 1;

    private static final String PREFS = "buttons";
    private static final String BUTTONS = "button_list";

    private final SharedPreferences prefs;
    private final ButtonActionHandlerListener listener;
    private final List<ButtonData> buttons = new ArrayList<>();
    /**
     * Keys now held down, so auto-repeated downs are not taken as new presses.
     */
    private final Set<Integer> pressedKeys = new HashSet<>();
    /**
     * Talking was started by a switch-mode key and waits for its next press.
     */
    private boolean switchedOn;

    public ButtonActionHandler(Context context, ButtonActionHandlerListener listener) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.listener = listener;
        load();
    }

    /**
     * Keys the system or the navigation needs (back, home, menu, power and the like) and unknown
     * keys cannot become buttons.
     */
    public static boolean isButtonEnabled(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_SLEEP:
            case KeyEvent.KEYCODE_WAKEUP:
                return false;
            default:
                // The range check also rejects negative codes and codes above the largest the
                // platform defines.
                return keyCode > KeyEvent.KEYCODE_UNKNOWN && keyCode <= KeyEvent.getMaxKeyCode();
        }
    }

    /**
     * Media and headset buttons deliver down and up together when released, so they switch.
     */
    private static int getCallMode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return MODE_SWITCH;
            default:
                return MODE_PRESS;
        }
    }

    /**
     * Adds a key once; adding it again changes nothing. Callers pass only keys that
     * isButtonEnabled accepts.
     */
    public void addButton(int keyCode) {
        if (findButton(keyCode) != null) {
            return;
        }
        // The mode is fixed here, saved, and later read back by load rather than worked out again.
        buttons.add(new ButtonData(keyCode, getCallMode(keyCode)));
        save();
    }

    public void removeButton(int keyCode) {
        ButtonData button = findButton(keyCode);
        if (button != null) {
            buttons.remove(button);
            // Also clears a held state, so a key removed while held is not left marked down.
            pressedKeys.remove(keyCode);
            save();
        }
    }

    /**
     * A copy in the order the keys were added.
     */
    public List<ButtonData> getButtonList() {
        return new ArrayList<>(buttons);
    }

    /**
     * True when the key is a button and the listener handled the press (a channel is connected),
     * so the key is not passed on. Repeats of a held button are consumed without a new press.
     */
    public boolean onKeyDown(int keyCode) {
        ButtonData button = findButton(keyCode);
        if (button == null) {
            return false;
        }
        // add returns false when the code is already held, which is what auto-repeated downs look
        // like.
        if (!pressedKeys.add(keyCode)) {
            return true;
        }
        if (button.callMode == MODE_SWITCH) {
            // Example: headset hook pressed, onDown returns true and switchedOn becomes true;
            // pressed again after release, switchedOn is cleared and onUp stops talking.
            if (switchedOn) {
                switchedOn = false;
                return listener.onUp();
            }
            // If onDown refuses, switchedOn stays false and the next press tries to start again.
            switchedOn = listener.onDown();
            return switchedOn;
        }
        return listener.onDown();
    }

    /**
     * In press mode the release stops talking; in switch mode the release only ends the press.
     */
    public boolean onKeyUp(int keyCode) {
        ButtonData button = findButton(keyCode);
        if (button == null) {
            return false;
        }
        // Removing the key here lets its next down count as a new press.
        boolean wasPressed = pressedKeys.remove(keyCode);
        if (button.callMode == MODE_SWITCH) {
            // Consumed only if this handler saw the matching down; the listener is not called on
            // release.
            return wasPressed;
        }
        // Called even when the down was never seen, for example for a key held while it was being
        // added.
        return listener.onUp();
    }

    private ButtonData findButton(int keyCode) {
        // Returns the first match; addButton keeps codes unique, so there is never more than one.
        for (ButtonData button : buttons) {
            if (button.code == keyCode) {
                return button;
            }
        }
        return null;
    }

    /**
     * Stored as "code:mode" pairs separated by commas.
     */
    private void load() {
        String stored = prefs.getString(BUTTONS, null);
        // Nothing saved, or a saved empty list, leaves the list empty.
        if (TextUtils.isEmpty(stored)) {
            return;
        }
        for (String item : stored.split(",")) {
            String[] parts = item.split(":");
            // Example: "24:0,79:1" loads code 24 in press mode and then 79 in switch mode, keeping
            // that order.
            buttons.add(new ButtonData(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
        }
    }

    private void save() {
        StringBuilder builder = new StringBuilder();
        for (ButtonData button : buttons) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(button.code).append(':').append(button.callMode);
        }
        // The whole list is rewritten on each change.
        prefs.edit().putString(BUTTONS, builder.toString()).apply();
    }

    public interface ButtonActionHandlerListener {
        /**
         * Start talking; true when it did.
         */
        boolean onDown();

        /**
         * Stop talking; true when it did.
         */
        boolean onUp();
    }

    public static class ButtonData {
        public final int code;
        /**
         * MODE_PRESS or MODE_SWITCH.
         */
        public final int callMode;

        public ButtonData(int code, int callMode) {
            this.code = code;
            this.callMode = callMode;
        }

        /**
         * The key's name without the KEYCODE_ prefix, e.g. "VOLUME_UP".
         */
        public String getName() {
            // keyCodeToString gives the bare number for a code it has no name for; that text is
            // returned unchanged.
            String name = KeyEvent.keyCodeToString(code);
            if (name != null && name.startsWith("KEYCODE_")) {
                name = name.substring("KEYCODE_".length());
            }
            return name;
        }
    }
}

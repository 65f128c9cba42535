/*
 * Tells a short press from a long press. onDown schedules onLongClick for one second later on the
 * main looper. onUp cancels that timer and reports onClick, or reports nothing if the long click
 * already fired.
 */
package com.zenbenex.cbline.talk_engine.receivers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ClickDetector {

    private ClickDetectorListener clickDetectorListener;

    public interface ClickDetectorListener {
        void onLongClick(Context context);
        void onClick(Context context);
    }

    private boolean isLongPressed;
    private Handler handler = new Handler(Looper.getMainLooper());


    public ClickDetector(ClickDetectorListener clickDetectorListener){
        this.clickDetectorListener = clickDetectorListener;
    }

    public void onDown(Context context){
        isLongPressed = false;
        // Clears a timer left by an earlier down that had no up, so at most one long click is
        // pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("ClickDetector","onLongClick" + this);
                isLongPressed = true;
                clickDetectorListener.onLongClick(context);
            }
        },1000);

    }

    public void onUp(Context context){
        Log.e("ClickDetector","onUp" + this);
        handler.removeCallbacksAndMessages(null);
        // An up at 400 ms gives onClick; an up at 1200 ms gives nothing, since onLongClick fired
        // at 1000 ms.
        if (!isLongPressed) {
            clickDetectorListener.onClick(context);
        }
        isLongPressed = false;
    }
}

// Stand-in for the animated vector library (kyrie), a small replacement: create() reads the
// animated-vector resource (its android:drawable and its target's animator) for the base image,
// the duration and the colour the animator ends on (valueTo). The drawable shows the base image
// and the animation's progress: the played part, from the left, is drawn in that colour.
package com.github.alexjlockwood.kyrie;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;

public class KyrieDrawable extends Drawable {
    public static final Companion Companion = new Companion();

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_DURATION = 300;

    private final Drawable base;
    private final long totalDuration;
    private final int endColor;
    private long currentPlayTime;

    private KyrieDrawable(Drawable base, long totalDuration, int endColor) {
        this.base = base;
        this.totalDuration = totalDuration;
        this.endColor = endColor;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setCurrentPlayTime(long playTime) {
        long time = Math.max(0, Math.min(playTime, totalDuration));
        if (time != currentPlayTime) {
            currentPlayTime = time;
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        base.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        base.draw(canvas);
        if (totalDuration > 0 && currentPlayTime > 0) {
            Rect r = getBounds();
            // Only the base image, tinted over the played width, is drawn, where Kyrie renders the
            // animated vector's own frame; e.g. 150 of 300 ms on bounds 100 px wide tints the left
            // 50 px.
            float played = r.width() * (currentPlayTime / (float) totalDuration);
            int save = canvas.save();
            canvas.clipRect(r.left, r.top, r.left + played, r.bottom);
            base.setColorFilter(new PorterDuffColorFilter(endColor, PorterDuff.Mode.SRC_IN));
            base.draw(canvas);
            base.setColorFilter(null);
            canvas.restoreToCount(save);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return base.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return base.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        base.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        base.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static final class Companion {
        private Companion() {
        }

        // Reads the project's animated vectors: an android:drawable and one target whose animator
        // is a single objectAnimator with a duration and a colour valueTo.
        public KyrieDrawable create(Context context, int resId) {
            Resources res = context.getResources();
            XmlResourceParser vector = res.getXml(resId);
            XmlResourceParser animator = null;
            try {
                nextStartTag(vector);
                int drawableRes = vector.getAttributeResourceValue(ANDROID_NS, "drawable", 0);
                nextStartTag(vector);
                animator = res.getAnimation(vector.getAttributeResourceValue(ANDROID_NS, "animation", 0));
                nextStartTag(animator);
                long duration = animator.getAttributeIntValue(ANDROID_NS, "duration", DEFAULT_DURATION);
                int endColor = animator.getAttributeIntValue(ANDROID_NS, "valueTo", 0);
                return new KyrieDrawable(context.getDrawable(drawableRes).mutate(), duration, endColor);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot read animated vector " + res.getResourceName(resId), e);
            } finally {
                vector.close();
                if (animator != null) {
                    animator.close();
                }
            }
        }

        private void nextStartTag(XmlResourceParser parser) throws Exception {
            while (parser.next() != XmlPullParser.START_TAG) {
            }
        }
    }
}

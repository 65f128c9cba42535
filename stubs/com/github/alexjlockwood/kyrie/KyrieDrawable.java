// Stand-in for the animated vector library (kyrie), a small replacement: create() reads the
// animated-vector resource (its android:drawable and the animators of its targets) for the base
// image and the total duration (start offsets, durations, repeats, sets together or in sequence).
// The drawable shows the base image and the animation's progress: the played part, from the left,
// is drawn in the colour the animators end on (their fillColor/strokeColor valueTo).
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
    private static final long DEFAULT_DURATION = 300;

    private final Drawable base;
    private final long totalDuration;
    private final Integer endColor;
    private long currentPlayTime;

    private KyrieDrawable(Drawable base, long totalDuration, Integer endColor) {
        this.base = base;
        this.totalDuration = totalDuration;
        this.endColor = endColor;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public long getCurrentPlayTime() {
        return currentPlayTime;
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
        if (base != null) {
            base.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (base == null) {
            return;
        }
        base.draw(canvas);
        if (endColor != null && totalDuration > 0 && currentPlayTime > 0) {
            Rect r = getBounds();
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
        return base != null ? base.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return base != null ? base.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (base != null) {
            base.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (base != null) {
            base.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static final class Companion {
        private Companion() {
        }

        public KyrieDrawable create(Context context, int resId) {
            Resources res = context.getResources();
            int drawableRes = 0;
            long total = 0;
            Integer[] endColor = new Integer[1];
            XmlResourceParser parser = res.getXml(resId);
            try {
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("animated-vector".equals(parser.getName())) {
                        drawableRes = parser.getAttributeResourceValue(ANDROID_NS, "drawable", 0);
                    } else if ("target".equals(parser.getName())) {
                        int animRes = parser.getAttributeResourceValue(ANDROID_NS, "animation", 0);
                        if (animRes != 0) {
                            total = Math.max(total, readAnimator(context, animRes, endColor));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot read animated vector " + res.getResourceName(resId), e);
            } finally {
                parser.close();
            }
            Drawable base = drawableRes != 0 ? context.getDrawable(drawableRes).mutate() : null;
            return new KyrieDrawable(base, total, endColor[0]);
        }

        private long readAnimator(Context context, int animRes, Integer[] endColor) throws Exception {
            XmlResourceParser parser = context.getResources().getAnimation(animRes);
            try {
                int event;
                while ((event = parser.next()) != XmlPullParser.START_TAG) {
                    if (event == XmlPullParser.END_DOCUMENT) {
                        return 0;
                    }
                }
                return readElement(context, parser, endColor);
            } finally {
                parser.close();
            }
        }

        // Reads the element at the parser (a set or an animator) with its children; returns its
        // length in ms and leaves the parser on its end tag.
        private long readElement(Context context, XmlResourceParser parser, Integer[] endColor) throws Exception {
            String name = parser.getName();
            boolean isSet = "set".equals(name);
            boolean sequential = isSet && parser.getAttributeIntValue(ANDROID_NS, "ordering", 0) == 1;
            long own = 0;
            if (!isSet) {
                long duration = parser.getAttributeIntValue(ANDROID_NS, "duration", (int) DEFAULT_DURATION);
                long offset = parser.getAttributeIntValue(ANDROID_NS, "startOffset", 0);
                int repeat = parser.getAttributeIntValue(ANDROID_NS, "repeatCount", 0);
                own = offset + duration * (repeat > 0 ? repeat + 1 : 1);
                readColor(context, parser, endColor);
            }
            long children = 0;
            int depth = parser.getDepth();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("propertyValuesHolder".equals(parser.getName())) {
                    readColor(context, parser, endColor);
                    continue;
                }
                long child = readElement(context, parser, endColor);
                children = sequential ? children + child : Math.max(children, child);
            }
            return Math.max(own, children);
        }

        private void readColor(Context context, XmlResourceParser parser, Integer[] endColor) {
            String property = parser.getAttributeValue(ANDROID_NS, "propertyName");
            if (!"fillColor".equals(property) && !"strokeColor".equals(property)) {
                return;
            }
            if (parser.getAttributeValue(ANDROID_NS, "valueTo") == null) {
                return;
            }
            int ref = parser.getAttributeResourceValue(ANDROID_NS, "valueTo", 0);
            endColor[0] = ref != 0 ? context.getColor(ref) : parser.getAttributeIntValue(ANDROID_NS, "valueTo", 0);
        }
    }
}

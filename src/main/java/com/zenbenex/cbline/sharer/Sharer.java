/*
 * Builds and launches plain-text ACTION_SEND share intents. shareBroadcast shows the system
 * chooser over every app that can receive the intent. The shareCustom variants query the
 * activities that handle a text/plain send, keep those whose lowercased package or activity name
 * contains the given string, and open a chooser limited to them. isSharingAvailable applies the
 * same test and returns whether anything matched, and createShareIntent fills the extras from
 * ShareData.
 */
package com.zenbenex.cbline.sharer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Sharer {

    public static void shareBroadcast(Context context, ShareData data, String title) {
        Intent chooser = Intent.createChooser(createShareIntent(data), title);
        context.startActivity(chooser);
    }

    /**
     * Matching is a substring test against lowercased names, so packageName should be lowercase.
     * For example, "chat" matches both "org.sample.chat" and "org.sample.chatlite".
     */
    public static void shareCustom(Context context, String packageName, ShareData data, CharSequence title) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent templateIntent = new Intent(Intent.ACTION_SEND);
        templateIntent.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(templateIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // A fresh intent is built for every resolved activity, but only the matching ones
                // are kept.
                Intent shareIntent = createShareIntent(data);
                if (resolveInfo.activityInfo.packageName.toLowerCase().contains(packageName) ||
                        resolveInfo.activityInfo.name.toLowerCase().contains(packageName)) {
                    shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShareIntents.add(shareIntent);
                }
            }
            if (targetedShareIntents.size() > 0) {
                // The first target becomes the chooser's main intent and the rest go in
                // EXTRA_INITIAL_INTENTS, which is empty when only one matched. With no match,
                // nothing is started and the caller is not told.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
            }
        }
    }

    /**
     * Each match gets its own copy of the caller's Intent, set to that target's package.
     */
    public static void shareCustom(Context context, String packageName, Intent data, CharSequence title) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent templateIntent = new Intent(Intent.ACTION_SEND);
        templateIntent.setType("text/plain");
        // The text/plain template only selects the candidate targets; what gets sent is a copy of
        // the caller's intent, which may differ in action or type.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(templateIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                if (resolveInfo.activityInfo.packageName.toLowerCase().contains(packageName) ||
                        resolveInfo.activityInfo.name.toLowerCase().contains(packageName)) {
                    Intent shareIntent = new Intent(data);
                    shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShareIntents.add(shareIntent);
                }
            }
            if (targetedShareIntents.size() > 0) {
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
            }
        }
    }

    /**
     * Returns true on the first match, using the same test as shareCustom, so callers can check
     * before offering that target.
     */
    public static boolean isSharingAvailable(Context context, String packageName) {
        Intent templateIntent = new Intent(Intent.ACTION_SEND);
        templateIntent.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(templateIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                if (resolveInfo.activityInfo.packageName.toLowerCase().contains(packageName) ||
                        resolveInfo.activityInfo.name.toLowerCase().contains(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null fields are left out of the intent; the type is always text/plain.
     */
    public static Intent createShareIntent(ShareData data) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        if (data.title != null) {
            share.putExtra(Intent.EXTRA_TITLE, data.title);
        }
        if (data.subject != null) {
            share.putExtra(Intent.EXTRA_SUBJECT, data.subject);
        }
        if (data.message != null) {
            share.putExtra(Intent.EXTRA_TEXT, data.message);
        }
        return share;
    }

    /**
     * Needs the exact package name, unlike the substring matching above; only
     * NameNotFoundException maps to false.
     */
    public static boolean isPackageExisted(Context c, String targetPackage) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static class ShareData {
        public String title;
        public String message;
        public String subject;

        /**
         * The parameter order is title, subject, message, which differs from the field order.
         */
        public ShareData(String title, String subject, String message) {
            this.title = title;
            this.message = message;
            this.subject = subject;
        }
    }
}

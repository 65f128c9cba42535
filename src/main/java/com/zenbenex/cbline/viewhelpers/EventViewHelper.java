/*
 * Binds one event row. getEventView inflates the layout once and keeps an EventViewHelper in the
 * row's tag to hold the child views it looked up. The title is filled from the event's message,
 * the description from a localized string chosen by event type, and the picture from the event's
 * image URL, with the layout's own drawable as the placeholder.
 */
package com.zenbenex.cbline.viewhelpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbenex.cbline.domain.models.EventData;
import com.squareup.picasso.Picasso;

import ru.nortevel.cbline.R;

public class EventViewHelper {

    private final Drawable defaultDrawable;
    private TextView title;
    private TextView description;
    private TextView lastActivity;
    private ImageView image;

    public EventViewHelper(View view) {
        this.title = view.findViewById(R.id.title);
        this.description = view.findViewById(R.id.description);
        this.lastActivity = view.findViewById(R.id.last_activity);
        this.image = view.findViewById(R.id.userpic);
        this.defaultDrawable = image.getDrawable(); // used as the image placeholder
    }

    public static View getEventView(int viewId, View view, ViewGroup viewGroup, EventData event) {
        Context context = viewGroup.getContext();
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(viewId, viewGroup, false);
            view.setTag(new EventViewHelper(view));
        }
        EventViewHelper viewHelper = (EventViewHelper) view.getTag();
        String imgUrl;
        if (event != null) {
            viewHelper.title.setText(event.message);
            // Picasso rejects an empty or blank path; null shows the placeholder.
            imgUrl = event.img == null || event.img.trim().isEmpty() ? null : event.img;
            viewHelper.description.setText(event.type);
            // Starts empty, so a type that matches none of the cases clears the description
            // instead of keeping the raw type written just above.
            String descr = "";
            switch (event.type) {
                case EventData.EVENT_TYPE_CHANNEL_INVITATION: {
                    descr = context.getString(R.string.channel_invitation);
                    break;
                }
                case EventData.EVENT_TYPE_CHANNEL_REQUEST: {
                    descr = context.getString(R.string.channel_request);
                    break;
                }
                case EventData.EVENT_TYPE_CHANNEL_APPROVAL : {
                    descr = context.getString(R.string.channel_approval);
                    break;
                }
            }
            viewHelper.description.setText(descr);
        } else {
            // A null event clears both texts and shows only the placeholder, since the recycled
            // row may still hold another event's data.
            viewHelper.title.setText("");
            viewHelper.description.setText("");
            imgUrl = null;
        }
        // Runs for both branches, so the image always matches the current event, or is reset when
        // there is none.
        Picasso.get().load(imgUrl).placeholder(viewHelper.defaultDrawable).into(viewHelper.image);
        return view;
    }


}

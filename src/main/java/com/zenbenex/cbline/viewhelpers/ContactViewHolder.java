/*
 * Holds the child views of one contact row in a RecyclerView and fills them in setup. The title
 * highlights each place where the search text starts the name or one of its words. The avatar
 * loads from the item's URL, with a round initials drawable as the placeholder. The row and its
 * options button report the bound item to the listeners passed in, and the options button is shown
 * only when a menu listener is given.
 */
package com.zenbenex.cbline.viewhelpers;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import ru.nortevel.cbline.R;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView description;
    private final ImageView image;
    /**
     * Built once from the colour resource and reused as the template for every highlight span.
     */
    private final ForegroundColorSpan selectionSpan;
    private final ImageView options;
    private final Drawable placeholder;
    private final TextView lastActivity;
    private final int selectionColor;

    public static class ContactViewModel {
        public String img;
        public String name;
        public String description;
        public String lastActivity;
        public long id;
        public long channelId = -666;
        public String phone;
        public boolean available = true;
        public ContactViewModel() {
        }
    }

    public ContactViewHolder(View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.title);
        this.description = itemView.findViewById(R.id.description);
        this.image = itemView.findViewById(R.id.image);
        this.lastActivity = itemView.findViewById(R.id.last_activity);
        this.selectionColor = itemView.getContext().getResources().getColor(R.color.ab_color);
        this.selectionSpan = new ForegroundColorSpan(selectionColor);
        this.options = itemView.findViewById(R.id.options);
        this.placeholder = this.image.getDrawable();
    }

    /**
     * suggestion is looked up in the lower-cased name; activated sets the row's activated state.
     */
    public void setup(final ContactViewModel item, String suggestion, boolean activated, final OnItemClickListener<ContactViewModel> onClickListener, final OnItemViewClickListener<ContactViewModel> menuClickListener) {
        if (!TextUtils.isEmpty(suggestion) && item.name != null) {
            String lowerCaseName = item.name.toLowerCase(Locale.getDefault());

            try {
                String query = "" + suggestion;
                // Offsets found in the lower-cased copy are applied to the original name.
                int i = lowerCaseName.indexOf(query, 0);
                SpannableStringBuilder builder = new SpannableStringBuilder(item.name);
                // highlight matches at the start of the name or of a word, each with its own span
                while (i == 0 || (i > 0 && lowerCaseName.substring((i - 1), i).equals(" "))) {
                    // CharacterStyle.wrap returns a new object each time. Setting the same span
                    // object twice would move its range instead of adding a second highlight.
                    builder.setSpan(CharacterStyle.wrap(selectionSpan), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = lowerCaseName.indexOf(query, i + 1);
                }
                this.title.setText(builder);
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().log("span crash on name \"" + lowerCaseName + "\" and search \"" + suggestion + "\"");
                FirebaseCrashlytics.getInstance().recordException(e);
                this.title.setText(item.name);
            }

        } else {
            this.title.setText(item.name);
        }

        this.description.setText(item.description);

        this.lastActivity.setVisibility(TextUtils.isEmpty(item.lastActivity) ? View.GONE : View.VISIBLE);
        this.lastActivity.setText(item.lastActivity);

        int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.member_userpic_size);
        String name = TextUtils.isEmpty(item.name) ? "" : item.name;
        // Example: "Anna Smith" gives "AS". The circle's colour is derived from the initials, so
        // equal initials share a colour, and an empty name gives a circle with no letters.
        StringBuilder initials = getInitials(name);
        TextDrawable placeholderDrawable = TextDrawable.builder().beginConfig().width(size).height(size).endConfig().buildRound(initials.toString(),
                ColorGenerator.MATERIAL.getColor(initials.toString()));

        // Picasso rejects an empty or blank path; null shows the placeholder.
        String imgUrl = item.img == null || item.img.trim().isEmpty() ? null : item.img;
        Picasso.get().load(imgUrl).placeholder(placeholderDrawable).into(this.image);

        // The listener captures the item of this call. It is set only when one is given.
        if (onClickListener != null)
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onItemClick(item);
                }
            });

        if (menuClickListener != null)
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuClickListener.onItemClick(v, item);
                }
            });
        // The options button is hidden whenever there is no menu listener to receive its click.
        options.setVisibility(menuClickListener == null ? View.GONE : View.VISIBLE);
        itemView.setActivated(activated);
    }

    private StringBuilder getInitials(String name) {
        // Splitting on a single space leaves empty pieces where there are repeated spaces, and
        // these are skipped, so "Anna  Smith" still gives "AS".
        String[] namePieces = name.split(" ");
        StringBuilder initials = new StringBuilder();
        for (String namePiece : namePieces) {
            if (namePiece.length() > 0)
                initials.append(namePiece.substring(0, 1));
        }
        return initials;
    }

}

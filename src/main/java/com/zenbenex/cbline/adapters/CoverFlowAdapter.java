/*
 * Supplies cover-flow cells from a list of CoverItems, each drawn with the gallery_item layout:
 * Picasso loads the item's image and a text view is shown only for user items that have no image.
 * As a DataPageAdapter it accepts appended pages and refreshes the view once per page.
 */
package com.zenbenex.cbline.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.models.ImageData;
import com.zenbenex.datapager.DataPageAdapter;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import ru.nortevel.cbline.R;

public class CoverFlowAdapter extends ArrayAdapter<CoverFlowAdapter.CoverItem> implements DataPageAdapter<CoverFlowAdapter.CoverItem> {

    private DataProvider dataProvider;

    public CoverFlowAdapter(Context context, List<CoverItem> list, DataProvider dataProvider) {
        super(context, R.layout.gallery_item, list);

        this.dataProvider = dataProvider;
    }


    public static class CoverItem implements Serializable {
        public static final int USER_ITEM = 0;
        public static final int SERVICE_ITEM = 1;
        public static final int CURRENT_ITEM = 2;

        /**
         * One of the three constants above; it is returned as the view type, so it must stay in
         * 0..2.
         */
        public int type;

        public long id;
        public String img;

        /**
         * Items built from image data are always service items and carry its id and image.
         */
        public CoverItem(ImageData imageData) {

            this.type = SERVICE_ITEM;

            this.id = imageData.id;
            this.img = imageData.img;
        }

        public CoverItem(int type) {
            this.type = type;
        }

        public CoverItem(int type, String img) {
            this.type = type;
            this.img = img;
        }
    }

    @Override
    public int getItemViewType(int position){
        CoverItem item = getItem(position);
        return item.type;
    }

    @Override
    public int getViewTypeCount(){
        // Must match the three type constants, since getItemViewType returns type directly.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, parent, false);
        }



        CoverItem item = getItem(position);

        ImageView img = convertView.findViewById(R.id.image);
        Picasso.get().load(item.img).into(img);


        TextView text = convertView.findViewById(R.id.text);

        // Example: a user item with an empty image keeps the text visible; a user item with an
        // image is shown here, then hidden again below.
        switch(item.type){
            case CoverItem.USER_ITEM:
                text.setVisibility(View.VISIBLE);
                break;

            case CoverItem.SERVICE_ITEM:
            case CoverItem.CURRENT_ITEM:
                text.setVisibility(View.INVISIBLE);
                break;
        }

        // TextUtils.isEmpty is true for both null and the empty string.
        if(!TextUtils.isEmpty(item.img)) {
            text.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not the items' own id fields.
        return position;
    }

    @Override
    public void onDataAppended(Collection<CoverItem> collection) {
        // Auto-notify is off while adding so the list view is told of the change once, not once
        // per item.
        setNotifyOnChange(false);
        for(CoverItem item: collection){
            add(item);
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }
}

/*
 * Builds eight decreasing coverage radii from a channel's coverage value. It shows them in the
 * Spinner that is the distance menu item's action view, and remembers the chosen index per channel
 * id in SharedPreferences. createItems, run by the constructor, fills items and reads the saved
 * index; onCreateOptionsMenu then binds the spinner and restores that index. Picking an entry
 * saves its position and calls AreaFilterListener only when the area changes. The static
 * getCurrentArea returns the same saved choice without an instance or a menu.
 */
package com.zenbenex.cbline.fragments.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.models.AreaData;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.NameIdData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class FilterAreaPresenter {

    protected AreaData filterArea;
    protected NameIdData filterLanguage;
    protected String keyWord = "";
    private Spinner areaSpinner;
    /**
     * Saved spinner index for the current channel; readers clamp or range-check it against items.
     */
    private int defaultPosition = 0;
    private Context context;
    private AreaFilterListener areaFilterListener;
    private ChannelBaseData channelData;
    private MenuItem distanceItem;
    private ProviderRequest filtersAreaRequest;
    private ProviderRequest filtersLanguageRequest;

    public FilterAreaPresenter(Context context, ChannelBaseData channelData, AreaFilterListener areaFilterListener) {
        this.context = context;
        this.areaFilterListener = areaFilterListener;
        createItems(channelData);
    }

    /**
     * Can be called again for another channel: it rebuilds items and reloads that channel's saved
     * index, but it does not touch a spinner that is already bound.
     */
    public void createItems(ChannelBaseData channelData) {
        this.channelData = channelData;
        items = createAreaItems(channelData);
        defaultPosition = getChannelCoveragePosition(context, channelData.id);
    }

    public void onStart() {

    }

    /**
     * Prints at most three decimals and no grouping, so 50000 / 1000 prints as "50".
     */
    private static NumberFormat nf = new DecimalFormat("##.###");

    /**
     * Each step divides coverage by 4^i and rounds down to the leading digit times a power of ten.
     * For coverage 50000: i=0 gives 50000 ("50 km"); i=1 gives factor 12500 and step 10000, so
     * 10000 ("10 km"); i=2 gives factor 3125 and step 1000, so 3000 ("3 km").
     */
    private static List<AreaData> createAreaItems(ChannelBaseData channelData) {
        List<AreaData> items = new ArrayList<>();
        long maxValue = channelData.coverage;
        for (int i = 0; i < 8; i++) {
            AreaData data = new AreaData();
            double factor = maxValue * 1. / pow(4, i);
            // Largest power of ten not above factor: floor(log10(12500)) is 4, giving 10000.
            long stepValue = pow(10, (int) Math.floor(Math.log10(factor)));
            // The integer division keeps only the leading digit: 12500 / 10000 * 10000 = 10000.
            double newInt = (long) factor / stepValue * stepValue;
            data.coverage = (float) newInt;
            data.name = nf.format(newInt / 1000) + " km";
            data.id = (long) newInt;
            items.add(data);
        }
        return items;
    }

    /**
     * Integer power by squaring, for n >= 0: pow(4, 3) = 4 * pow(16, 1) = 64, and pow(10, 4) =
     * pow(100, 2) = pow(10000, 1) = 10000. Long arithmetic wraps silently on overflow.
     */
    static long pow(long x, int n) {
        if (n == 0) return 1;
        if (n == 1) return x;
        if (n % 2 == 0) return pow(x * x, n / 2);
        return x * pow(x * x, n / 2);
    }

    /**
     * Clamps the saved index to the last entry, so a saved 9 with 8 items gives index 7; returns
     * null only when items is empty.
     */
    public AreaData getCurrentArea() {
        if (items == null || items.size() <= 0) return null;
        return items.get(Math.min(defaultPosition, items.size()-1));
    }

    /**
     * Rebuilds the list and reads the same preference, so for a given channel it matches the
     * instance result without a menu.
     */
    public static AreaData getCurrentArea(Context context, ChannelBaseData channelData) {
        List<AreaData> items = createAreaItems(channelData);
        if (items == null || items.size() <= 0) return null;
        return items.get(Math.min(getChannelCoveragePosition(context, channelData.id), items.size() - 1));
    }

    public void onStop() {
        if (filtersLanguageRequest != null) {
            filtersLanguageRequest.cancel();
        }
        if (filtersAreaRequest != null) {
            filtersAreaRequest.cancel();
        }
    }

    /**
     * Field initializers run before the constructor body, so createItems in the constructor
     * replaces this empty list.
     */
    List<AreaData> items = new ArrayList<>();

    /**
     * Reads distanceItem, so onCreateOptionsMenu has to assign it first. The saved index is
     * applied only after the listener is attached, so the listener is in place when that selection
     * is reported.
     */
    protected void setupSpinner(MenuItem item) {
        areaSpinner = setupSpinnerArea(item, items);
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (channelData != null) {
                    // Persisted per channel id, so the next createItems for this channel restores
                    // the same entry.
                    saveChannelCoveragePosition(context, channelData.id, position);
                }
                AreaData filterArea = (AreaData) adapterView.getSelectedItem();
                if (filterArea != null) {
                    setFilterArea(filterArea);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        distanceItem.setVisible(true);
        // setupSpinnerArea has already selected index 0, so only positions 1 to size-1 need
        // applying here.
        if (defaultPosition > 0 && defaultPosition < items.size()) {
            if (areaSpinner != null) {
                areaSpinner.setSelection(defaultPosition);
            }
        }
    }

    /**
     * Uses AreaData.equals, so picking the same area again does not notify the listener; the first
     * area always notifies.
     */
    private void setFilterArea(AreaData filterArea) {
        boolean new_one = this.filterArea == null || !this.filterArea.equals(filterArea);
        this.filterArea = filterArea;
        if (new_one) {
            areaFilterListener.onAreaFilter(filterArea);
        }
    }

    /**
     * Opens the spinner's dropdown as if it were tapped; does nothing when the action view is not
     * a Spinner.
     */
    private void showSpinner(MenuItem item) {
        View view = item.getActionView();
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.performClick();
        }
    }

    /**
     * The distance item is pinned to the bar, its dropdown opens, and true consumes the event. Any
     * other item is set back to show-if-room and false is returned so other handlers can take it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.distance: {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showSpinner(item);
                return true;
            }
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return false;
    }

    private void setDistanceVisibility(boolean visible) {
        if (distanceItem != null) {
            distanceItem.setVisible(visible);
        }
    }

    /**
     * The item is hidden first, and setupSpinner makes it visible again once the spinner is bound.
     */
    public void onCreateOptionsMenu(Menu menu) {
        distanceItem = menu.findItem(R.id.distance);
        channelData = channelData;
        setDistanceVisibility(false);
        if (distanceItem != null) {
            setupSpinner(distanceItem);
        }
    }

    private static void saveChannelCoveragePosition(Context context, long id, int position) {
        // Keys are per channel, so channel id 42 uses "position_42" in the "coverage_position"
        // file; a channel with nothing saved reads 0.
        getPrefs(context).edit().putInt("position_" + id, position).apply();
    }

    private static int getChannelCoveragePosition(Context context, long id) {
        return getPrefs(context).getInt("position_" + id, 0);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("coverage_position", Context.MODE_PRIVATE);
    }

    private Spinner setupSpinner(MenuItem item, List<NameIdData> items) {
        View badgeLayout = item.getActionView();
        if (badgeLayout != null && badgeLayout instanceof Spinner && items != null) {
            Spinner spinner = (Spinner) badgeLayout;
            ArrayAdapter<NameIdData> adapter = new ArrayAdapter<NameIdData>(context, R.layout.ab_simple_spinner_item, items) {

            };
            adapter.setDropDownViewResource(R.layout.ab_simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(0, false);
            return spinner;
        }
        return null;
    }

    /**
     * ArrayAdapter shows each entry's toString text. Returns null when there is no action view,
     * when the view is not a Spinner, or when items is null.
     */
    private Spinner setupSpinnerArea(MenuItem item, List<AreaData> items) {
        View badgeLayout = item.getActionView();
        if (badgeLayout != null && badgeLayout instanceof Spinner && items != null) {
            Spinner spinner = (Spinner) badgeLayout;
            ArrayAdapter<AreaData> adapter = new ArrayAdapter<AreaData>(context, R.layout.ab_simple_spinner_item, items) {

            };
            adapter.setDropDownViewResource(R.layout.ab_simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(0, false);
            return spinner;
        }
        return null;
    }

    public interface AreaFilterListener {
        void onAreaFilter(AreaData filterArea);
    }

}

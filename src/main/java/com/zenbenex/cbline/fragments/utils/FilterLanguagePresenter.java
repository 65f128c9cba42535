/*
 * Loads the language list from DataProvider once and shows it upper-cased in the Spinner that is
 * the language menu item's action view. The chosen language is reported through
 * LanguageFilterListener. Both onCreateOptionsMenu and onStart call updateSpinner, which does
 * nothing until the menu item is known, fetches the list on first use and reuses the cached list
 * after that. The selected index is kept under one preference key; when none is stored, the entry
 * that matches the device locale's language is picked. onStop cancels a pending fetch.
 */
package com.zenbenex.cbline.fragments.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.models.AreaData;
import com.zenbenex.cbline.domain.models.NameIdData;

import java.util.List;
import java.util.Locale;

import ru.nortevel.cbline.R;

public class FilterLanguagePresenter {

    public static final String TAG = "FilterLanguagePresenter";
    protected AreaData filterArea;
    protected NameIdData filterLanguage;
    protected String keyWord = "";
    private Spinner languageSpinner;
    private Context context;
    private LanguageFilterListener languageFilterListener;
    private MenuItem languageItem;
    /**
     * Latest fetch, kept so that onStop can cancel it.
     */
    private ProviderRequest filtersLanguageRequest;
    /**
     * Cached after the first response; null means no list has arrived yet.
     */
    private List<NameIdData> languages;
    private DataProvider dataProvider;

    public FilterLanguagePresenter(Context context, DataProvider dataProvider, LanguageFilterListener languageFilterListener) {
        this.context = context;
        this.dataProvider = dataProvider;
        this.languageFilterListener = languageFilterListener;
    }

    public void onStop() {
        if (filtersLanguageRequest != null) {
            filtersLanguageRequest.cancel();
        }
    }

    public void onStart() {
        updateSpinner();
    }


    private void updateSpinner() {
        // onStart may run before onCreateOptionsMenu has found the item; onCreateOptionsMenu calls
        // this again once the item is known.
        if (languageItem == null) {
            return;
        }
        if (languages == null) {
            filtersLanguageRequest =
                    dataProvider.getLanguageFilters(new DataProvider.DataListener<List<NameIdData>>() {
                        @Override
                        public void onResponse(List<NameIdData> items) {
                            onLanguageFilter(items);
                        }
                    }, new ToastedErrorHandler(context));
        } else {
            onLanguageFilter(languages);
        }
    }

    /**
     * Names are upper-cased in place on the cached list; running this again on that list changes
     * nothing.
     */
    protected void onLanguageFilter(List<NameIdData> items) {
        this.languages = items;
        for (NameIdData item : items) {
            item.name = item.name.toUpperCase();
        }
        languageSpinner = setupSpinner(languageItem, items);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                NameIdData filterLanguage = (NameIdData) adapterView.getSelectedItem();
                if (filterLanguage != null) {
                    setLanguageArea(filterLanguage);
                    saveLanguageItemPosition(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Applies the restored selection right away so the listener gets the first language. The
        // equality check in setLanguageArea stops a later spinner callback for the same item from
        // reporting it twice.
        NameIdData filterLanguage = (NameIdData) languageSpinner.getSelectedItem();
        if (filterLanguage != null) {
            setLanguageArea(filterLanguage);
        }
        // The item becomes visible only after the list has arrived and been bound.
        languageItem.setVisible(true);
    }

    private void setLanguageArea(NameIdData filterLanguage) {
        // By the equals contract, x.equals(null) is false, so the first language always notifies.
        if (!filterLanguage.equals(this.filterLanguage)) {
            this.filterLanguage = filterLanguage;
            languageFilterListener.onLanguageFilter(filterLanguage);
        }
    }

    /**
     * Opens the spinner's dropdown as if it were tapped; does nothing when the action view is not
     * a Spinner.
     */
    protected void setupSpinner(MenuItem item) {
        View view = item.getActionView();
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.performClick();
        }
    }

    /**
     * The language item is pinned to the bar and its dropdown opens; any other item goes back to
     * show-if-room and false lets other handlers take it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.language: {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                setupSpinner(item);
                return true;
            }
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return false;
    }

    private void setLanguageVisibility(boolean visible) {
        if (languageItem != null) {
            languageItem.setVisible(visible);
        }
    }

    public void onCreateOptionsMenu(Menu menu) {
        languageItem = menu.findItem(R.id.language);
        updateSpinner();
    }

    private Spinner setupSpinner(MenuItem item, List<NameIdData> items) {
        View badgeLayout = item.getActionView();
        if (badgeLayout != null && badgeLayout instanceof Spinner && items != null) {
            Spinner spinner = (Spinner) badgeLayout;
            ArrayAdapter<NameIdData> adapter = new ArrayAdapter<>(context, R.layout.ab_simple_spinner_item, items);
            adapter.setDropDownViewResource(R.layout.ab_simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // -1 means nothing was saved, so the locale match is used. The result is clamped, so a
            // saved 5 with 3 languages selects index 2.
            int position = loadLanguageItemPosition();
            if (position < 0) {
                position = calcDefaultPosition(items);
            }
            spinner.setSelection(Math.min(position, items.size() - 1), false);
            return spinner;
        }
        return null;
    }

    /**
     * Names are upper-case by this point, so each is lower-cased for the compare with the locale's
     * lower-case language code: "EN" matches "en". Falls back to index 0 when no entry matches.
     */
    private int calcDefaultPosition(List<NameIdData> items) {
        Log.e(TAG, "" + items);
        String lang = Locale.getDefault().getLanguage();
        Log.e(TAG, "" + lang);
        int pos = 0;
        for (NameIdData item : items) {
            if (item.name.toLowerCase().equals(lang)) {
                return pos;
            }
            pos++;
        }
        return 0;
    }

    private void saveLanguageItemPosition(int position) {
        // A single "lang_pos" key in "language_filter", shared by every channel, unlike the
        // per-channel area positions.
        getPrefs().edit().putInt("lang_pos", position).apply();
    }

    private int loadLanguageItemPosition() {
        return getPrefs().getInt("lang_pos", -1);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("language_filter", Context.MODE_PRIVATE);
    }

    public interface LanguageFilterListener {
        void onLanguageFilter(NameIdData filterLanguage);
    }

}

/*
 * Debounces typing in the search action view and reports the keyword once it settles.
 * onCreateOptionsMenu attaches this presenter as the query listener. Each text change cancels the
 * pending check and schedules a new one 200 ms later, so only the last text of a burst is
 * considered. That text reaches KeywordFilterListener only when it differs from the last reported
 * keyword.
 */
package com.zenbenex.cbline.fragments.utils;

import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.zenbenex.cbline.domain.models.AreaData;
import com.zenbenex.cbline.domain.models.NameIdData;
import com.zenbenex.utils.SLog;

import ru.nortevel.cbline.R;

public class FilterKeywordPresenter implements SearchView.OnQueryTextListener {

    protected AreaData filterArea;
    protected NameIdData filterLanguage;
    /**
     * Last reported keyword; it starts empty, so an empty first query is not reported.
     */
    protected String keyWord = "";
    private Spinner areaSpinner;
    private Context context;
    private KeywordFilterListener keywordFilterListener;
    private Spinner languageSpinner;

    public FilterKeywordPresenter(Context context,KeywordFilterListener keywordFilterListener) {
        this.context = context;
        this.keywordFilterListener = keywordFilterListener;
    }

    private MenuItem searchMenuItem;

    public void onCreateOptionsMenu(Menu menu) {
        searchMenuItem = menu.findItem(R.id.searcher);
        if( searchMenuItem!=null ) {
            // The action view must be an androidx SearchView, or this cast throws
            // ClassCastException.
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(this);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.searcher: {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return false;
    }

    /**
     * Set by onInvalidateOptionMenu and cleared each time a text change is scheduled.
     */
    private boolean menuIvalidated;

    public void onInvalidateOptionMenu() {
        menuIvalidated = true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; keywords are
        // reported only from text changes.
        return false;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the presenter, and
     * throws on a thread without one.
     */
    private Handler handler = new Handler();

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Dropping every pending callback is the debounce: typing "a", "ab" and "abc" within 200
        // ms reports only "abc".
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the runnable runs, after it was cleared below, so empty
                // text is skipped only if onInvalidateOptionMenu is called during the 200 ms wait.
                if( newText.length()==0 && menuIvalidated ) {
                    return;
                }
                if( newText.equals(keyWord) ) {
                    return;
                }
                keyWord = newText;
                onNewText(keyWord);
            }
        }, 200);
        menuIvalidated = false;
        return true;
    }

    private void onNewText(String newText) {
        SLog.d("onNewText", "" + newText);
        keywordFilterListener.onKeywordFilter(newText);
    }

    public interface KeywordFilterListener {
        void onKeywordFilter(String keyword);
    }

}

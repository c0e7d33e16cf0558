/*
 * Searches locations on a server and returns the chosen location id and name to the caller as the
 * activity result. A submitted query starts a JsonDownloadTask, and searchListener turns the
 * returned array into rows of the list. A tapped row, or a suggestion delivered as an ACTION_VIEW
 * intent, goes through selectLocation. If the location info is already cached, selectLocation
 * finishes at once; otherwise it downloads the info with LocationInfoDownloadTask, and
 * infoListener finishes the activity. Both tasks share the progress, error and retry views, and a
 * listener stays attached after an error so that a retry of the same task reports back to it. When
 * recents are enabled, the suggestion box switches between the search view's own adapter and a
 * cursor of recent locations, depending on query length.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.core.AppLog;

import app.json.JsonUtil;
import app.weather.ids.LocationIds;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;
import rs.lib.mp.DebugConfig;
import rs.lib.mp.Diagnostics;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.util.RsUtil;
import rs.lib.util.TextChecker;

import yo.app.R;
import yo.host.App;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

public class LocationSearchActivity
        extends app.core.ui.BaseActivity {

    /**
     * Maps the suggestion title column of the recents cursor onto the title view of each recents
     * row.
     */
    private static final String[] suggestFromColumns = {"suggest_text_1"};
    private static final int[] titleViewIds = { R.id.title };
    private String serverUrl;
    private String language;
    private androidx.cursoradapter.widget.CursorAdapter suggestionsAdapter;
    /**
     * Kept only so the empty-result message can quote the query the user typed.
     */
    private String lastQuery;
    private JsonDownloadTask myLoadTask;
    private LocationListAdapter adapter;
    private TextView searchHint;
    private SearchView searchView;
    private ImageView closeButton;
    private Drawable closeIcon;
    private ListView searchList;
    private LocationInfoDownloadTask myInfoTask;
    private View myContentView;
    /**
     * The pending id and name are set by selectLocation and read later by infoListener and
     * finishWithLocation, which may run after a download.
     */
    private String pendingLocationId;
    private String pendingName;
    private LinearLayout progressContainer;
    private TextView hintLabel;
    /**
     * Set from the intent; it shows the "pick your home" hint and is passed back unchanged in the
     * result.
     */
    private boolean initialHomeSearch;
    private View errorView;
    private Button retryButton;
    private boolean myShowRecents;
    private androidx.cursoradapter.widget.CursorAdapter recentsAdapter;
	/**
	 * Set when the server URL extra is missing; startSearch then refuses to run, and the search
	 * view is left without listeners.
	 */
	private boolean unexpectedState = false;

	private EventListener<Event> searchListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent taskEvent = (TaskEvent) event;
            JsonDownloadTask task = myLoadTask;
            // Progress is hidden on every outcome, including errors and cancellation.
            progressContainer.setVisibility(View.GONE);
			RsError e = task.getError();
            // On error the event is consumed and the listener stays attached, so the retry button
            // restarts the same task and its result arrives here again.
            if (e != null) {
                AppLog.error("onLoadFinish(), error...\n" + e.getDetails());
				taskEvent.consume();
                errorView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(v -> {
					retryButton.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.VISIBLE);
					taskEvent.getTask().retry(true, true);
                });
                return;
            }

            // The listener detaches and clears the field only after an error-free finish.
            myLoadTask.onFinishSignal.remove(this);
            myLoadTask = null;

            if (task.isCancelled()) {
                return;
            }
            
            showContent();

            JsonElement json = task.getJson();
            // A non-array reply is treated like an empty one. For example, a query "xyz" returning
            // [] yields a single row "Nothing was found for "xyz"" whose id "error" makes the
            // click handler ignore it.
            JsonArray array = json instanceof JsonArray ? JsonElementKt.getJsonArray(json) : null;
            if (array == null || array.size() == 0) {
                String text = rs.lib.mp.locale.RsLocale.format("Nothing was found for \"{0}\"", lastQuery);
                LocationItem item = new LocationItem(text, "error", text);
                adapter.add(item);
                return;
            }
            int n = array.size();            

            for (int i = 0; i < n; i++) {
				try {
                    // Each element becomes a row labelled with "value" and identified by
                    // "geoname_id". The whole object is kept as pretty JSON, because the click
                    // handler parses it again to read "geoname_id" and "name".
                    JsonObject o = (JsonObject)array.get(i);
                    String id = JsonHelper.getString(o, "geoname_id");
                    String name = JsonHelper.getString(o, "value");
                    String jsonText = JsonHelper.toPrettyString(o);
                    String featureCode = JsonHelper.getString(o, "feature_code");
                    LocationItem item = new LocationItem(name, id, jsonText);
                    // Only the airport feature code gets an icon; other rows keep iconResId 0.
                    if ("AIRP".equals(featureCode)) {
                        item.iconResId = R.drawable.ic_airport_24px;
                    }
                    adapter.add(item);
                }
                catch (Exception t) {
                    // Debug builds fail fast with the search URL attached. Otherwise the loop
                    // stops, and rows added before the bad element stay in the list.
                    if (DebugConfig.debugMode) {
                        RuntimeException wrapped = new RuntimeException("searchUrl=" + task.getUrl());
                        wrapped.initCause(t);
                        throw wrapped;
                    }
                    return;
                }
            }
        }
    };

    private EventListener<Event> infoListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            TaskEvent taskEvent = (TaskEvent) event;
            progressContainer.setVisibility(View.GONE);
            LocationInfo info = myInfoTask.getInfo();
            // A cancelled task is just detached; no views other than the progress bar change.
            if (myInfoTask.isCancelled()) {
                myInfoTask.onFinishSignal.remove(this);
                myInfoTask = null;
                return;
            }
            if (myInfoTask.getError() != null) {
				taskEvent.consume();
                errorView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(v -> {
					retryButton.setVisibility(View.GONE);
					progressContainer.setVisibility(View.VISIBLE);
					taskEvent.getTask().retry(true, true);
				});
                return;
            }

            showContent();

            myInfoTask.onFinishSignal.remove(this);
            myInfoTask = null;
            // A name chosen in the search overrides the downloaded one and is applied to the info
            // before the result is sent.
            if (pendingName != null) {
                info.setName(pendingName);
                info.apply();
            }
            finishWithLocation(pendingLocationId, info);
        }
    };

    public LocationSearchActivity() {
        super(App.geti().uiController);
    }

    private String buildSearchUrl(String searchText) {
        return LocationServer.geti().composeLocationSearchUrl(serverUrl, searchText, language, 100, "full_search");
    }


    /**
     * searchHint is looked up before setupSearchView because the setQuery call there can fire
     * onQueryTextChange, which hides it. The list, progress and error views are still set up when
     * the server URL is missing, since handleIntent below uses them.
     */
    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_search);
		Toolbar toolbar = getActionBarToolbar();
		Drawable icon = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_up);
		icon = androidx.core.graphics.drawable.DrawableCompat.wrap(icon);
		toolbar.setNavigationIcon(icon);
		toolbar.setNavigationOnClickListener(view -> {
			navigateUpOrBack(LocationSearchActivity.this, null);
		});
		
		searchView = (SearchView)findViewById(R.id.search_view);
        
		searchHint = findViewById(R.id.search_hint);
		searchHint.setText(rs.lib.mp.locale.RsLocale.get("Enter at least 3 characters"));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myShowRecents = getIntent().getBooleanExtra("extra_show_recents", false);
		serverUrl = getIntent().getStringExtra("extraServerUrl");
		if (serverUrl == null) {
			unexpectedState = true;
			AppLog.report("LocationSearchActivity.enterUnexpectedState");
		} else {
			language = getIntent().getStringExtra("extraLanguage");
			initialHomeSearch = getIntent().getBooleanExtra("initialHomeSearch", false);
			setupSearchView();
		}
        myContentView = findViewById(R.id.search_content);
        adapter = new LocationListAdapter(this, new ArrayList<>());
        searchList = (ListView) findViewById(R.id.search_list);
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(itemClickListener);
        hintLabel = findViewById(R.id.hintLabel);
        progressContainer = (LinearLayout) findViewById(R.id.search_progress_container);
        errorView = findViewById(R.id.errorView);
        TextView label = errorView.findViewById(R.id.label);
        label.setText(rs.lib.mp.locale.RsLocale.get("Error"));
        errorView.setVisibility(View.GONE);
        retryButton = (Button)findViewById(R.id.retryButton);
        retryButton.setText(rs.lib.mp.locale.RsLocale.get("Retry"));
        retryButton.setVisibility(View.GONE);
        // The launching intent is handled like a later one, so an ACTION_SEARCH start intent runs
        // its query right away.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes getIntent return the new one for handleIntent;
        // setupSearchView is not rerun, so its earlier reads of extras stay.
        super.setIntent(intent);
        handleIntent(getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ACTION_SEARCH carries a typed query. ACTION_VIEW carries suggestion data: the string "error"
     * is ignored, "recent:<id>" is a recents row, and anything else is parsed as a JSON object
     * with "geoname_id" and "name".
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The home hint is shown even when the query is empty and no search starts.
            if (initialHomeSearch) {
                hintLabel.setVisibility(View.VISIBLE);
                hintLabel.setText(rs.lib.mp.locale.RsLocale.get("To get started, pick your home location"));
            }
            if (query == null || "".equals(query)) {
                return;
            }
            startSearch(query);
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String data = intent.getDataString();
            RsUtil.assertNotNull(data, "search suggestion data null");
            if (data == null) {
                AppLog.severe("search suggestion data null");
                return;
            }
            String locationId;
            String name;
            if (RsUtil.equal(data, "error")) return;
			if (data.startsWith("recent:")) {
                // Stripping the prefix leaves the bare id, so "recent:42" gives "42". The name
                // then comes from the cached info, not from the suggestion.
                locationId = data.replace("recent:", "");
                LocationInfo info = LocationInfoCollection.geti().get(locationId);
                name = info.getName();
            } else {
                JSONObject json = null;
                try {
                    json = new JSONObject(data);
                }
                catch (JSONException e) {
                    String error = "data...\n\"" + data + "\"\nexception...\n" + e;
                    if (DebugConfig.debugMode) throw new RuntimeException(error);
                    AppLog.warn(error);
                }
                // Ids from server JSON are normalized here; recents ids are used as stored.
                locationId = LocationIds.normalizeId(JsonUtil.getString(json, "geoname_id"));
                name = JsonUtil.getString(json, "name");
            }
            selectLocation(locationId, name);
        }
    }

    /**
     * Any earlier info download is cancelled first, so only one is in flight and infoListener sees
     * the current task. The content stays hidden behind the progress bar until infoListener runs.
     */
    private void loadLocationInfo(String locationId) {
        Task2 task = myInfoTask;
        if (task != null) {
            task.cancel();
            myInfoTask = null;
        }
        if (locationId == null) {
            // A null id throws in debug builds; in release it is reported with diagnostics and
            // nothing starts, so the activity stays open.
            if (DebugConfig.debugMode) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            AppLog.reportWithDetails("LocationSearchActivity.loadInfo(), locationId=null", Diagnostics.getDetails());
            return;
        }
        LocationManager lm = App.geti().getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = "LocationSearchActivity";
        LocationInfoDownloadTask downloadTask = new LocationInfoDownloadTask(request, lm);
        myInfoTask = downloadTask;
        downloadTask.onFinishSignal.add(infoListener);
        downloadTask.start();
        
        hideContent();
        progressContainer.setVisibility(View.VISIBLE);
    }


    /**
     * With null info nothing happens and the activity stays open. The result carries the
     * normalized id, the pending name rather than the info's own name, and the initialHomeSearch
     * flag.
     */
    private void finishWithLocation(String locationId, LocationInfo info
    ) {
        if (info == null) {
            AppLog.info("info is null, skipped");
            return;
        }
        locationId = LocationIds.normalizeId(locationId);
        Intent data = new Intent();
        data.setClass(this, LocationSearchActivity.class);
        data.putExtra("extraLocationId", locationId);
        data.putExtra("extraName", pendingName);
        data.putExtra("initialHomeSearch", initialHomeSearch);
        setResult(RESULT_OK, data);
        finish();
    }
    

    /**
     * A location already in the collection finishes immediately with no network call; otherwise
     * its info is downloaded first.
     */
    private void selectLocation(String locationId, String name) {
        this.pendingLocationId = locationId;
        this.pendingName = name;
        LocationInfo info = LocationInfoCollection.geti().getOrNull(locationId);
        if (info != null) {
            finishWithLocation(locationId, info);
            return;
        }
        loadLocationInfo(locationId);
    }

    private void hideContent() {
        this.myContentView.setVisibility(View.GONE);
    }

    /**
     * Also hides the error view, so a successful retry clears an earlier error.
     */
    private void showContent() {
        this.myContentView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * The list is cleared before any new request. An existing task is cancelled only while still
     * running. If no URL can be built, the search stops after clearing and the content stays
     * visible.
     */
    private void startSearch(String term) {
		if (unexpectedState) return;
		lastQuery = term;
        adapter.clear();
        if (myLoadTask != null) {
            AppLog.warn("myLoadTask is not null");
            if (myLoadTask.isRunning()) {
                myLoadTask.cancel();
            }
        }
        String url = buildSearchUrl(term);
        if (url == null) return;
        hideContent();
        progressContainer.setVisibility(View.VISIBLE);
        myLoadTask = new JsonDownloadTask(url);
        myLoadTask.setForceReload(true);
        myLoadTask.onFinishSignal.add(searchListener);
        myLoadTask.start();
        
    }

    /**
     * Connects the search view to this activity's searchable configuration, so suggestion taps
     * come back as ACTION_VIEW intents handled in handleIntent.
     */
    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(info);
        searchView.setIconified(false);
        try {
            // A private SearchView field is read by reflection and treated as an ImageView. If
            // that fails, the error is logged and closeButton stays null, so the text listener
            // skips its close-button handling.
            Field f = SearchView.class.getDeclaredField("n");
            f.setAccessible(true);
            closeButton = (ImageView)f.get(searchView);
            closeIcon = closeButton.getDrawable();
        }
        catch (Exception e) {
            AppLog.errorWithCause("Error finding close button", e);
        }

        searchView.setQueryHint(rs.lib.mp.locale.RsLocale.get("Location Search"));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                newText = newText.trim();
                boolean hasText = newText.length() > 0;
                // A query counts as long when its trimmed length is over 2 or recents are
                // disabled. With recents on, "Pa" shows the recents adapter and "Par" switches to
                // server suggestions; with recents off, this listener never selects recents.
                boolean isLongQuery = newText.length() > 2 || !myShowRecents;

                searchHint.setVisibility(View.GONE);
                if (isLongQuery && searchView.getSuggestionsAdapter() == recentsAdapter) {
                    AppLog.debug("LocationSearchActivity", "onQueryTextChange: switching to search suggestions adapter"); 
                    searchView.setSuggestionsAdapter(suggestionsAdapter);
                }
                else if (!isLongQuery && searchView.getSuggestionsAdapter() != recentsAdapter) {
                    AppLog.debug("LocationSearchActivity", "onQueryTextChange: switching to recents adapter"); 
                    searchView.setSuggestionsAdapter(recentsAdapter);
                }
                // the close button is shown only while there is text
                if (closeButton != null) {
                    closeButton.setEnabled(hasText);
                    closeButton.setImageDrawable(hasText ? closeIcon : getResources().getDrawable(R.drawable.transparent));
                }
                // Returning false lets SearchView continue its own handling of the text change.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                String trimmed = query.trim();
                boolean isSpec = TextChecker.instance.isSpecial(trimmed);
                int min = LocationSearchController.minSearchLength(trimmed);
                boolean showWarning = query.length() > 0 && query.length() < min && !isSpec;
                boolean canStart = !showWarning && !(query.length() < min && isSpec);

                searchHint.setVisibility(showWarning ? View.VISIBLE : View.GONE);
                if (!canStart) {
                    adapter.clear();
                    // Returning true marks the submit as handled, so SearchView does not also send
                    // its own search intent.
                    return true;
                }
                startSearch(trimmed);
                searchView.clearFocus();
                // Focus moves from the search field to the result list once the search starts.
                searchList.requestFocus();
                if (initialHomeSearch) hintLabel.setVisibility(View.GONE);
                return true;
            }
        });
        // The search view's own suggestions adapter is kept here so the text listener can switch
        // back to it after showing recents.
        suggestionsAdapter = searchView.getSuggestionsAdapter();
        // The first recents cursor is unfiltered; later filtering goes through
        // RecentSuggestionsAdapter.runQueryOnBackgroundThread.
        recentsAdapter = new RecentSuggestionsAdapter(LocationSearchActivity.this, queryRecents("", 70));
        AppLog.debugFormat("LocationSearchActivity", "setupSearchView: myShowRecents=%b", myShowRecents);
        if (myShowRecents) {
            searchView.setSuggestionsAdapter(recentsAdapter);
            searchView.setQuery("", false);
        }
        else {
            // search view is pre-populated with the "query" extra of the intent
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, false);
        }
    }

    /**
     * Message rows marked "error" are ignored. Other rows have their stored JSON parsed again for
     * id and name, and then go through the same selectLocation path as suggestions.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long n) {
            LocationItem item = (LocationItem) adapter.getItem(position);
            if ("error".equals(item.locationId)) return;

            String jsonText = item.json;
            JSONObject json = null;
            try {
                json = new JSONObject(jsonText);
            } catch (JSONException e) {
                AppLog.exception(e);
            }
            String locationId = LocationIds.normalizeId(JsonUtil.getString(json, "geoname_id"));
            String name = JsonUtil.getString(json, "name");
            // Debug builds fail on a missing id with the row's JSON; otherwise a null id goes on
            // to selectLocation.
            if (DebugConfig.debugMode && locationId == null) {
                throw new RuntimeException("locationId is null for item, name=" + name + ", jsonText...\n" + jsonText);
            }
            selectLocation(locationId, name);
        }
    };
    
    /**
     * Reuses a recycled row view when one is given, so each call only sets the label from toString
     * and the icon from iconResId.
     */
    private static class LocationListAdapter
            extends ArrayAdapter<LocationItem> {

        public LocationListAdapter(Context context, List<LocationItem> items) {
            super(context, R.layout.location_search_activity_list_item, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                view = (View) inflater.inflate(
                        R.layout.location_search_activity_list_item, parent, false);
            }

            LocationItem item = getItem(position);
            TextView text = (TextView) view.findViewById(R.id.location_search_list_item);
            text.setText(item.toString());
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(item.iconResId);

            return view;
        }

    }

    /**
     * One list row: the shown label, the location id ("error" for the empty-result message row)
     * and the server object as JSON text.
     */
    private static class LocationItem {
        public LocationItem(String label, String locationId, String json) {
            this.label = label;
            this.locationId = locationId;
            this.json = json;
        }

        public String label;
        public String locationId;
        public String json;
        public int iconResId;

        @Override
        public String toString() {
            return label;
        }
    }

    private class RecentSuggestionsAdapter
            extends androidx.cursoradapter.widget.SimpleCursorAdapter {

        public RecentSuggestionsAdapter(Context context, Cursor cursor) {
            super(context, R.layout.location_search_activity_recent_item,
                    cursor, suggestFromColumns, titleViewIds, 0);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence queryArg) {
            // A null filter constraint is treated as an empty query, which matches every recent
            // location.
            String query = queryArg == null ? "" : queryArg.toString();
            String trimmed = query.trim();
            // The location model is read on the main thread only, so the query runs there.
            java.util.concurrent.FutureTask<Cursor> task = new java.util.concurrent.FutureTask<>(() -> queryRecents(trimmed, 70));
            // The calling thread blocks on get() until the main thread has run the query; any
            // failure comes back as a RuntimeException.
            runOnUiThread(task);
            try {
                return task.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds a suggestions cursor from the recent locations, filtered by a case-insensitive name
     * prefix; an empty query keeps every entry. Each row's _id is its index in the recents list,
     * and its intent data is "recent:<id>", which handleIntent parses. For recents named "Paris"
     * and "Berlin", the query "pa" yields only the Paris row, with _id 0.
     */
    public Cursor queryRecents(String query, int limit) {
        String[] columns = new String[] {
                "_id", // must include this column
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        };
        MatrixCursor mc = new MatrixCursor(columns);
        LocationManager lm = App.geti().getModel().getLocationManager();
        List<String> ids = lm.getRecentLocations();
        int n = ids.size();
        for (int i = 0; i < n; i++) {
            String id = ids.get(i);
            LocationInfo info = LocationInfoCollection.geti().get(id);
            String name = info.getName();
            if (!query.isEmpty() && !name.toLowerCase().startsWith(query.toLowerCase()))
                continue;
            Object[] columnValues = new Object[] { i, info.getName(), "", "recent:" + id };
            mc.addRow(columnValues);
        }
        return mc;
    }
    
}

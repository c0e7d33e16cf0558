/*
 * Wraps the inflated panel layout. create() looks up the children and turns each button, key and
 * text event into one of the public signals. It also wires a RecyclerView whose adapter and drag
 * helper both work on the items in itemController. Moves and removals that the controller reports
 * are first shown by the adapter, then passed on as onItemMove and onRecentRemove. setState picks
 * which of the list, the progress and the current-location button show. dispose() undoes the
 * wiring and empties every signal.
 */
package yo.host.ui.location.organizer.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.RsLocale;
import yo.app.R;
import yo.app.view.ads.NativeBannerViewController;

/**
 * The organizer panel's view: the search field, and below it the list of locations (the home row,
 * recents and favourites, or the server's suggestions), progress, messages and errors. States: 0
 * the list, 1 progress, 4 expanded and empty (the current-location button), 5 the list with the
 * current-location button (home search without geo-location).
 */
public class LocationSearchView extends LinearLayout {
    /**
     * dispose() empties every signal, so listeners must be added again after each create().
     */
    public final Signal<Object> onCurrentLocationClick = new Signal<>();
    public final Signal<Object> onBack = new Signal<>();
    public final Signal<String> onTextChange = new Signal<>();
    public final Signal<Object> onSearchCancel = new Signal<>();
    public final Signal<String> onFullSearch = new Signal<>();
    public final Signal<Event> onVoiceClick = new Signal<>();
    public final Signal<Event> onRetry = new Signal<>();
    public final Signal<Integer> onRecentRemove = new Signal<>();
    public final Signal<ItemMoveEvent> onItemMove = new Signal<>();
    public final Signal<Object> onCancelClick = new Signal<>();

    private final LocationItemController itemController = new LocationItemController();
    private final NativeBannerViewController bannerController = new NativeBannerViewController();
    private SearchAdapter adapter;
    private RecyclerView list;
    private EditText input;
    private TextView message;
    private View errorSection;
    /**
     * create() sets this and dispose() clears it; dispose() does nothing while it is false, so
     * calling dispose() twice, or before create(), never reaches the null views.
     */
    private boolean created;
    private boolean expanded;
    /**
     * True only while resetInput() clears the field, so that one setText never reaches
     * onTextChange.
     */
    private boolean silent;
    private int state;
    private boolean personalizedAdsEnabled = true;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every other change, including setText() and the clear button, sends the whole new
            // text.
            if (!silent) onTextChange.dispatch(s.toString());
        }
    };

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        create();
    }

    public boolean isCreated() {
        return created;
    }

    /**
     * Needs the layout's children with these ids to be present already; otherwise findViewById
     * finds nothing and the first call on input fails.
     */
    public void create() {
        created = true;
        list = findViewById(R.id.list);
        input = findViewById(R.id.search_text);
        message = findViewById(R.id.message);
        errorSection = findViewById(R.id.error_section);
        input.setHint(RsLocale.get("Location Search"));
        input.addTextChangedListener(watcher);
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false, so their default handling still runs.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            onFullSearch.dispatch(input.getText().toString());
            return true;
        });
        findViewById(R.id.back_button).setOnClickListener(v -> onBack.dispatch(null));
        findViewById(R.id.voice_button).setOnClickListener(v -> onVoiceClick.dispatch(null));
        findViewById(R.id.clear_button).setOnClickListener(v -> {
            // Both signals fire before the text is cleared; the clearing then also sends an empty
            // string to onTextChange, because silent is false here.
            onSearchCancel.dispatch(null);
            onCancelClick.dispatch(null);
            input.setText("");
        });
        findViewById(R.id.retry_button).setOnClickListener(v -> onRetry.dispatch(null));
        findViewById(R.id.current_location_button).setOnClickListener(v -> onCurrentLocationClick.dispatch(null));
        ((TextView) findViewById(R.id.retry_button)).setText(RsLocale.get("Retry"));
        ((TextView) findViewById(R.id.current_location_button)).setText(RsLocale.get("Use current location"));
        adapter = new SearchAdapter(itemController, bannerController);
        ItemTouchHelper touchHelper = new ItemTouchHelper(new LocationItemTouchHelperCallback(itemController));
        touchHelper.attachToRecyclerView(list);
        // Lets the adapter start a drag from a row holder through the touch helper; the lambda
        // returns Unit because the adapter takes a Kotlin function.
        adapter.setItemAction(holder -> {
            touchHelper.startDrag(holder);
            return kotlin.Unit.INSTANCE;
        });
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // The adapter shows the move or removal first, and only then do outside listeners receive
        // the same positions.
        itemController.moves.add(e -> {
            adapter.notifyItemMoved(e.fromPosition, e.toPosition);
            onItemMove.dispatch(e);
        });
        itemController.removals.add(position -> {
            adapter.notifyItemRemoved(position);
            onRecentRemove.dispatch(position);
        });
        // Runs last because setState() uses list and errorSection, which are only assigned above.
        setState(0);
    }

    /** Drops every listener; the next bind creates the view's wiring again. */
    public void dispose() {
        if (!created) return;
        created = false;
        input.removeTextChangedListener(watcher);
        input.setOnEditorActionListener(null);
        // Streams, row holders and signals are released, but the views and items stay, so a later
        // create() can wire them again.
        itemController.clearStreams();
        adapter.recycleHolders();
        Signal<?>[] signals = {onCurrentLocationClick, onBack, onTextChange, onSearchCancel, onFullSearch,
                onVoiceClick, onRetry, onRecentRemove, onItemMove, onCancelClick};
        for (Signal<?> signal : signals) signal.removeAll();
    }

    /** The panel was closed: the keyboard goes away. */
    public void onClosed() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && input != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    public LocationItemController getItemController() {
        return itemController;
    }

    public List<OrganizerItem> getItems() {
        return itemController.getItems();
    }

    public void setItems(List<OrganizerItem> items, boolean notify) {
        // Copies the items, so later changes to the caller's list do not reach the controller.
        itemController.setItems(new ArrayList<>(items));
        if (notify) adapter.notifyDataSetChanged();
    }

    /** New items for the same rows: unless the whole list is redrawn, each row is bound again to its new item. */
    public void updateItems(List<OrganizerItem> items, boolean notify) {
        setItems(items, notify);
        // Example: with three items and notify false, rows 0 to 2 are each bound again; with
        // notify true, the full redraw in setItems already covers them.
        if (!notify) adapter.notifyItemRangeChanged(0, items.size());
    }

    public void replaceItems(List<OrganizerItem> items) {
        updateItems(items, false);
    }

    public void setItem(int position, OrganizerItem item) {
        itemController.setItem(position, item);
        adapter.notifyItemChanged(position);
    }

    public void updateItem(int position) {
        adapter.notifyItemChanged(position);
    }

    public void removeItem(int position) {
        // Dispatches nothing itself, unlike a removal that comes through itemController.removals.
        itemController.removeSilently(position);
        adapter.notifyItemRemoved(position);
    }

    /** The items are already in their new order: the list shows the move. */
    public void moveItem(int from, int to) {
        adapter.notifyItemMoved(from, to);
    }

    public OrganizerItem getHomeItem() {
        List<OrganizerItem> items = getItems();
        // Counts only a first item flagged isHome; an empty list or any other first item gives
        // null, which also makes isShowingRecents() false.
        return items.isEmpty() || !items.get(0).isHome ? null : items.get(0);
    }

    public boolean isShowingRecents() {
        return getHomeItem() != null;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // Example: state 5 shows the list and the current-location button, and state 1 shows only
        // the progress. Every state hides the error, so showError() has to come after setState().
        list.setVisibility(state == 0 || state == 5 ? VISIBLE : GONE);
        findViewById(R.id.progress).setVisibility(state == 1 ? VISIBLE : GONE);
        findViewById(R.id.current_location_button).setVisibility(state == 4 || state == 5 ? VISIBLE : GONE);
        errorSection.setVisibility(GONE);
    }

    public void showMessage(String text) {
        message.setText(text);
        message.setVisibility(VISIBLE);
    }

    public void showHint(String text) {
        showMessage(text);
    }

    public void clearMessage() {
        message.setText("");
        message.setVisibility(GONE);
        errorSection.setVisibility(GONE);
    }

    public void showError(String text) {
        ((TextView) findViewById(R.id.error_text)).setText(text);
        errorSection.setVisibility(VISIBLE);
    }

    /** Clears the field without reporting a text change. */
    public void resetInput() {
        silent = true;
        // setText calls the watcher before it returns, so the flag covers exactly this one change.
        input.setText("");
        silent = false;
        clearMessage();
    }

    public void resetScroll() {
        list.scrollToPosition(0);
    }

    public void setText(String text) {
        input.setText(text);
        // Puts the cursor at the end; onTextChange still reports this change.
        input.setSelection(input.length());
    }

    public void activateSearch(boolean active) {
        if (active) {
            input.requestFocus();
        } else {
            input.clearFocus();
        }
    }

    /** The panel takes the screen's height. */
    public void expand() {
        expanded = true;
        // Uses the display's height in pixels, not the parent's; collapse() sets the minimum back
        // to 0.
        setMinimumHeight(getResources().getDisplayMetrics().heightPixels);
    }

    public void collapse(boolean animate) {
        expanded = false;
        setMinimumHeight(0);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setVoiceEnabled(boolean enabled) {
        findViewById(R.id.voice_button).setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setPersonalizedAdsEnabled(boolean enabled) {
        personalizedAdsEnabled = enabled;
    }
}

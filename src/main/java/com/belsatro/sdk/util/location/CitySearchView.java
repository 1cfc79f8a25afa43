/*
 * Builds the search field and the result column in code, then keeps three pieces of UI-thread
 * state in step: the pending debounced search, the selected city, and the settingText guard that
 * separates text written by the view from typing. Each text change reschedules search(), which
 * shows stored matches at once and again after SearchCityRequest succeeds. Every showStoredMatches
 * read is asynchronous, so its result is checked against the current text and selection before it
 * touches the list. selectCity and the profile read both write the field through showName, so the
 * watcher does not clear the selection they have just set.
 */
package com.belsatro.sdk.util.location;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.location.FetchSingleCity;
import com.belsatro.sdk.service.web.request.location.SearchCityRequest;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;

import io.realm.Case;

import java.util.ArrayList;
import java.util.List;

/**
 * City picker: a search field and, under it, the matching cities ("name, region, country").
 * <p>
 * Typing (at least {@value #MIN_SEARCH_LENGTH} characters, {@value #SEARCH_DELAY_MS} ms after the
 * last key) lists the stored cities whose name contains the text (ignoring case, by name, at most
 * {@value #MAX_RESULTS}) and runs {@link SearchCityRequest}, which stores the geo API's matches;
 * the list is then shown again from the stored cities. Tapping a city selects it: the field shows
 * its name, the list closes, the select listener is told, and {@link FetchSingleCity} refreshes
 * the stored city, whose refreshed copy becomes the selection. Typing again drops the selection.
 * The user's current city (from the profile) is the selection to begin with.
 */
public class CitySearchView extends LinearLayout {

    /**
     * Queries shorter than this after trimming clear the list and send no request; for example " a
     * " trims to "a", whose length 1 is below 2.
     */
    static final int MIN_SEARCH_LENGTH = 2;
    static final long SEARCH_DELAY_MS = 300;
    static final int MAX_RESULTS = 10;

    private EditText searchText;
    private LinearLayout resultList;

    private BelsatroCityLocationData selectedCity;
    private BelsatroResultListener<BelsatroCityLocationData> selectCityListener;
    /**
     * True only while showName writes the field, so afterTextChanged ignores that change instead
     * of dropping the selection and scheduling a search.
     */
    private boolean settingText;

    /**
     * Held in one field so removeCallbacks can cancel the same instance that postDelayed queued; a
     * new method reference each time would be a different object and would not be removed.
     */
    private final Runnable searchRunnable = this::search;

    public CitySearchView(Context context) {
        super(context);
        init(context);
    }

    public CitySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchText.setHint(R.string.belsatro_city_search_hint);
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        resultList = new LinearLayout(context);
        resultList.setOrientation(VERTICAL);
        addView(resultList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (settingText) return;
                selectedCity = null;
                // Cancelling the queued run before posting makes the search fire once,
                // SEARCH_DELAY_MS after the last change; typing "Pa" and then "Par" 100 ms later
                // runs a single search for "Par".
                removeCallbacks(searchRunnable);
                postDelayed(searchRunnable, SEARCH_DELAY_MS);
            }
        });

        // The profile's city is copied out of Realm as an unmanaged object so it stays usable
        // after the read; onResult then skips it if a city is already picked or anything has been
        // typed by the time it arrives.
        BelsatroRealmHelper.read(realm -> {
            BelsatroMyProfile profile = BelsatroSettings.user().getMyProfile(realm);
            BelsatroCityLocationData city = profile != null ? profile.getCity() : null;
            return city != null ? realm.copyFromRealm(city) : null;
        }).onResult(city -> {
            if (city != null && selectedCity == null && CTextUtils.isEmpty(searchText.getText().toString())) {
                selectedCity = city;
                showName(city);
            }
        }).runTransactionAsync();
    }

    public void setSelectCityListener(BelsatroResultListener<BelsatroCityLocationData> selectCityListener) {
        this.selectCityListener = selectCityListener;
    }

    /**
     * The selected city, or null when none is selected.
     */
    public BelsatroCityLocationData getSelectedCity() {
        return selectedCity;
    }

    /**
     * The query is trimmed and captured once, so the immediate listing and the one after the
     * request both filter by the same text even if the field changes in between.
     */
    private void search() {
        final String query = searchText.getText().toString().trim();
        if (query.length() < MIN_SEARCH_LENGTH) {
            resultList.removeAllViews();
            return;
        }
        showStoredMatches(query);
        new SearchCityRequest(query) {
            @Override
            public void onAfterRequest(boolean wasSuccess) {
                // Runs only on success, so a failed request leaves the first listing from stored
                // cities in place.
                if (wasSuccess) BelsatroWorkService.runOnUiThread(() -> showStoredMatches(query));
            }
        }.runRequest();
    }

    /**
     * Copies every stored city whose name contains the query, sorted by name, and keeps the first
     * MAX_RESULTS; for example 25 matches give subList(0, 10), and 4 matches give subList(0, 4).
     */
    private void showStoredMatches(String query) {
        BelsatroRealmHelper.read(realm -> {
            List<BelsatroCityLocationData> cities = realm.copyFromRealm(realm.where(BelsatroCityLocationData.class)
                    .contains("name", query, Case.INSENSITIVE)
                    .sort("name")
                    .findAll());
            return new ArrayList<>(cities.subList(0, Math.min(MAX_RESULTS, cities.size())));
        }).onResult(cities -> {
            // Only the newest text's matches are shown, and none once a city is picked.
            if (cities == null || selectedCity != null || !query.equals(searchText.getText().toString().trim())) return;
            resultList.removeAllViews();
            for (BelsatroCityLocationData city : cities) {
                TextView row = new TextView(getContext());
                // 12 dp converted to pixels; at density 2.0 that is 24 px on every side.
                int padding = (int) (12 * getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                row.setText(getLabel(city));
                row.setOnClickListener(v -> selectCity(city));
                resultList.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }).runTransactionAsync();
    }

    /**
     * The pending search is cancelled first, so a run queued by earlier typing cannot list results
     * again under the new selection.
     */
    private void selectCity(BelsatroCityLocationData city) {
        removeCallbacks(searchRunnable);
        selectedCity = city;
        resultList.removeAllViews();
        showName(city);
        if (selectCityListener != null) selectCityListener.onResult(city);

        // The uuid is captured so the refreshed copy replaces the selection only if that same city
        // is still selected when the fetch and read finish; picking another city or typing again,
        // which nulls the selection, makes the refreshed copy be dropped.
        final String uuid = city.getUuid();
        new FetchSingleCity(uuid) {
            @Override
            public void onAfterRequest(boolean wasSuccess) {
                if (!wasSuccess) return;
                BelsatroRealmHelper.read(realm -> {
                    BelsatroCityLocationData stored = realm.where(BelsatroCityLocationData.class).equalTo("uuid", uuid).findFirst();
                    return stored != null ? realm.copyFromRealm(stored) : null;
                }).onResult(stored -> {
                    if (stored != null && selectedCity != null && uuid.equals(selectedCity.getUuid())) selectedCity = stored;
                }).runTransactionAsync();
            }
        }.runRequest();
    }

    private void showName(BelsatroCityLocationData city) {
        // The watcher runs inside setText, so the guard has to be set before that call and cleared
        // after it; the caret is then moved to the end of the name.
        settingText = true;
        searchText.setText(city.getName());
        searchText.setSelection(searchText.getText().length());
        settingText = false;
    }

    private static String getLabel(BelsatroCityLocationData city) {
        // Joins name, region and country with ", " and skips empty parts; "Paris" with a null
        // region and country "France" gives "Paris, France", while a null name with region "Ile"
        // gives ", Ile".
        StringBuilder label = new StringBuilder(city.getName() != null ? city.getName() : "");
        for (String part : new String[]{city.getRegion(), city.getCountry()}) {
            if (!CTextUtils.isEmpty(part)) label.append(", ").append(part);
        }
        return label.toString();
    }
}

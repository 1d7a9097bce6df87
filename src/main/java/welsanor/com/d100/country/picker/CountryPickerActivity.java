package welsanor.com.d100.country.picker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.CountryAdapter;

import c.f_2;

import hk.d100.R;

import java.util.ArrayList;
import java.util.List;

import u.i_2;

/**
 * Activity for displaying list of countries and country codes for country pickers.
 */

public class CountryPickerActivity extends f_2 implements CountryLoadTask.CountryPickerCallback {

    public RecyclerView recyclerView;
    public EditText searchEditText;
    public CountryAdapter adapter;
    public SwipeRefreshLayout swipeRefreshLayout;

    public List<Country> countries;

    // Used to run the filter for the search query.
    public Handler handler;
    /**
     * Reads query and countries when it runs, not when it is posted, so each posted run filters by
     * the latest search text.
     */
    public Runnable filterRunnable;
    public String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);

        // Custom Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        S(toolbar);
        M().x("");
        M().s(true);

        // Swipe to refresh
        swipeRefreshLayout = findViewById(R.id.srlCountries);
        recyclerView = findViewById(R.id.rvCountries);
        swipeRefreshLayout.setColorSchemeColors(
                i_2.c(this, R.color.colorPrimary),
                i_2.c(this, R.color.colorAccent),
                i_2.c(this, R.color.colorPrimaryDark));

        // Filter countries
        searchEditText = findViewById(R.id.edtChooseCountry);
        handler = new Handler();
        filterRunnable = new Runnable() {
            @Override
            public void run() {
                if (countries == null) {
                    return;
                }
                List<Country> filteredCountries = new ArrayList<>();
                // Filter countries list by query.
                for(Country c : countries) {
                    // Case-insensitive substring match on either name. An empty query matches
                    // every country, so clearing the search shows the full list again.
                    if (c.getEnglishName().toLowerCase().contains(query.toLowerCase())
                            || c.getLocalizedName().toLowerCase().contains(query.toLowerCase())) {
                        filteredCountries.add(c);
                    }
                }
                populateAdapter(filteredCountries);
            }
        };
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This has to be set before posting, because the runnable reads the field rather
                // than taking the text as an argument.
                query = s.toString();
                // Run the filter task on the handler.
                handler.post(filterRunnable);
            }
        });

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

    @Override
    public void onResume() {
        super.onResume();
        // A new load runs on every resume. When it finishes, onCountriesLoaded shows the full
        // list, whatever text is in the search field.
        CountryLoadTask task = new CountryLoadTask(this, this);
        task.execute();
    }

    @Override
    public void onRefreshStateChanged(final boolean refreshing) {
        if (swipeRefreshLayout != null) {
            // Set refresh to state parameter.
            postRefreshing(refreshing);
        }
    }

    /**
     * Posts the refreshing state to the swipe refresh layout.
     * @param refreshing Whether the refresh indicator is shown.
     */
    public final void postRefreshing(final boolean refreshing) {
        // Posting defers the change to the layout's UI-thread queue, so the callback may arrive
        // from any thread.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    @Override
    public void onCountriesLoaded(List<Country> countries) {
        this.countries = countries;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        populateAdapter(countries);
    }

    /**
     * Set up adapter by supplying data set and creating callback to be used after view holder
     * is clicked.
     * @param countries List of {@link Country} objects to be used as the data set for the adapter.
     */
    public final void populateAdapter(final List<Country> countries) {
        adapter = new CountryAdapter(this, countries,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position of view in adapter, used to pick the corresponding country from
                        // the list shown by the adapter.
                        int vhPosition = recyclerView.f0(view);
                        // The position indexes the list passed to this populateAdapter call, which
                        // may be the filtered list rather than this.countries.
                        Country country = countries.get(vhPosition);

                        // Return found country
                        Intent data = new Intent();
                        // These extra keys are what the caller reads from the result; renaming any
                        // of them breaks that lookup.
                        data.putExtra("welsanor.com.d100.country.english.name", country.getEnglishName());
                        data.putExtra("welsanor.com.d100.country.localized.name", country.getLocalizedName());
                        data.putExtra("welsanor.com.d100.country.region.code", country.getRegionCode());
                        data.putExtra("welsanor.com.d100.country.code", country.getCountryCode());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    // Override empty methods

    @Override
    public void onEmpty() {

    }

    @Override
    public void onCountrySelected(Country country) {

    }

}

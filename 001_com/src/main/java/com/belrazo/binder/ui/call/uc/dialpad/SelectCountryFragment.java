/*
 * Shows every ISO region that has a telephone calling code as a list of country names with
 * "+code", lets the user narrow it by typing, and returns the tapped country as a result.
 * onViewCreated fills a CountryAdapter from loadCountries and sorts it with countryComparator.
 * Each text change goes through filterCountries, which sets the adapter's constraint and starts
 * its filter. CountryFilter copies matching locales from a snapshot of the full list and swaps
 * them in as the adapter's items. onItemClick turns the tapped Locale into the name and code
 * extras and passes them to UIDevice.destroyAdaptiveUIForResult with RESULT_OK.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.util.Log;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SelectCountryFragment extends MXFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SimpleBarConfigurationFactory {
    private static final String TAG = SelectCountryFragment.class.getSimpleName();

    /**
     * Result extra keys: the name is the locale's display country in the default locale, and the
     * code is the calling code as a decimal string, for example "1" for region "US".
     */
    public static final String EXTRA_COUNTRY_NAME = "country_name";
    public static final String EXTRA_COUNTRY_CODE = "country_code";
    private ClearableEditText searchEditText;
    private ListView listView;
    private CountryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_country, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = (ClearableEditText) view.findViewById(R.id.search_query);
        // onTextCleared is left empty, so only onTextChanged drives filtering.
        searchEditText.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextCleared() {
            }

            @Override
            public void onTextChanged(String newText) {
                SelectCountryFragment.this.filterCountries(newText);
            }
        });
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new CountryAdapter(getContext());
        // The items are added and sorted before the adapter is attached, so the first layout
        // already shows the countries by collated display name.
        adapter.addAll(loadCountries());
        adapter.sort(countryComparator);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapter != null) {
            // The item is read through the view's own adapter, so position i indexes the list as
            // currently filtered, not the full country list.
            Object value = adapterView.getAdapter().getItem(i);
            if (value instanceof Locale) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_COUNTRY_NAME, ((Locale) value).getDisplayCountry());
                int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(((Locale) value).getCountry());
                // getCountryCodeForRegion returns 0 for a region it does not know, and in that
                // case the code extra is left out.
                if (code != 0) {
                    intent.putExtra(EXTRA_COUNTRY_CODE, String.valueOf(code));
                }

                UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, intent);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(final boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.UC_Select_Country);
                actionbar.hideLeftButton();
                actionbar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Two ids are handled: the bar's right text button closes with no result, and text1 closes
        // with RESULT_OK and no data.
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (id == android.R.id.text1) {
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, null);
        }
    }

    private List<Locale> loadCountries() {
        List<Locale> coutries = new ArrayList<>();
        // Each locale is built with an empty language and only a region, so getDisplayCountry
        // yields just the country name. A region is kept only when libphonenumber gives it a
        // nonzero calling code, for example "US" maps to 1.
        String[] isoCountries = Locale.getISOCountries();
        for (String country : isoCountries
        ) {
            int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country);
            if (code != 0) {
                Locale locale = new Locale("", country);
                coutries.add(locale);
            }
        }

        return coutries;
    }

    private class CountryAdapter extends FilterableArrayAdapter {
        public CountryAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            // The tag read here is the holder that newView stored, so the cast depends on every
            // row coming from newView.
            Locale item = (Locale) super.getItem(position);
            CountryViewHolder viewHolder = (CountryViewHolder) view.getTag();
            viewHolder.bind(item);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int resource) {
            // Rows use the platform two-line layout: text1 holds the country name and text2 holds
            // the calling code. The holder is cached on the view's tag.
            View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, null);
            CountryViewHolder viewHolder = new CountryViewHolder();
            viewHolder.countryName = (TextView) view.findViewById(android.R.id.text1);
            viewHolder.callingCode = (TextView) view.findViewById(android.R.id.text2);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public Filter getFilter() {
            // One CountryFilter is created lazily and then reused for every later query.
            if (filter == null) {
                filter = new CountryFilter();
            }
            return filter;
        }

        /**
         * The test reads the adapter's constraint field, not the text passed to the filter. It
         * passes when the constraint occurs anywhere in the name, not only at the start.
         */
        protected boolean matchesCountry(Locale value) {
            // No filter implies everything passes
            if (TextUtils.isEmpty(constraint)) {
                return true;
            }

            String text = value.getDisplayCountry();
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            // Both sides are lowercased with Locale.ENGLISH, so the match ignores case. For
            // example, "LAND" matches "Finland" under an English default locale.
            String prefixString = constraint.toString().toLowerCase(Locale.ENGLISH);
            int index = text.toLowerCase(Locale.ENGLISH).indexOf(prefixString);
            return index != -1;
        }

        @Override
        protected boolean matchesFilter(Object value) {
            return matchesCountry((Locale) value);
        }

        private class CountryViewHolder {
            public TextView countryName;
            public TextView callingCode;

            public void bind(Locale country) {
                countryName.setText(country.getDisplayCountry());
                int countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.getCountry());
                // The calling code is looked up again for each bind, so region "GB" shows "+44".
                callingCode.setText(String.format("+%d", countryCode));
            }
        }

        private class CountryFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // The full list is copied once, on the first filter, so each later query filters
                // all countries and not the result of the previous query.
                if (originalItems == null) {
                    synchronized (lock) {
                        originalItems = new ArrayList<>(items);
                    }
                }

                if (TextUtils.isEmpty(prefix)) {
                    ArrayList<Locale> list;
                    synchronized (lock) {
                        list = new ArrayList<>(originalItems);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    ArrayList<Locale> values;
                    synchronized (lock) {
                        values = new ArrayList<>(originalItems);
                    }

                    final int count = values.size();
                    final ArrayList<Locale> newValues = new ArrayList<>();

                    for (int i = 0; i < count; i++) {
                        final Locale value = values.get(i);
                        if (matchesCountry(value)) {
                            newValues.add(value);
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread and replaces items with the new list. When
                // nothing matches, the data set is invalidated instead of just changed.
                items = (List<Locale>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

    }

    /**
     * The sort uses collation keys from the default-locale Collator, so the order follows the
     * local alphabet and not raw character codes.
     */
    private Comparator<Locale> countryComparator = new Comparator() {
        /**
         * The collator for the locale.
         */
        private Collator collator = Collator.getInstance();

        public int compareCountries(Locale one, Locale two) {

            CollationKey key1 = collator.getCollationKey(one.getDisplayCountry());
            CollationKey key2 = collator.getCollationKey(two.getDisplayCountry());

            return key1.compareTo(key2);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareCountries((Locale) lhs, (Locale) rhs);
        }
    };

    private void filterCountries(String filterText) {
        // listView is null before onViewCreated runs, and in that case text events are only
        // logged.
        if (listView == null) {
            Log.i(TAG, "mListView is destroyed");
            return;
        }

        if (adapter != null) {
            // matchesCountry reads constraint, so it is set before filtering starts.
            adapter.setConstraint(filterText.toString());
            adapter.applyFilter();
        }
    }
}

/*
 * Shows the alert-filter settings as an expandable list. Each group is a filter category, and its
 * children are the filter types in that category, each with a switch. prepareListData builds the
 * ordered headers and a map from header to children from PrefsManager, sorted by their labels in
 * the preferred language. The adapter shares those two structures and reports switch changes by
 * group and child position. The change is applied in memory, merged into the full saved list of
 * type preferences, redrawn, and pushed to the remote preferences. The screen registers on the
 * event bus from onStart to onStop.
 */
package com.zalvovo.alertable.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.ExpandableListSwitchListener;
import com.zalvovo.alertable.adapters.FilterHeader;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.adapters.FiltersExpandableListAdapter;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AlertFiltersActivity extends BaseActivity {

    /**
     * Found with findViewById after setContentView rather than bound by ButterKnife.
     */
    ExpandableListView expListView;
    /**
     * Group order in the list; adapter group positions index into this list.
     */
    List<FilterHeader> listDataHeaders;
    /**
     * Children per group, keyed by the same header objects stored in listDataHeaders, so a
     * position lookup followed by a map lookup finds the right child list.
     */
    HashMap<FilterHeader, List<FilterPreference>> listDataChild;
    FiltersExpandableListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_filters);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeActionContentDescription(R.string.content_description_back_to_settings);

        // get the listview
        expListView = findViewById(R.id.lvExp);

        // Must run before the adapter is built, since the adapter receives these two collections.
        prepareListData();

        listAdapter = new FiltersExpandableListAdapter(this, listDataHeaders, listDataChild, false, expListView,
                new ExpandableListSwitchListener() {
                    @Override
                    public void onSwitchClick(int parentPosition, int childPosition, boolean value) {
                        // Resolves the switch position to a preference object: header by group
                        // index, then its child list, then the child.
                        FilterHeader parentHeader = listDataHeaders.get(parentPosition);
                        List<FilterPreference> childList = listDataChild.get(parentHeader);
                        FilterPreference filterValue = childList.get(childPosition);
                        // Mutates the shared object in place; the set and put calls below store
                        // back the same objects they were read from, so the in-memory change
                        // happens here.
                        filterValue.enabled = value;
                        childList.set(childPosition, filterValue);
                        listDataHeaders.set(parentPosition, parentHeader);
                        listDataChild.put(parentHeader, childList);

                        // The full type list is scanned by code, and every matching entry is
                        // replaced with the changed object. The whole list is then saved, so types
                        // in other categories keep their stored state.
                        PrefsManager prefsManager = PrefsManager.getInstance();
                        List<FilterPreference> filterTypePrefs = prefsManager.getAllFilterTypePreferences();
                        for (int i = 0; i < filterTypePrefs.size(); ++i) {
                            if (filterTypePrefs.get(i).code.equals(filterValue.code)) {
                                filterTypePrefs.set(i, filterValue);
                            }
                        }

                        prefsManager.saveFilterTypePreferences(filterTypePrefs);
                        // Redraws the switches only after the local save; the remote save comes
                        // last.
                        listAdapter.notifyDataSetChanged();
                        RemotePrefsManager.getInstance().saveRemotePreferences();
                    }
                });

        // setting list adapter
        expListView.setAdapter(listAdapter);
        // A color resource passed to getDrawable yields a plain white drawable for the child
        // dividers.
        Resources res = getResources();
        expListView.setChildDivider(res.getDrawable(R.color.white));

        // Every group starts expanded on each creation; the saved expanded-category flag is not
        // consulted here.
        for (int i = 0; i < listDataHeaders.size(); ++i) {
            expListView.expandGroup(i);
        }

        // A single header is never collapsed; otherwise the expanded state is saved and the group toggled.
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expand, View view, int groupPosition, long id) {
                if (listDataHeaders.size() <= 1) {
                    return true;
                } else {
                    // One boolean is flipped for any group click, whichever group it is; it does
                    // not record which group is open.
                    PrefsManager prefsManager = PrefsManager.getInstance();
                    boolean isEnabled = !prefsManager.getExpandedCategory();
                    prefsManager.saveExpandedCategory(isEnabled);

                    if (expand.isGroupExpanded(groupPosition)) {
                        expand.collapseGroup(groupPosition);
                    } else {
                        expand.expandGroup(groupPosition, false);
                    }
                    // Returning true consumes the click, so the list does not toggle the group a
                    // second time on top of the manual toggle above.
                    return true;
                }
            }
        });
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // New containers on every call, so the adapter must receive these references after this
        // method runs.
        listDataHeaders = new ArrayList<FilterHeader>();
        listDataChild = new HashMap<FilterHeader, List<FilterPreference>>();

        PrefsManager prefsManager = PrefsManager.getInstance();
        // Final so the anonymous comparators can read it.
        final String languageCode = Globals.getPreferredLanguage();

        List<FilterPreference> categoryFilters = prefsManager.getFilterCategoryPreferences();
        // Categories are ordered by label text. The "" + concatenation turns a missing label into
        // the string "null", so compareTo never gets null; for example, labels "Weather" and
        // "Fire" sort as Fire, then Weather.
        Collections.sort(categoryFilters, new Comparator<FilterPreference>() {
            @Override
            public int compare(FilterPreference first, FilterPreference second) {
                String sortString1 = "" + PrefsManager.getFilterLabels(languageCode).get(first.code);
                String sortString2 = "" + PrefsManager.getFilterLabels(languageCode).get(second.code);

                return sortString1.compareTo(sortString2);
            }
        });

        // Any type whose code starts with "other_" goes after the rest; the others, and "other_"
        // types among themselves, sort by label like the categories.
        Comparator<FilterPreference> comparator = new Comparator<FilterPreference>() {
            @Override
            public int compare(FilterPreference first, FilterPreference second) {
                // "Other" entries should always be listed last.
                if (first.code.startsWith("other_") && !second.code.startsWith("other_")) return 1;
                if (second.code.startsWith("other_") && !first.code.startsWith("other_")) return -1;

                String sortString1 = "" + PrefsManager.getFilterLabels(languageCode).get(first.code);
                String sortString2 = "" + PrefsManager.getFilterLabels(languageCode).get(second.code);

                return sortString1.compareTo(sortString2);
            }
        };

        // Counts headers so that only the first one carries the section title; every later header
        // gets an empty title. With categories Fire and Weather, only Fire's header shows the
        // alert-type title.
        int idx = 0;
        for (FilterPreference filter : categoryFilters) {

            // Adding header/category data
            FilterHeader parent = new FilterHeader(filter.code, idx == 0 ? getString(R.string.settings_alert_type) : "",
                    PrefsManager.getFilterLabels(languageCode).get(filter.code), getString(R.string.alert_type_hint));
            listDataHeaders.add(parent);

            // The types of each category are sorted with the comparator above, so "other_" types
            // end each group.
            List<FilterPreference> filterTypes = prefsManager.getFilterTypePreferences(filter.code);

            Collections.sort(filterTypes, comparator);

            // Adding child data
            listDataChild.put(parent, filterTypes);
            idx++;
        }
    }

    /**
     * The toolbar's up arrow closes this screen and returns to the previous one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers after super.onStart, so by the time BaseActivity.onResume runs the screen is
     * already registered and is not registered a second time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters on every stop; BaseActivity.onDestroy checks isRegistered, so it does not
     * unregister again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

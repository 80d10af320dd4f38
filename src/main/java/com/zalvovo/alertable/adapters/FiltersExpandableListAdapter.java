/*
 * Backs an ExpandableListView of filter settings: each group is a FilterHeader, and its children
 * are FilterPreference switches found in the child map under that header. Child rows report
 * toggles through ExpandableListSwitchListener, passing the group and child positions read back
 * from view tags, so the listener must work out which preference changed. Group rows read live
 * state from the PrefsManager singleton. If advisories are off globally, or the group's category
 * preference is disabled, the row shows an instruction instead of the expander and collapses its
 * group; otherwise it shows an all/some/none summary of the category's enabled filter types.
 */
package com.zalvovo.alertable.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.managers.PrefsManager;

import java.util.HashMap;
import java.util.List;

public class FiltersExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Group order; every group position the list passes in is an index into this list.
     */
    private List<FilterHeader> _listDataHeader; // group headers
    // child preferences keyed by their group header
    private HashMap<FilterHeader, List<FilterPreference>> _listDataChild;
    /**
     * When true, group rows drop their top divider and show the hint on every group, not only the
     * first.
     */
    private boolean onBoardingStyle;

    /**
     * Receives each child switch toggle; when null, toggles are not reported anywhere.
     */
    private ExpandableListSwitchListener switchListener = null;

    /**
     * Needed only so getGroupView can collapse a group whose category or advisories are disabled.
     */
    private ExpandableListView expandableListView = null;
    public FiltersExpandableListAdapter(Context context, List<FilterHeader> listDataHeader,
                                        HashMap<FilterHeader, List<FilterPreference>> listChildData,
                                        boolean onBoarding, ExpandableListView expandableListView, ExpandableListSwitchListener listener) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.switchListener = listener;
        this.onBoardingStyle = onBoarding;
        this.expandableListView = expandableListView;
    }

    @Override
    public FilterPreference getChild(int groupPosition, int childPosition) {
        // Every header in _listDataHeader needs a child list in the map, because the looked-up
        // list is used directly here and in getChildrenCount.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final FilterPreference child = getChild(groupPosition, childPosition);

        final Switch childSwitch;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.filter_list_item, null);

            childSwitch = convertView.findViewById(R.id.filterSwitch);
        }
        else {
            childSwitch = convertView.findViewById(R.id.filterSwitch);
            // The recycled switch still holds the previous row's listener, so it is detached
            // before setChecked below; otherwise binding would report a toggle the user never
            // made.
            childSwitch.setOnCheckedChangeListener(null);
        }

        // The label is looked up by the child's code in the map for the preferred language; a code
        // missing from the map gives null, which String.format prints as "null".
        String label = PrefsManager.getFilterLabels(Globals.getPreferredLanguage()).get(child.code);
        childSwitch.setText(String.format("%s", label));
        childSwitch.setChecked(child.enabled);
        // Skips the thumb animation so a recycled switch shows this child's state at once instead
        // of animating from the previous row's state.
        childSwitch.jumpDrawablesToCurrentState();

        // Children get a 16dp indent when there is a single category and therefore no expander,
        // and 32dp otherwise; for example 32 at density 2.0 becomes 64 pixels of left padding.
        Integer indent = 16;
        if (PrefsManager.filterCategories.size() > 1)
            indent = 32;

        childSwitch.setPadding((int)(indent*Resources.getSystem().getDisplayMetrics().density), childSwitch.getPaddingTop(),
                childSwitch.getPaddingRight(), childSwitch.getPaddingBottom());
        // The listener reads these tags when the switch toggles, so they are rewritten on every
        // bind along with the listener.
        childSwitch.setTag(R.id.filter_group_position, groupPosition);
        childSwitch.setTag(R.id.filter_child_position, childPosition);

        // Attached only after the checked state is set, so binding the row triggers no callback.
        childSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchListener != null) {
                    switchListener.onSwitchClick((Integer)buttonView.getTag(R.id.filter_group_position),
                            (Integer)buttonView.getTag(R.id.filter_child_position), isChecked);
                }
            }
        });



        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        FilterHeader headerTitle = (FilterHeader) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.filter_list_group, null);
        }

        TextView titleTextView = convertView.findViewById(R.id.title);
        titleTextView.setText(headerTitle.title);
        // A header with an empty title hides the title view entirely rather than leaving a blank
        // line.
        titleTextView.setVisibility(headerTitle.title.isEmpty() ? View.GONE : View.VISIBLE);
        View topDivider = convertView.findViewById(R.id.divider);
        // The first group has nothing above it, and the onboarding style uses no dividers at all.
        if (groupPosition == 0 || onBoardingStyle)
            topDivider.setVisibility(View.GONE);
        else
            topDivider.setVisibility(View.VISIBLE);

        PrefsManager prefs = PrefsManager.getInstance();

        View expandable = convertView.findViewById(R.id.expander);
        TextView disabledInstruction = convertView.findViewById(R.id.disabledInstruction);

        // Starts from the global advisories setting and is turned off when this header's category
        // preference is found disabled; the first match for the code ends the search.
        boolean advisoriesEnabled = prefs.getAdvisoriesPreference();
        List<FilterPreference> catPrefs = prefs.getFilterCategoryPreferences();
        for (FilterPreference pref : catPrefs) {
            if (pref.code.equals(headerTitle.code) && !pref.enabled) {
                advisoriesEnabled = false;
                break;
            }
        }

        // With a single category the expander is pointless, so it stays hidden even when filters
        // are enabled.
        boolean categoriesExist = PrefsManager.filterCategories.size() > 1;

        if (advisoriesEnabled) {
            // If we only have one category, don't show the expander
            expandable.setVisibility(categoriesExist ? View.VISIBLE : View.GONE);
            disabledInstruction.setVisibility(View.GONE);

            final TextView categoryTitle = convertView.findViewById(R.id.expanderLabel);
            final TextView categorySummary = convertView.findViewById(R.id.category_summary);
            final ImageView arrow = convertView.findViewById(R.id.expander_icon);
            if (isExpanded)
                arrow.setImageResource(R.drawable.ic_expand_less_black_24dp);
            else
                arrow.setImageResource(R.drawable.ic_expand_more_black_24dp);

            categoryTitle.setText(headerTitle.categoryTitle);
            // The count is compared with the full type list for this code in
            // PrefsManager.filterTypes: with 3 types, 3 enabled gives "all", 1 or 2 give "some",
            // and 0 gives "none".
            int enabledCount = 0;
            String summary = "?";
            List<FilterPreference> filterTypes = prefs.getFilterTypePreferences(headerTitle.code);
            for (FilterPreference filter : filterTypes) {
                if (filter.enabled)
                    enabledCount++;
            }
            //if everything is on, say "all"
            if (enabledCount == PrefsManager.filterTypes.get(headerTitle.code).size()) {
                summary = _context.getString(R.string.all);
            }
            //Otherwise, if something is on, say "some"
            else if (enabledCount > 0) {
                summary = _context.getString(R.string.some);
            }
            //Else, say "none"
            else {
                summary = _context.getString(R.string.none);
            }
            categorySummary.setText(summary);
        }
        else {
            expandable.setVisibility(View.GONE);
            disabledInstruction.setVisibility(View.VISIBLE);
            // The global setting is checked first, so a disabled level takes priority over a
            // disabled category in the message.
            if (!prefs.getAdvisoriesPreference()) {
                disabledInstruction.setText(_context.getString(R.string.disabled_level_filter));
            }
            else {
                disabledInstruction.setText(String.format(_context.getString(R.string.disabled_category_filter_format),
                        String.valueOf(PrefsManager.filterLabels.get(headerTitle.code))));
            }
            // Keeps a disabled group's children hidden even if the group was expanded before its
            // category or advisories were turned off.
            expandableListView.collapseGroup(groupPosition);
        }
        TextView hintTextView = convertView.findViewById(R.id.hint);
        hintTextView.setText(headerTitle.hint);
        //Always show the hint in onboarding; otherwise only on the first group
        if (groupPosition != 0 && !onBoardingStyle)
            hintTextView.setVisibility(View.GONE);
        else
            hintTextView.setVisibility(View.VISIBLE);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}

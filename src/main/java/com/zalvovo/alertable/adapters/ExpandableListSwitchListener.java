/*
 * Reports a switch change at a parent and child position.
 */
package com.zalvovo.alertable.adapters;

public interface ExpandableListSwitchListener {
    void onSwitchClick(int parentPosition, int childPosition, boolean value);
}

package com.zalvovo.alertable.adapters;

/**
 * An alert category or type and whether its alerts are wanted.
 */
public class FilterPreference {
    public String code;
    public boolean enabled;

    public FilterPreference(String code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }
}

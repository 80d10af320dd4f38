package com.zalvovo.alertable.adapters;

/**
 * A category row: its code, the section title shown above it (empty for all but the first), its
 * label and the hint below it.
 */
public class FilterHeader {
    public String code;
    public String title;
    public String categoryTitle;
    public String hint;

    public FilterHeader(String code, String title, String categoryTitle, String hint) {
        this.code = code;
        this.title = title;
        this.categoryTitle = categoryTitle;
        this.hint = hint;
    }
}

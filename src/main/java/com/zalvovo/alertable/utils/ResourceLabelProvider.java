/*
 * Builds the place labels from two string arrays that are paired by index. keys[i] goes with
 * texts[i], and the array order fixes each label's position. The custom label comes from
 * custom_label_key with custom_label_hint as its text, and default_label_format formats the
 * current label.
 */
package com.zalvovo.alertable.utils;

import android.content.res.Resources;

import com.zalvovo.alertable.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels of the string arrays location_label_keys and location_label_texts.
 */
public class ResourceLabelProvider extends LabelProvider {

    /**
     * Throws IllegalStateException when the two arrays differ in length.
     */
    public ResourceLabelProvider(Resources resources) {
        // The label list is read by a static method, because nothing can run before the call to
        // super.
        super(readLabels(resources), new Label(resources.getString(R.string.custom_label_key), resources.getString(R.string.custom_label_hint)),
                resources.getString(R.string.default_label_format));
    }

    private static List<Label> readLabels(Resources resources) {
        String[] keys = resources.getStringArray(R.array.location_label_keys);
        String[] texts = resources.getStringArray(R.array.location_label_texts);
        // Arrays of different lengths would pair keys with the wrong texts, so construction fails
        // instead.
        if (keys.length != texts.length) {
            throw new IllegalStateException("location_label_keys and location_label_texts differ in length");
        }
        List<Label> labels = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            labels.add(new Label(keys[i], texts[i]));
        }
        return labels;
    }
}

package com.zalvovo.alertable.utils;

import java.util.List;

/**
 * The labels a saved place can take, by position; the position after the last label is the
 * custom label's.
 */
public abstract class LabelProvider {
    private final List<Label> labels;
    private final Label customLabel;
    private final String defaultLabelFormat;

    protected LabelProvider(List<Label> labels, Label customLabel, String defaultLabelFormat) {
        this.labels = labels;
        this.customLabel = customLabel;
        this.defaultLabelFormat = defaultLabelFormat;
    }

    public int getLabelCount() {
        return labels.size();
    }

    public Label getLabelByPosition(int position) {
        return position == labels.size() ? customLabel : labels.get(position);
    }

    /**
     * -1 when no label has the key.
     */
    public int getPositionByKey(String key) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).key.equals(key)) {
                return i;
            }
        }
        return customLabel.key.equals(key) ? labels.size() : -1;
    }

    /**
     * null when no label has the key.
     */
    public Label getLabelByKey(String key) {
        int position = getPositionByKey(key);
        return position < 0 ? null : getLabelByPosition(position);
    }

    /**
     * The text of the label a place has now, marked as such.
     */
    public String formatDefaultLabel(Label label) {
        return String.format(defaultLabelFormat, label.text);
    }

    public static class Label {
        public final String key;
        public final String text;

        public Label(String key, String text) {
            this.key = key;
            this.text = text;
        }
    }
}

package com.zalvovo.alertable.views;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that ends its text with an ellipsis at its maximum line count and tells whether it
 * did.
 */
public class EllipsizingTextView extends AppCompatTextView {

    public EllipsizingTextView(Context context) {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * False until the text is laid out.
     */
    public boolean isEllipsized() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        int lines = layout.getLineCount();
        return lines > getMaxLines() || (lines > 0 && layout.getEllipsisCount(lines - 1) > 0);
    }
}

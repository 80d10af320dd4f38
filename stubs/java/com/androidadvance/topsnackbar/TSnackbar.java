// Stand-in for the TSnackbar library (com.androidadvance:topsnackbar): a small working bar with a
// message, shown at the top of the screen until dismissed; as in the library, showing a bar
// dismisses the one shown before. Its text view has the id R.id.snackbar_text (declared in
// stubs/res/values/ids.xml); the text is white and the app sets the bar's background colour.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public final class TSnackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_MILLIS = 1500;
    private static final int LONG_MILLIS = 2750;

    private static WeakReference<TSnackbar> current = new WeakReference<>(null);

    private final ViewGroup parent;
    private final FrameLayout view;
    private final int duration;
    private final Runnable dismissLater = this::dismiss;
    private int maxWidth;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        view = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                if (maxWidth > 0 && (width > maxWidth || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        view.setBackgroundColor(0xff323232);
        view.setElevation(dp(context, 6));
        TextView textView = new TextView(context);
        textView.setId(R.id.snackbar_text);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        view.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The bar goes into the nearest FrameLayout around (or being) the view, preferring the
     * activity's content view. Throws IllegalArgumentException when there is none.
     */
    @NonNull
    public static TSnackbar make(@NonNull View view, @NonNull CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        return new TSnackbar(parent, text, duration);
    }

    /** Widths above this many pixels are cut to it. */
    @NonNull
    public TSnackbar setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        view.requestLayout();
        return this;
    }

    @NonNull
    public View getView() {
        return view;
    }

    /**
     * Adds the bar at the top of its parent, dismissing the bar shown before. LENGTH_INDEFINITE
     * stays until dismiss().
     */
    public void show() {
        if (isShown()) {
            return;
        }
        TSnackbar shown = current.get();
        if (shown != null) {
            shown.dismiss();
        }
        current = new WeakReference<>(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        parent.addView(view, params);
        int millis = duration == LENGTH_SHORT ? SHORT_MILLIS : duration == LENGTH_LONG ? LONG_MILLIS : duration;
        if (millis > 0) {
            view.postDelayed(dismissLater, millis);
        }
    }

    public void dismiss() {
        view.removeCallbacks(dismissLater);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** True while the bar is in the view tree. */
    public boolean isShown() {
        return view.getParent() != null;
    }

    private static ViewGroup findSuitableParent(View view) {
        FrameLayout fallback = null;
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                if (current.getId() == android.R.id.content) {
                    return (FrameLayout) current;
                }
                fallback = (FrameLayout) current;
            }
            ViewParent next = current.getParent();
            current = next instanceof View ? (View) next : null;
        }
        return fallback;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

/*
 * Wires an FAQActivity's views when constructed and undoes that in unbind. The constructor looks
 * up the web view and spinner by id, failing if either is missing, and attaches a click listener
 * on the feedback button that calls the activity.
 */
package com.zalvovo.alertable.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;

/**
 * Binds an FAQActivity's web view and spinner, and its feedback button to onFeedBackClick.
 */
public class FAQActivity_ViewBinding implements Unbinder {
  private FAQActivity target;

  private View feedBackView;

  public FAQActivity_ViewBinding(FAQActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public FAQActivity_ViewBinding(final FAQActivity target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'spinner'", ProgressBar.class);
    feedBackView = Utils.findRequiredView(source, R.id.btnFeedBack, "method 'onFeedBackClick'");
    feedBackView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFeedBackClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    FAQActivity target = this.target;
    // target is nulled below, so a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.spinner = null;

    feedBackView.setOnClickListener(null);
    feedBackView = null;
  }
}

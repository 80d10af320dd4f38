/*
 * Label picker for one saved place. newIntent packs the place's name, template label key and
 * custom label. onCreate titles the screen with the name and builds the label list, with the
 * current template selected and the custom label filled in. The adapter reports the choice through
 * the Listener methods, and either choice ends the screen with RESULT_OK and the chosen extras.
 * Leaving by the up arrow finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.zalvovo.alertable.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.UserLocationLabelAdapter;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.utils.LabelProvider;
import com.zalvovo.alertable.utils.ResourceLabelProvider;

/**
 * Lets the user label one saved place: a template label (Home, Work...) or one typed in. The
 * choice goes back to the caller as EXTRA_TEMPLATE_LABEL and, for a typed label, EXTRA_LABEL.
 */
public class UserLocationActivity extends BaseActivity implements UserLocationLabelAdapter.Listener {
    public static final String EXTRA_TEMPLATE_LABEL = "templateLabel";
    public static final String EXTRA_LABEL = "label";
    /**
     * Private because it is only read here, to set the title.
     */
    private static final String EXTRA_NAME = "name";

    private LabelProvider labelProvider;

    public static LabelProvider newLabelProvider(Resources resources) {
        return new ResourceLabelProvider(resources);
    }

    public static Intent newIntent(Context context, UserLocation userLocation) {
        return new Intent(context, UserLocationActivity.class)
                .putExtra(EXTRA_NAME, userLocation.getName())
                .putExtra(EXTRA_TEMPLATE_LABEL, userLocation.templateLabel)
                .putExtra(EXTRA_LABEL, userLocation.label);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_location);
        setTitle(getIntent().getStringExtra(EXTRA_NAME));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        labelProvider = newLabelProvider(getResources());
        String templateLabel = getIntent().getStringExtra(EXTRA_TEMPLATE_LABEL);
        UserLocationLabelAdapter adapter = new UserLocationLabelAdapter(labelProvider, this, templateLabel);
        adapter.setCustomLabelHint(getString(R.string.custom_label_hint));
        adapter.setCustomLabel(getIntent().getStringExtra(EXTRA_LABEL));
        // Nothing is preselected when the place has no template label.
        if (templateLabel != null) {
            adapter.setSelectedLabelKey(templateLabel);
        }

        RecyclerView labels = findViewById(R.id.labels_list);
        labels.setLayoutManager(new LinearLayoutManager(this));
        labels.setAdapter(adapter);
    }

    @Override
    public void onLabelChanged(String labelKey) {
        // A template choice sends a null custom label, clearing any typed one.
        finishWith(labelKey, null);
    }

    @Override
    public void onCustomLabelChanged(String customLabel) {
        // Sends the key of the entry at position getLabelCount() as the template label, together
        // with the typed text.
        finishWith(labelProvider.getLabelByPosition(labelProvider.getLabelCount()).key, customLabel);
    }

    private void finishWith(String templateLabel, String label) {
        // Both extras are always put, and EXTRA_LABEL may be null.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEMPLATE_LABEL, templateLabel).putExtra(EXTRA_LABEL, label));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

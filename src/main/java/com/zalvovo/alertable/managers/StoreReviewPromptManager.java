/*
 * Shows a store rating dialog through the AppRate library, paced by counters kept in PrefsManager.
 * The singleton configures AppRate once. incrementSignificantInteractionsBy accumulates
 * interactions. promptForReview shows the dialog once enough interactions have built up for the
 * next prompt number, and then updates the counters.
 */
package com.zalvovo.alertable.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.zalvovo.alertable.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.vorlonsoft.android.rate.AppRate;
import com.vorlonsoft.android.rate.OnClickButtonListener;

public class StoreReviewPromptManager {

	/**
	 * Singleton pattern
	 */
	private static StoreReviewPromptManager instance;
	/**
	 * Prefers the application context. Only the context from the first call is used to build the
	 * instance.
	 */
	public static StoreReviewPromptManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext != null) {
			context = appContext;
		}

		if (instance == null) {
			instance = new StoreReviewPromptManager(context);
		}

		return instance;
	}

	private StoreReviewPromptManager(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext != null) {
			context = appContext;
		}

		// One launch and zero install days make AppRate's own launch and install conditions easy
		// to meet, leaving the pacing to promptForReview.
		AppRate.with(context)
				.setLaunchTimes((byte)1)
				.setInstallDays((byte)0)
				.setShowNeverButton(false)
				.setDebug(false)
				.setTitle(R.string.store_review_dialog_title)
				.setMessage(R.string.store_review_dialog_message)
				.setTextRateNow(R.string.store_review_dialog_ok)
				.setTextLater(R.string.store_review_dialog_cancel)
		.monitor();
	}

	public void promptForReview(final Activity activity) {

		// Only a missing Play Services install blocks the prompt; any other status lets it
		// through.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SERVICE_MISSING)
		{
			PrefsManager prefsManager = PrefsManager.getInstance();

			int countReviewPrompts = prefsManager.getCountReviewPrompts();
			int countSignificantInteractions = prefsManager.getCountSignificantInteractions();

			countReviewPrompts++;
			// Prompt n needs at least 10·n interactions. For example, after one recorded prompt,
			// countReviewPrompts becomes 2 and 20 interactions are needed.
			if (countSignificantInteractions >= countReviewPrompts * 10)
			{
				// Agreeing to rate turns off further dialogs through setAgreeShowDialog(false).
				AppRate.with(activity).setOnClickButtonListener(new OnClickButtonListener() {
					@Override
					public void onClickButton(byte which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							AppRate.with(activity).setRemindInterval((byte)-38);
							AppRate.with(activity).setAgreeShowDialog(false);
						}
					}
				});

				// Any exception from AppRate is swallowed, leaving both counters unchanged.
				try {
					if (AppRate.showRateDialogIfMeetsConditions(activity)) {
						// The remind interval depends on how many prompts have been shown so far
						prefsManager.setCountSignificantInteractions(0);
						// The third prompt resets the stored count to 0, so the cycle starts again
						// at the 10-interaction threshold.
						switch (countReviewPrompts) {
							case 1:
								AppRate.with(activity).setRemindInterval((byte) 90);
								prefsManager.setCountReviewPrompts(countReviewPrompts);
								break;
							case 2:
								AppRate.with(activity).setRemindInterval((byte) -76);
								prefsManager.setCountReviewPrompts(countReviewPrompts);
								break;
							case 3:
								AppRate.with(activity).setRemindInterval((byte) 109);
								prefsManager.setCountReviewPrompts(0);
								break;
						}
					}
				} catch (Exception ignored) {

				}
			}
		}
	}

	/**
	 * Adds to the persisted interaction count that promptForReview compares with its threshold.
	 */
	public void incrementSignificantInteractionsBy(int countSignificantInteractions) {

		PrefsManager.getInstance().incrementCountSignificantInteractionsByCount(countSignificantInteractions);

	}
}

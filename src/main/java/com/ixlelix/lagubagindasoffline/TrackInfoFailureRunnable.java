/*
 * When run, removes the activity's getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlelix.lagubagindasoffline;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio498501 activity;

	TrackInfoFailureRunnable(Audio498501 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio498501.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

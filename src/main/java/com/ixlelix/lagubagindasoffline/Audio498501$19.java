package com.ixlelix.lagubagindasoffline;

import android.widget.Toast;

final class Audio498501$19 implements Runnable {
	final Audio498501 activity;

	Audio498501$19(Audio498501 this0) {
		this.activity = this0;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Relays an HtmlFetchTask result to the activity: loaded metadata is shown for the stored item;
 * error codes -3 and -1 store the URL in lastHtmlUrl, and other codes are ignored.
 */
package com.ixlelix.lagubagindasoffline;

final class StreamInfoLoadCallback implements HtmlFetchTask.LoadCallback {
	final Audio498501 activity;
	final AudioItem item;

	StreamInfoLoadCallback(Audio498501 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata metadata) {
			activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastHtmlUrl = url;
			break;
		}
	}
}

package com.ixlelix.lagubagindasoffline;

final class Audio498501$16 implements HtmlFetchTask.LoadCallback {
	final Audio498501 activity;
	final AudioItem val$item;

	Audio498501$16(Audio498501 this0, AudioItem item) {
		this.activity = this0;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata metadata) {
			activity.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the failing URL on the activity; other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastHtmlUrl = url;
			break;
		}
	}
}

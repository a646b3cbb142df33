package com.ixlelix.lagubagindasoffline;

final class Audio498501$18 implements Runnable {
	final Audio498501 activity;
	final AudioItem val$item;

	Audio498501$18(Audio498501 this0, AudioItem item) {
		this.activity = this0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.saveScrollPosition();
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.updateRefreshAnimation();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

package com.ixlelix.lagubagindasoffline;

final class Audio498501$17 implements TrackInfoCallback {
	final Audio498501 activity;
	final AudioItem val$item;

	Audio498501$17(Audio498501 this0, AudioItem item) {
		this.activity = this0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.updateRefreshAnimation();
		activity.showingTrackInfo = true;
		activity.saveScrollPosition();
		activity.showDialog(2);
	}
}

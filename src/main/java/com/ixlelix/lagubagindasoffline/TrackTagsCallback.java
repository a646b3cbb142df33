/*
 * Takes the result of a tag read for one AudioItem and fills the activity's track-info fields,
 * leaving artist, album and year blank when the result is null. It then closes the progress
 * dialog, stops blinking and opens TRACK_INFO_DIALOG. The title and description always come from
 * the item, never from the tags.
 */
package com.ixlelix.lagubagindasoffline;

final class TrackTagsCallback implements TrackInfoCallback {
	final Audio498501 activity;
	final AudioItem item;

	TrackTagsCallback(Audio498501 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio498501.GETTING_TRACK_INFO_DIALOG);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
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
		activity.trackInfoDescription = item.description;
		activity.updateRefreshAnimation();
		activity.showingTrackInfo = true;
		activity.saveScrollPosition();
		activity.showDialog(Audio498501.TRACK_INFO_DIALOG);
	}
}

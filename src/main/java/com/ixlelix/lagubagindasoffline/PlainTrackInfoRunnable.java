/*
 * Shows the track info dialog for an item without tags: after closing the progress dialog, it
 * fills the activity's fields from the item's title and description, blanks the rest, then opens
 * the dialog.
 */
package com.ixlelix.lagubagindasoffline;

final class PlainTrackInfoRunnable implements Runnable {
	final Audio498501 activity;
	final AudioItem item;

	PlainTrackInfoRunnable(Audio498501 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio498501.GETTING_TRACK_INFO_DIALOG);
		activity.stopBlinking();
		activity.saveScrollPosition();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateRefreshAnimation();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio498501.TRACK_INFO_DIALOG);
	}
}

/*
 * Replaces the loading dialog with the track info dialog for item, filled only with its title and
 * description, after resetting the stored track info state and refreshing the view.
 */
package com.garvevik.construction;

final class TrackInfoRefreshTask implements Runnable {
	
	final Audio75006 audio;
	final AudioItem item;
	
	TrackInfoRefreshTask(Audio75006 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void run() {
		// Unlike TrackInfoReadyCallback, this always clears artist, album and year.
		audio.removeDialog(Audio75006.Dialog_Loading_Track);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoView();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(Audio75006.Dialog_Track_Info);
	}
}

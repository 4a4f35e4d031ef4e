package com.garvevik.construction;

final class TrackInfoReadyCallback implements TrackTagsCallback {
	
	final Audio75006 audio;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio75006 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTagsRead(TrackTags info) {
		// Dialog 3 is closed and state reset before the fields are filled. Null tags leave artist,
		// album and year as empty strings, not null.
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;

		// The view is prepared, marked as showing and refreshed before dialog 2 opens.
		audio.prepareTrackInfoView();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}
}

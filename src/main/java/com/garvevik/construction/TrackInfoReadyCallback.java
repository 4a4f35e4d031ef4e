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
		// The loading dialog is closed and state reset before the fields are filled. Null tags leave
		// artist, album and year as empty strings, not null.
		audio.removeDialog(Audio75006.Dialog_Loading_Track);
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

		// The view is prepared, marked as showing and refreshed before the track info dialog opens.
		audio.prepareTrackInfoView();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(Audio75006.Dialog_Track_Info);
	}
}

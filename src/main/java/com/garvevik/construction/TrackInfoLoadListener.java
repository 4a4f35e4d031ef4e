package com.garvevik.construction;

final class TrackInfoLoadListener implements TrackInfoFetcher.Listener {

	final Audio75006 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio75006 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(StreamMetadata info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public void onStatus(String uri, int status) {
		// Only statuses -3 and -1 keep the uri. All other statuses are ignored here.
		if (status == -3 || status == -1) {
			audio.lastBadStreamUri = uri;
		}
	}
	
	
}

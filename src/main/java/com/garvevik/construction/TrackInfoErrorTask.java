package com.garvevik.construction;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio75006 audio;
	
	TrackInfoErrorTask(Audio75006 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		// The loading dialog is closed before the failure toast is shown.
		audio.removeDialog(Audio75006.Dialog_Loading_Track);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Connects an AAC stream player to native code. Play and stop requests are posted to a main-looper
 * Handler, and player callbacks are passed to native methods on the GLSurfaceView's render thread
 * through queueEvent. The constructor creates the player through a posted task, and the looper
 * runs posted tasks in order, so the player exists before any later play or stop runs. Native code
 * gets nativeOnReadyToPlay after the player is created, after it stops and after a failed load.
 */
package com.belnovik.gaturro.radioplayer;

import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class RadioPlayer implements PlayerCallback {

	AACPlayer _radioPlayer = null;
	GLSurfaceView _glView = null;
	Handler _radioHandler = null;
	/**
	 * Set true by playerStarted and reset by each play, so only exceptions before the stream
	 * starts count as load errors.
	 */
	boolean _loadedStream = false;
	
	public native void nativeOnReadyToPlay(); 
	public native void nativeOnBufferingBegan();
	public native void nativeOnBufferingEnded();
	public native void nativeOnLoadError();
	public native void nativeOnMetadataReceived(String metadata);
	
	public RadioPlayer(GLSurfaceView glView) {
		_glView = glView;
		_radioHandler = new Handler(Looper.getMainLooper());
		_radioHandler.post(new InitPlayerRunnable(this));
	}
	
	public void play(final String url) {
		_radioHandler.post(new Runnable () { 
			public void run () {
				_loadedStream = false;
				_radioPlayer.playAsync(url);
			}
		});
	}

	public void stop() {
		_radioHandler.post(new Runnable () { 
			public void run () {
				_radioPlayer.stop();
			}
		});
	}
	
	@Override
	public void playerStarted() {
		_loadedStream = true;
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs,
			int bufCapacityMs) {
	}

	@Override
	public void playerStopped(int perf) {
		_glView.queueEvent(new Runnable() { 
			public void run() {
				nativeOnReadyToPlay();
			}
		});
	}

	@Override
	public void playerException(Throwable t) {
		// Exceptions after playback has started produce no native callback here.
		if(!_loadedStream) {
			_glView.queueEvent(new Runnable() { 
				public void run() {
					nativeOnLoadError();
					nativeOnReadyToPlay();
				}
			});
		}
	}

	@Override
	public void playerMetadata(String key, final String value) {
		if(key == null || value == null) {
			return;
		}
		
		// Only the StreamTitle key is passed on; other metadata keys are dropped.
		if(key.compareTo("StreamTitle") == 0) {
			_glView.queueEvent(new Runnable() { 
				public void run() {
					nativeOnMetadataReceived(value);
				}
			});
		}
	}

	@Override
	public void playerAudioTrackCreated(AudioTrack at) {
	}

	private class InitPlayerRunnable implements Runnable {
		
		PlayerCallback _listener;
		
		public InitPlayerRunnable(PlayerCallback listener) {
			_listener = listener;
		}
		
		public void run() {
			// The listener is the RadioPlayer passed in by the constructor, so the player's
			// callbacks reach the methods above.
			_radioPlayer = new AACPlayer(_listener);
			_radioPlayer.setMetadataEnabled(true);
			_glView.queueEvent(new Runnable() { 
				public void run() {
					nativeOnReadyToPlay();
				}
			});
		}
	}
}

/*
 * Plays short tones, records a clip to a WAV file and plays such a file back, all through the
 * platform audio service. Init must run before any tone or headset check: it builds five
 * ToneGenerators on the music stream, fetches the system audio service and registers a
 * media-button receiver through methods the constructor looked up by reflection. The flight and
 * window beeps first call InitBeepers, which moves all five generators to the ring stream when
 * redirect, buttons and a wired headset are all on, and back to the music stream otherwise. Record
 * and Play each start a background thread; the recording thread waits until Stop clears the
 * volatile isRecording flag, then moves the captured file to its place under fileRoot.
 */
package com.nordedor.audio;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.android.app.dialogs.AudioDialog;
import com.nordedor.common.SharedPreferenceManager;
import com.nordedor.common.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AudioManager {
	
	/**
	 * Static and false here, so every log call guarded by it is skipped; the error logs in the
	 * beep and remote-control methods are not guarded and always run.
	 */
	private static boolean logEnabled = false;
	private android.media.AudioManager mAudioManager;
	private static final String TAG = "AudioManager";
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs this
	 * object, so delayed window beeps run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Looked up once by the constructor; stays null when the platform lacks the method, and the
	 * register and unregister paths then skip the call.
	 */
	private Method mRegisterMediaButtonEventReceiver;
    private Method mUnregisterMediaButtonEventReceiver;
	/**
	 * Set in Init to this package's RemoteControlReceiver; both remote-control methods need it
	 * non-null before invoking.
	 */
	private ComponentName mRemoteControlResponder;
	
	
	/**
	 * Beep does not call InitBeepers, so this generator sits on whichever stream the last window
	 * or flight beep selected.
	 */
	private ToneGenerator tg_beep;
	private ToneGenerator tg_flight;
	private ToneGenerator tg_window;
	private ToneGenerator tg_window2;
	private ToneGenerator tg_window3;
	
	/**
	 * Volatile because Record sets it on the caller's thread, the recording thread polls it, and
	 * Stop clears it from whatever thread calls it.
	 */
	public volatile boolean isRecording = false;
	public boolean isPlaying = false;
	public boolean isMuted = false;
	private MediaPlayer mediaPlayer = null;
	
	private ExtAudioRecorder extAudioRecorder = null;
	
	// Headset connected
	private boolean isHeadset = false;
	public boolean isHeadsetUsed = false;

	
	// User prefs
	private boolean bAudioRedirect = false;
	private boolean isBeep = true;
	private boolean bEnableButtons = true;
	
	
	public boolean isEnableButtons() {
		return bEnableButtons;
	}
	
	public void setEnableButtons(boolean bEnableButtons) {
		this.bEnableButtons = bEnableButtons;
	}

	public boolean isAudioRedirect() {
		return bAudioRedirect;
	}
	
	public void setEnableAudioRedirect(boolean isAudioRedirect) {
		this.bAudioRedirect = isAudioRedirect;
	}
	
	public boolean getIsBeep(){
		return this.isBeep;
	}
	
	public void setIsBeep(boolean isBeep){
		this.isBeep = isBeep;
	}
	
	

	
	/**
	 * Only resolves the reflective methods; no Context is available yet, so Init must follow
	 * before tones, recording or headset checks work.
	 */
	public AudioManager(){
		initializeRemoteControlRegistrationMethods();
	}
	
	/**
	 * Starts every generator on the music stream, which matches isHeadset being false, so the
	 * first InitBeepers call swaps streams only if the headset conditions hold.
	 */
	public void Init(Context c){
		
		if(logEnabled) Utils.Logd(TAG, "Audio >>>>>>>>>> Init()");
		
		tg_flight = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);
		tg_window = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);
		tg_window2 = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);
		tg_window3 = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);
		tg_beep = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);

		mAudioManager = (android.media.AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

		// Start listening for button presses
		mRemoteControlResponder = new ComponentName(c.getPackageName(), RemoteControlReceiver.class.getName());
		
		registerRemoteControl();
	}
				
	
	/**
	 * If the register lookup throws, the unregister lookup is not attempted and both fields stay
	 * null; the null checks let a repeat call skip lookups that already succeeded.
	 */
	private void initializeRemoteControlRegistrationMethods() {
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = android.media.AudioManager.class
                        .getMethod("registerMediaButtonEventReceiver",
                                new Class[] { ComponentName.class });
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = android.media.AudioManager.class
                        .getMethod("unregisterMediaButtonEventReceiver",
                                new Class[] { ComponentName.class });
            }
        } catch (NoSuchMethodException nsme) {
            // Methods not available; remote control registration is skipped
        }
    }
	
	/**
	 * isHeadset records which stream the generators are on, so they are rebuilt only when the
	 * wanted stream changes. Example: redirect and buttons on, headset plugged in, isHeadset
	 * false: all five are released, recreated on STREAM_RING, and isHeadset becomes true; a later
	 * call in the same state does nothing; unplugging sends them back to STREAM_MUSIC.
	 */
	private void InitBeepers(){
		
		if(logEnabled) Utils.Logd(TAG, "Audio >>>>>>>>>> InitBeepers()");

		if (isAudioRedirect() && isEnableButtons() && isHeadsetConnected()){

			if(!isHeadset){

				isHeadset = true;
				// Old generators hold native resources, so they are freed before the fields are
				// overwritten.
				releaseBeepers();
				
				tg_flight = new ToneGenerator(android.media.AudioManager.STREAM_RING, 80);
				tg_window = new ToneGenerator(android.media.AudioManager.STREAM_RING, 80);
				tg_window2 = new ToneGenerator(android.media.AudioManager.STREAM_RING, 80);
				tg_window3 = new ToneGenerator(android.media.AudioManager.STREAM_RING, 80);
				tg_beep = new ToneGenerator(android.media.AudioManager.STREAM_RING, 80);				
				
				if(logEnabled) Utils.Logd(TAG, "Audio >>>>>>>>>> InitBeepers() success - 1");
			}
		}else{

			if(isHeadset){
				isHeadset = false;
				releaseBeepers();
				
				tg_flight = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);
				tg_window = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);
				tg_window2 = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);
				tg_window3 = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);
				tg_beep = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80);

				if(logEnabled) Utils.Logd(TAG, "Audio >>>>>>>>>> InitBeepers() success - 2");

			}
		}
	}

	/**
	 * Duration 0 plays TONE_PROP_BEEP at its own fixed length; any other value plays DTMF 0 for
	 * Duration milliseconds. A null generator is logged and skipped, and any exception from the
	 * tone call is only logged.
	 */
	public void Beep(int Duration){
		if (!isMuted)
		{
			try {
				if (logEnabled) Utils.Logw(TAG, "Beep!!");
				if(tg_beep == null) Utils.Loge(TAG, "tg_beep is NULL");
				if(Duration == 0){
					if (tg_beep != null) { tg_beep.startTone(ToneGenerator.TONE_PROP_BEEP); }
				}else{
					if (tg_beep != null) { tg_beep.startTone(ToneGenerator.TONE_DTMF_0, Duration); }
				}
			} catch (Exception e) {
				Utils.Loge(TAG, "Beep() error: "+e.toString());
			}
		}
	}

	
	/**
	 * Three generators play at once: with Duration 200 the DTMF 0, 1 and 5 tones sound together
	 * for 200 ms, while Duration 0 plays three overlapping TONE_PROP_BEEP tones. InitBeepers runs
	 * first so the tones go to the stream that matches the headset state.
	 */
	public void BeepWindow(int Duration){
		if (!isMuted)
		{
			InitBeepers();
			if(tg_window == null) Utils.Loge(TAG, "tg_window is NULL");
			if(tg_window2 == null) Utils.Loge(TAG, "tg_window2 is NULL");
			if(tg_window3 == null) Utils.Loge(TAG, "tg_window3 is NULL");
			try {
				if (logEnabled) Utils.Logw(TAG, "BeepWindow!!");
				if(Duration == 0)
				{
					if (tg_window != null) { tg_window.startTone(ToneGenerator.TONE_PROP_BEEP); }
					if (tg_window2 != null) { tg_window2.startTone(ToneGenerator.TONE_PROP_BEEP); }
					if (tg_window3 != null) { tg_window3.startTone(ToneGenerator.TONE_PROP_BEEP); }
				}else{


					if (tg_window != null) { tg_window.startTone(ToneGenerator.TONE_DTMF_0, Duration); }
					if (tg_window2 != null) { tg_window2.startTone(ToneGenerator.TONE_DTMF_1, Duration); }
					if (tg_window3 != null) { tg_window3.startTone(ToneGenerator.TONE_DTMF_5, Duration); }
				}
			} catch (Exception e) {
				Utils.Loge(TAG, "BeepWindow() error: "+e.toString());
			}
		}
	}

	
	/**
	 * Single-tone counterpart of BeepWindow, using the same Duration rule and the same stream
	 * switch before playing.
	 */
	public void BeepFlight(int Duration){
		
		if (!isMuted)
		{
			InitBeepers();
			try{
				if(tg_flight == null) Utils.Loge(TAG, "tg_flight is NULL");
				if(Duration == 0)
				{
					if (tg_flight != null) { tg_flight.startTone(ToneGenerator.TONE_PROP_BEEP); }
				}else
				{
					if (tg_flight != null) { tg_flight.startTone(ToneGenerator.TONE_DTMF_0, Duration); }
				}
			} catch (Exception e) {
				Utils.Loge(TAG, "BeepFlight() error: "+e.toString());
			}
		}
	}

	/** Frees the generators that InitBeepers is about to replace. */
	private void releaseBeepers(){
		// The array is filled from the fields as they are now, so it frees the five generators
		// currently held, not the ones InitBeepers creates next.
		for (ToneGenerator tg : new ToneGenerator[] { tg_flight, tg_window, tg_window2, tg_window3, tg_beep })
			if (tg != null) tg.release();
	}

	/**
	 * Unregisters the media-button receiver, releases the window and flight generators, then
	 * releases the recorder and drops the reference so a later Stop sees no recorder.
	 */
	public void Shutdown(){
		unregisterRemoteControl();
		if(tg_window != null) tg_window.release();
		if(tg_window2 != null) tg_window2.release();
		if(tg_window3 != null) tg_window3.release();
		if(tg_flight != null) tg_flight.release();
		
		if(extAudioRecorder != null){
			extAudioRecorder.release();
			extAudioRecorder = null;
		}
	}
	
	/**
	 * delay is in milliseconds. isMuted is checked both here and again inside BeepWindow when the
	 * posted task runs, so muting in between silences the beep.
	 */
	public void DelayedBeepWindow(int delay, int duration){
		
		if (!isMuted)
		{
			if(mHandler != null)
			{
				mHandler.postDelayed(new rBeepWindow(duration), delay);
			}
		}
	}
	
	
	/**
	 * Holds the duration until the handler runs the task.
	 */
	private class rBeepWindow implements Runnable {
		private final int duration;
		rBeepWindow(int duration) { this.duration=duration; }
		public void run() {
			BeepWindow(this.duration);
		}
	}

	/**
	 * Runs on the thread started by Record. Example: file "voice/hello" becomes
	 * "voice/recorded/hello"; audio is captured to recorded.wav at the external storage root,
	 * moved to <external>/<fileRoot>/voice/recorded/hello.wav, then
	 * <external>/<fileRoot>/voice/hello.wav is deleted and the audio list refreshed. A null file
	 * does nothing.
	 */
	public void record(String file, final Context context, String fileRoot){
		if(logEnabled) Utils.Logi(TAG, "Record for "+file);
		if(file != null){
			String oldFile = file;
			try{
				// Paths that already contain "/recorded/" are left as they are, so recording over
				// a recorded entry rewrites the same file.
				if(!file.contains("/recorded/"))
				{
					file = file.replace("voice/", "voice/recorded/");
					file = file.replace("names/", "names/recorded/");
				}
				
				String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/recorded.wav";
				
				String tofileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileRoot + "/" + file + ".wav";
				// The output file is set before prepare and start; capture always goes to the same
				// fixed temporary path.
				extAudioRecorder = ExtAudioRecorder.getInstanse(false);
				extAudioRecorder.setOutputFile(fileName);
				extAudioRecorder.prepare();
				extAudioRecorder.start();
				if(logEnabled) Utils.Logi(TAG, "Recording Started");
				// Wait until Stop() clears the recording flag
				while(isRecording){};
				if(logEnabled) Utils.Logi(TAG, "Recording Stopped, moving...");
				if(logEnabled) Utils.Logd(TAG, "Move "+fileName+" to "+tofileName);
				Utils.FileMove(fileName, tofileName);
						
				if(!oldFile.contains("/recorded/"))
				{
					Utils.DeleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileRoot + "/" + oldFile + ".wav");
				}
				// Rebuilds the dialog's list using the speech settings' current custom-name and
				// custom-audio flags.
				AudioDialog.RefreshAudioList(InterfaceManager.speech.isCustomNamesEnabled, InterfaceManager.speech.isCustomAudioEnabled, context, fileRoot);
			}catch(Throwable t){
				if(logEnabled) Utils.Loge(TAG, "Recording Failed");
			}
		}
		
	}
	
	public void Delete(String file, String fileRoot)
	{
		Stop();
		boolean deleted = Utils.DeleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileRoot + "/" + file + ".wav");
		if(logEnabled) Utils.Logi(TAG, "Deleting "+file + " success="+deleted);
	}
	
	
	/**
	 * The flag is set before the thread starts, so the wait loop in record does not exit at once
	 * and a Stop issued right away still sees a recording in progress.
	 */
	public void Record(String file, final Context context, String fileRoot){
		
		isRecording = true;
		Thread thread = new Thread(new Runnable(){
		     public void run() {
		          record(file, context, fileRoot);
		     }
		});

		thread.start();
	}
		
	
	/**
	 * A recorder in the ERROR state is not stopped, but the flag is still cleared so the recording
	 * thread leaves its wait. A player is stopped only while isPlaying is set.
	 */
	public void Stop(){
		if(isRecording){
			if(extAudioRecorder != null && extAudioRecorder.getState() != ExtAudioRecorder.State.ERROR)
			{
				if(logEnabled) Utils.Logi(TAG, "Recording Complete");
				extAudioRecorder.stop();
				extAudioRecorder.release();
			}else{
				if(logEnabled) Utils.Loge(TAG, "Nothing recorded");
			}
			isRecording = false;
		}
		
		if(mediaPlayer != null && isPlaying){
			mediaPlayer.stop();
		}
	}
	
	/**
	 * Returns at once; playback and cleanup happen on the new thread.
	 */
	public void Play(String file, final Context context, String fileRoot){
		if(logEnabled) Utils.Logi(TAG, "Playback");
		Thread thread = new Thread(new Runnable(){
		     public void run() {
		          play(file, context, fileRoot);
		     }
		});

		thread.start();
		
		
	}
	
	private void play(String file, Context context, String fileRoot){
		try{
				isPlaying = true;
				Uri myUri = Uri
						.fromFile(new File(
								Environment
								.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ fileRoot
								+ "/"
								+ file
								+ ".wav"));
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(context, myUri);
				mediaPlayer.prepare();
				mediaPlayer.start(); 
				while(mediaPlayer.isPlaying()){};
				mediaPlayer.release();
				isPlaying = false;
		}catch(Throwable t){
			if(logEnabled) Utils.Loge("AudioTrack", "Playback Failed:"+t.getMessage());
			mediaPlayer.release();
			isPlaying = false;
		}

		
	}
	
	// Methods for remote control
	private void registerRemoteControl() {
        // With no register method it only logs. An InvocationTargetException is unwrapped: a
        // RuntimeException or Error cause is rethrown as itself, a checked cause is wrapped in
        // RuntimeException, so such failures propagate out of Init. Other exceptions are only
        // logged.
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
            	Utils.Loge(TAG, "------ WARNING: mRegisterMediaButtonEventReceiver == null");
            }
            else if (mAudioManager != null && mRemoteControlResponder != null) {
                mRegisterMediaButtonEventReceiver.invoke(mAudioManager,
                        mRemoteControlResponder);
            }
        } catch (InvocationTargetException ite) {
            // Unpack original exception when possible
            Throwable cause = ite.getCause();
            Utils.Loge(TAG, "Error: "+ite.getMessage());
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // Unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
        	Utils.Loge(TAG, "unexpected " + ie);
        } catch (Exception e)
		{
        	Utils.Loge(TAG, e.toString());
		}
    }
	
	/**
	 * Returns quietly when the method was not found; every failure is only logged, so Shutdown
	 * goes on to release its resources.
	 */
	private void unregisterRemoteControl() {
        try {
            if (mUnregisterMediaButtonEventReceiver == null) {
                return;
            }
            if (mAudioManager != null && mRemoteControlResponder != null) {
                mUnregisterMediaButtonEventReceiver.invoke(mAudioManager,
                        mRemoteControlResponder);
            }
        } catch (InvocationTargetException ite) {
            // Failures while unregistering are only logged
        	Utils.Loge(TAG, ite.toString());
        } catch (IllegalAccessException ie) {
        	Utils.Loge(TAG, "unexpected " + ie);
        } catch (Exception e)
		{
        	Utils.Loge(TAG, e.toString());
		}
        
    }
	
	

    /**
     * Returns false until Init has fetched the system audio service.
     */
    public boolean isHeadsetConnected() {
    	
    	if (mAudioManager != null){
    		return mAudioManager.isWiredHeadsetOn();
    	}
        
    	return false;
   }


	
	
	/**
	 * Each key is read with the current value as its default, so a missing key keeps the present
	 * setting; the cast expects a Boolean to be stored under each of the three keys.
	 */
	public void setPrefs(Context context){
		
		setEnableAudioRedirect((Boolean) SharedPreferenceManager.getValue("bEnableAudioRedirect_V2", this.isAudioRedirect(), context));
		setIsBeep((Boolean) SharedPreferenceManager.getValue("bEnableBeep_V2", this.getIsBeep(), context));
		setEnableButtons((Boolean) SharedPreferenceManager.getValue("bEnableButtons_V2", this.isEnableButtons(), context));

	}
	
}

/*
 * A video view in which a MediaPlayer created by the constructor renders into a SurfaceView
 * centered in an inner RelativeLayout, with this class acting as the player's buffering, prepared,
 * completion, error and info listener. connect prepares a URL asynchronously only once the surface
 * is attached; otherwise surfaceCreated starts it later. onPrepared sets bPrepared, which start,
 * pause and seekTo require; while playing, a Timer posts the progress fraction to the UI thread
 * every 200 ms. If the surface is recreated after playback started, the position and pause state
 * are saved, the player reconnects, and onPrepared seeks back and resumes.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privetix.happycam.infrastructure.base.UIHelper;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, SurfaceHolder.Callback {
	
	
	private MediaPlayer mediaPlayer;
	private Timer mTimer;
	MyTimerTask mTimerTask;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private final int TIME_UPDATE_PLAYPROGRESS = 200;/**播放进度刷新间隔(毫秒)*/
	private onErrorListener mErrorListener;
	private onBufferingListener mBufferingListener;
	/**
	 * True whenever playback is not running: it starts true, only resume sets it false, and onstop
	 * sets it back to true.
	 */
	private boolean bPuase = true;
	private boolean bPrepared = false;
	/**
	 * Set by seekTo when it had to start playback muted; the seek-complete listener consumes it.
	 */
	private boolean pauseseek = false;
	/**视频url*/
	private String urlVideo;
	private onLoadProgressListener mLoadProgressListener;
	private onPlayProgressListener mPlayProgressListener;
	private onConnectOKListener mConnectOKListener;
	private int videoWidth;
	private int videoHeight;
	private RelativeLayout videoLayout;
	private onStopListener mStopListener;
	 /**
	  * Runs after a muted seek. It pauses again if the view counts as paused and restores the
	  * volume that seekTo set to 0.
	  */
	 private Runnable seekendHandler = new Runnable() {
		@Override
		public void run() {
			if(PlayerView.this.bPuase){
				PlayerView.this.mediaPlayer.pause();
			}
			PlayerView.this.mediaPlayer.setVolume(1, 1);
		}
	};
	
	public boolean isPuase() {
		return bPuase;
	}

	public boolean isbPrepared() {
		return bPrepared;
	}

	/**
	 * Runs on the UI thread, posted by MyTimerTask, and skips reporting once the view is paused or
	 * the player is gone.
	 */
	private Runnable handleProgress = new Runnable() {
		
		@Override
		public void run() {
			if(bPuase == false && PlayerView.this.mediaPlayer != null){
				if(PlayerView.this.mPlayProgressListener != null && mediaPlayer.getDuration() > 0){
					int position = mediaPlayer.getCurrentPosition();
					int duration = mediaPlayer.getDuration();
					// For example, 30000 / 120000 gives 0.25. An unknown (0 or negative) duration
					// reports nothing.
					float progrees = (float) position / duration;
					PlayerView.this.mPlayProgressListener.onPlayProgress(progrees);
				}
				
			}
		}
	};
	
	public void setOnLoadProgressListener(onLoadProgressListener mLoadProgressListener) {
		this.mLoadProgressListener = mLoadProgressListener;
	}

	public void setOnConnectOKListener(onConnectOKListener mStartListener) {
		this.mConnectOKListener = mStartListener;
	}
	
	public void setOnErroeListener(onErrorListener oErrorListener)
	{
		this.mErrorListener = oErrorListener;
	}
	
	public void setOnBufferingListener(onBufferingListener onbufferingListener)
	{
		this.mBufferingListener = onbufferingListener;
	}
	
    public void setOnPlayProgressListener(onPlayProgressListener mPlayProgressListener) {
		this.mPlayProgressListener = mPlayProgressListener;
	}

	public PlayerView(Context context) {
        this(context, null);
    }
 
    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    @SuppressWarnings("deprecation")
	public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       setClickable(true);
       mediaPlayer = new MediaPlayer();
       mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
       mediaPlayer.setOnBufferingUpdateListener(this);
       mediaPlayer.setOnPreparedListener(this);
       mediaPlayer.setOnCompletionListener(this);
       mediaPlayer.setOnErrorListener(this);
       mediaPlayer.setOnInfoListener(this);
       // Reads the size from the player rather than the callback arguments, then refits the
       // surface with resetVideoSize.
       mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
		
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				videoWidth = mediaPlayer.getVideoWidth();
				videoHeight = mediaPlayer.getVideoHeight();
				resetVideoSize();
			}
		});
       mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
		
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				// Only seeks started through the muted path in seekTo trigger the pause-and-unmute
				// step; ordinary seeks are ignored.
				if(PlayerView.this.pauseseek){
					PlayerView.this.pauseseek = false;
					UIHelper.runOnUiThread(seekendHandler);
				}
			}
		});
       // The inner layout fills this view and centers its child, so when resetVideoSize shrinks
       // the surface it stays centered.
       RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
    		   android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        videoLayout = new RelativeLayout(context);
        this.addView(videoLayout,layoutParams);
        videoLayout.setGravity(Gravity.CENTER);
        
        surfaceView = new SurfaceView(getContext());
        this.videoLayout.addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    /**
     * waitCreat marks a URL that arrived before the surface existed; bCreat is true while the
     * player's display is attached to a surface.
     */
    private boolean waitCreat = false;
    private boolean bCreat = false;
    /**
     * Clears retryed so each new connection gets its own single file retry. Without an attached
     * surface it only stores the URL, and surfaceCreated connects later.
     */
    public void connect(String _urlVideo){
    	this.retryed = false;
    	if(bCreat){
    		waitCreat = false;
    		this.bPrepared = false;
    		if (mediaPlayer.isPlaying())
				this.stop();
    		this.urlVideo = _urlVideo;
    		this.resetUrlVideo();
    	}else{
    		waitCreat = true;
    		this.urlVideo = _urlVideo;
    	}
    }
    
    /**
     * Sets the player to null so that a second release does nothing; the stop is not reported to
     * the stop listener.
     */
    public void release(){
    	if(mediaPlayer!=null){
			if (mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			onstop(false);
			mediaPlayer.release();
			mediaPlayer = null;
		}
    }
    
    /**
     * reset returns the player to its idle state so setDataSource is allowed again. Any exception
     * is passed to onError with MEDIA_ERROR_IO as extra, which does not match the file-retry
     * condition, so it reaches the error listener.
     */
    private void resetUrlVideo(){
    	try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(this.urlVideo);
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		} catch (IOException e) {
			e.printStackTrace();
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
    }
    
    /**
     * Has no effect until onPrepared has run. It marks realStarted, which surface recreation and
     * onCompletion depend on.
     */
    public void start() {
    	if(bPrepared){
    		if(!this.realStarted)
    			this.realStarted = true;
			this.resume(); 
		}
    }
    
    /**
     * Pauses and rewinds to 0 instead of calling MediaPlayer.stop, so the player stays prepared
     * and start can play again; it does nothing unless playback is running.
     */
    public void stop() {
    	if(mediaPlayer!=null&&!bPuase){
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
			this.onstop(true);
		}
    }
    
    public void stopDisconnect(){
    	this.stopDisconnect(true);
    }
    
    /**
     * Calls MediaPlayer.stop, after which the player needs preparing again, as connect does.
     * surfaceCreated passes false so its internal reconnect is not reported to the stop listener.
     */
    private void stopDisconnect(boolean callback){
    	if(mediaPlayer!=null&&realStarted){
    		this.realStarted = false;
			mediaPlayer.stop();
			this.onstop(callback);
		}
    }
    
    public void pause() {
    	if(this.bPrepared && !bPuase){ 
			if (mediaPlayer.isPlaying())
				mediaPlayer.pause();
			this.onstop(false);
    	}
    }
    
    /**
     * A new Timer is created on each resume, but only one exists at a time: resume needs bPuase
     * true, and bPuase only becomes true again in onstop, which cancels the timer.
     */
    private void resume(){
    	if(this.bPrepared&&bPuase){ 
    		if (!mediaPlayer.isPlaying())
				mediaPlayer.start();
			bPuase = false;
			
			mTimer = new Timer();
			mTimerTask = new MyTimerTask();
			mTimer.schedule(mTimerTask, 0, TIME_UPDATE_PLAYPROGRESS);
    	}
    }
    
    /**第一次是否点了播放按钮*/
    private boolean realStarted = false;
    /**
     * During playback it seeks directly. Otherwise it starts playback muted, seeks, and sets
     * pauseseek. For example, if paused and seekTo(60000) is called, playback starts silently,
     * seeks to 60 s, and on completion seekendHandler pauses again and sets the volume back to 1.
     */
    public void seekTo(int msec) {
    	if(this.bPrepared){
    		if(realStarted && !bPuase){
    			mediaPlayer.seekTo(msec);
    		}else{
    			if(!realStarted){
    				realStarted = true;
    			}
    			if (!mediaPlayer.isPlaying()){
    				mediaPlayer.start();
    			}
    			mediaPlayer.setVolume(0, 0);
    			mediaPlayer.seekTo(msec);
    			pauseseek = true;
    		}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		
	}

	/**
	 * po is -1 when no position is saved; lastPause keeps the pause state that applied before a
	 * surface-driven reconnect.
	 */
	private int po = -1;
	private boolean lastPause;
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(!bCreat){
			try {
				Surface surface = surfaceHolder.getSurface();
				if(surface!=null && !surface.isValid()){
					surfaceView.setVisibility(View.VISIBLE);
					return;
				}
				mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception e) {
				return;
			}
			bCreat = true;
			if(waitCreat){
				connect(urlVideo);
			}
		}
		if(this.realStarted){
			po = mediaPlayer.getCurrentPosition();
			lastPause = this.bPuase;
			this.stopDisconnect(false);
			this.connect(urlVideo);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaching the display keeps the player from drawing to a destroyed surface. Clearing
		// bCreat makes the next connect wait for surfaceCreated.
		bCreat = false;
		if(mediaPlayer!=null){
			mediaPlayer.setDisplay(null);
		}
	}

	
	@Override
	public void onPrepared(MediaPlayer mp) {
		this.bPrepared = true;
		if(po >= 0){
			this.seekTo(po);
			po = -1;
			if(!lastPause){
				this.resume();
			}
		}else{
			if(mConnectOKListener!=null){
				mConnectOKListener.onConnectOK();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		new Thread(){
			public void run(){
				UIHelper.runOnUiThread(resetVideoSizeHandler);
			}
		}.start();
		
	}
	
	private Runnable resetVideoSizeHandler = new Runnable() {
		@Override
		public void run() {
			PlayerView.this.resetVideoSize();
		}
	};
	
	/**
	 * Fits the video inside the view while keeping its aspect ratio, and does nothing until the
	 * video size is known. For a 1920x1080 video in a 1000x1000 view, width is 1000 and height is
	 * 1080*1000/1920 = 562. In a 2000x1000 view, height is 1000 and width is 1000*1.777, giving
	 * 1777.
	 */
	public void resetVideoSize(){
		if(videoHeight > 0 && videoWidth > 0){
			float ra1 = (float)videoWidth/videoHeight;
			int w = this.getWidth();
			int h = this.getHeight();
			float ra2 = (float)w/h;
			int height;
			if(ra1 < ra2){
				height = h;
			}else{
				height = videoHeight * w / videoWidth;
			}
			int width = (int) (ra1 < ra2 ? h*ra1:w);
			/**重新设置宽高*/
			ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
			params.width = width;
			params.height = height;
			surfaceView.setLayoutParams(params);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(realStarted)
			this.onstop(true);
	}
	
	/**
	 * Marks the view paused and cancels the progress timer and its task; the stop listener is told
	 * only when callback is true.
	 */
	private void onstop(boolean callback){
		bPuase = true;
		if (mTimer != null){
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if(callback && mStopListener != null)
			mStopListener.onStop();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public static interface onLoadProgressListener
	{
		void onLoadProgress(int progress);
	}
	
	public static interface onPlayProgressListener
	{
		void onPlayProgress(float progress);
	}
	
	public static interface onConnectOKListener
	{
		void onConnectOK();
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
		if(mLoadProgressListener!=null)
			mLoadProgressListener.onLoadProgress(bufferingProgress);
	}
	
	/**
	 * Returns the player's duration in milliseconds.
	 */
	public long getDuration() {
		
		return mediaPlayer.getDuration();
	}

	//mediaplayer播放中的监听回调接口
	public static interface onErrorListener
	{
		void onError(int what, int extra);
	}
	
	//mediaplayer播放中的监听回调接口
	public static interface onBufferingListener
	{
		void onBuffering(boolean is);
	}
	
	public void setOnStopListener(onStopListener mStopListener) {
		this.mStopListener = mStopListener;
	}

	public static interface onStopListener
	{
		void onStop();
	}

	/**
	 * Runs on the Timer thread and posts handleProgress to the UI thread only while the player is
	 * playing.
	 */
	class MyTimerTask extends TimerTask{ 

		@Override
		public void run() { 
			if(mediaPlayer != null && mediaPlayer.isPlaying()){
				UIHelper.runOnUiThread(handleProgress);
			}
		} 
	}
	
	public int getTime() {
		return  mediaPlayer.getCurrentPosition();
	}
	
	private boolean retryed;
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean ret = false;
		bPrepared = false;
		this.realStarted = false;
		this.po = -1;
		this.onstop(false);
		if(!retryed && extra == Integer.MIN_VALUE && urlVideo!=null){
			// retry once with the url as a local file
			connect("file://"+urlVideo);
			retryed = true;
			ret = true;
		}else if(mErrorListener!=null){
			mErrorListener.onError(what, extra);
			ret = true;
		}
		return ret;
	}


	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
			if(mBufferingListener!=null)
				mBufferingListener.onBuffering(true);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { 
        	if(mBufferingListener!=null)
        		mBufferingListener.onBuffering(false);
        }else if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
        	// video rendering has started, so buffering is over
        	if(mBufferingListener!=null)
        		mBufferingListener.onBuffering(false);
        }
		return false;
	}
	/**
	 * Both sizes stay 0 until the player's video-size callback has run.
	 */
	public int getVideoWidth() {
		return this.videoWidth;
	}
	
	public int getVideoHeight() {
		return this.videoHeight;
	}
}

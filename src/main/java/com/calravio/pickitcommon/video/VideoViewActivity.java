/*
 * Plays a video file from the "Path" extra on a TextureView with play/pause, a seek bar, frame
 * stepping and a horizontal strip of thumbnails, and saves the visible frame as a JPEG that it
 * opens in PreviewActivity. onCreate builds an LruCache and a VideoFrameLoader that share the
 * cache, loadQueue and the metadata retriever, then setupVideo reads size, duration and rotation
 * on a worker thread and posts the view sizing and thumbnail adapter back to the UI thread. The
 * MediaPlayer is created in onSurfaceTextureAvailable, and the same handler carries both the 100
 * ms seek-bar poller and the save-result messages.
 */
package com.calravio.pickitcommon.video;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.preview.PreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoViewActivity  extends Activity implements SeekBar.OnSeekBarChangeListener, TextureView.SurfaceTextureListener {
	
    private TextureView videoView;
    private MediaPlayer mediaPlayer;
    /**
     * Video pixel size, read from the first decoded frame in setupVideo on a worker thread; 0
     * until that finishes.
     */
    float videoWidth;
    
    float videoHeight;
    RelativeLayout progressBar = null;
    FrameLayout videoFrame = null;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_view_new);

        View btnShare = findViewById(R.id.btn_preview_share);
        btnShare.setVisibility(View.INVISIBLE);

        View btnDownload = findViewById(R.id.btn_preview_download);
        btnDownload.setVisibility(View.INVISIBLE);

        View btnPrint = findViewById(R.id.btn_preview_print);
        btnPrint.setOnClickListener(printClicked);


        
        
        View btnBack = findViewById(R.id.btn_preview_gallery);
        btnBack.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View v) {
        		finish();
    		}
        });
        
        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
        
        videoFrameList = (HorizontalListView) findViewById(R.id.video_scroll_frames);
        videoFrame = (FrameLayout) findViewById(R.id.video_frame);
        videoView = (TextureView) findViewById(R.id.video_player_view);
        
        videoTime = (TextView)findViewById(R.id.textview_video_time);
		
		videoTimeTotal = (TextView)findViewById(R.id.textview_video_time_total);
		
		videoView.setSurfaceTextureListener(this);
        
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            videoPath = b.getString("Path");
            Log.d("test", "Path is:" + videoPath);
            int idx = videoPath.lastIndexOf("/");
            String movieName = videoPath.substring(idx + 1);
            Log.d("test", "movieName: " + movieName); 
        }        
        seekBar = (SeekBar) findViewById(R.id.video_player_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
	    
        ActivityManager am = ((ActivityManager) getSystemService( ACTIVITY_SERVICE ));
        int memClass = am.getMemoryClass();
        // Half the app's heap class in bytes, matching sizeOf which counts bytes; with a memory
        // class of 64 this gives 1024*1024*64/2 = 33,554,432.
        int cacheSize = 1024 * 1024 * memClass / 2;
          
        memoryCache = new LruCache<Long, VideoFrameItem>(cacheSize) {
	          @Override
	          protected int sizeOf(Long key, VideoFrameItem frame) {
	             
	              // Counts an item by its bitmap's bytes, so a 320x180 ARGB_8888 thumbnail weighs
	              // 1280*180 = 230,400; items without a bitmap count as 1 so they still occupy a
	              // slot.
	              return frame.bitmap != null ? frame.bitmap.getRowBytes()
	                      * frame.bitmap.getHeight() : 1;
	          }
	      };
	    
        
	      // The retriever, cache and loadQueue are handed to the loader here and are also used by
	      // setupVideo and the adapter.
	      retriever = new FFmpegMediaMetadataRetriever();
	      videoFrameLoader = new VideoFrameLoader(this, memoryCache, loadQueue, retriever);
	      videoFrameLoader.start();

	      setupVideo();

	
	      videoFrameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	              // Thumbnail positions are stored in microseconds (setupVideo multiplies by
	              // 1000), so dividing gives the milliseconds seekTo expects: 10,000,000 becomes
	              // 10,000 ms.
	              long time = frames.get(position).position / 1000;
	              mediaPlayer.pause();
	              mediaPlayer.seekTo((int) time);
	              updatePlayPause();
	            }
	          });
	      
	      progressBar.setVisibility(View.GONE);
    }

    
    @Override
    public void onDestroy() {
	      // The loader is stopped before the cache is cleared and the player is released, and the
	      // seekbar poller ends with the screen.
	      stopUpdate();
	      videoFrameLoader.stop();
	      
	      memoryCache.evictAll();
	      mediaPlayer.stop();
	      mediaPlayer.release();
	      mediaPlayer = null;
	      
	      super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	// Pausing the player and loader and emptying the cache frees the thumbnail bitmaps while
    	// the screen is hidden; onResume restarts the loader but leaves playback paused.
    	videoFrameLoader.pause();
		mediaPlayer.pause();
		updatePlayPause();
		memoryCache.evictAll();
					
		super.onPause();
	}
    
    @Override
	protected void onResume() {
	      videoFrameLoader.resume();
	      
	      // Also hides the spinner left visible after a successful frame save, once the user comes
	      // back from PreviewActivity.
	      progressBar.setVisibility(View.GONE);
	      
	      super.onResume();
	}
    
    
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
	{		
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) 
	{
		
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) 
	{
		updateTextureViewSize(width, height);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) 
	{
        Surface surface = new Surface(surfaceTexture);

        try 
        {
        	// The surface comes again after the screen was hidden; the player of the earlier
        	// surface is released before a new one takes its place.
        	if (mediaPlayer != null)
        		mediaPlayer.release();
        	mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, Uri.parse(videoPath));
            mediaPlayer.setSurface(surface);
            // Looping means playback restarts at the end instead of stopping, so the poller keeps
            // seeing isPlaying.
            mediaPlayer.setLooping(true);

            // prepareAsync returns at once; playback only begins in the OnPrepared callback below.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            
            // The poller is started before preparation ends; it only reads the player once
            // isPlaying is true.
            startUpdate();
        } 
        catch (Exception e) 
        {
           e.printStackTrace();
        }
	}
	
	/**
	 * Resizes the TextureView to viewWidth x viewHeight and centres it inside videoFrame through
	 * left and top margins.
	 */
	private void updateTextureViewSize(int viewWidth, int viewHeight) 
	{
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        
        
        if(videoWidth > viewWidth && videoHeight > viewHeight) 
        {
        	scaleX = videoWidth / viewWidth;
            scaleY = videoHeight / viewHeight;            
        } 
        else if (videoWidth < viewWidth && videoHeight < viewHeight)
        {
            scaleY = viewWidth / videoWidth;
            scaleX = viewHeight / videoHeight;
        } 
        else if (viewWidth > videoWidth) 
        {
            scaleY = (viewWidth / videoWidth) / (viewHeight /videoHeight);
        } 
        else if (viewHeight > videoHeight) 
        {
            scaleX = (viewHeight / videoHeight) / (viewWidth / videoWidth);
        }
        

	    // Calculate pivot points at the center
	    int pivotPointX = viewWidth / 2;
	    int pivotPointY = viewHeight / 2;

	    Matrix matrix = new Matrix();        
	   

	    // A new Matrix is the identity, so any earlier transform on the view is reset.
	    videoView.setTransform(matrix);
	    
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
	    int spareHeight = videoFrame.getHeight() - viewHeight;
	    int spareWidth = videoFrame.getWidth() - viewWidth;
	    
	    // Half the spare space goes to each margin: a 1080x800 frame holding a 1080x607 view gets
	    // margins 0 and 96.
	    layoutParams.setMargins(spareWidth / 2, spareHeight / 2, 0, 0);

	    videoView.setLayoutParams(layoutParams);
	    
	}
	
	
	



	SeekBar seekBar;
    TextView videoTime;
	TextView videoTimeTotal;
	View.OnClickListener printClicked = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			
			mediaPlayer.pause();
    		updatePlayPause();
    		progressBar.setVisibility(View.VISIBLE);
    		
    		// The frame is grabbed on the UI thread at the view's size before the worker thread
    		// compresses it.
    		Bitmap bitmap = videoView.getBitmap();
    		Thread t = new Thread(new Runnable()
    		{
				@Override
				public void run() 
				{
					try
					{
						// resultFile is written here on the worker thread and read by the handler
						// only after message 0 arrives.
						resultFile = Utils.getTempPreviewFilePath(VideoViewActivity.this);			
			            FileOutputStream fos = new FileOutputStream(resultFile);
			            
				        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				        bitmap.recycle();
				           				        
				        fos.flush();
				        fos.close();
				        
				        Utils.recycleSharedBitmap();
				        // Message 0 means the file was written; the return skips the failure
				        // message below.
				        handler.sendEmptyMessage(0);
				        return;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					catch (Error e)
					{
						e.printStackTrace();
					}
					
					handler.sendEmptyMessage(1);    					    					
				}
    		});
			
			t.start();
		}
    };

	
	

	
	HorizontalListView videoFrameList;
	
	VideoFrameLoader videoFrameLoader;
	private LruCache<Long, VideoFrameItem> memoryCache;
	FFmpegMediaMetadataRetriever retriever;
	String resultFile;
	/**
	 * Created during activity construction, so messages and posted runnables run on the UI thread.
	 */
	Handler handler = new Handler()
	{

        @Override
        public void handleMessage(Message msg) 
        {        			
        	if(msg.what == 0)
        	{
	            Intent intent = new Intent();
	            intent.setClass(VideoViewActivity.this, PreviewActivity.class);
	            intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, resultFile);
	            intent.putExtra("VideoPath", videoPath);
	            intent.putExtra("MicroSecond", "0");
	            startActivity(intent);
	            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        	}
        	else
        	{
        		// Only the failure path hides the spinner here; on success it stays up until
        		// onResume.
        		progressBar.setVisibility(View.GONE);
        		Toast.makeText(VideoViewActivity.this, "Error saving frame", Toast.LENGTH_SHORT).show();
        	}
        }
	};
	
	long duration;
	int rotation;
	/**
	 * Re-posts itself every 100 ms and refreshes the seek bar only while playing.
	 */
	private Runnable updateTimeTask = new Runnable() 
	{
		public void run() 
		{
			try
			{
				if (mediaPlayer != null && mediaPlayer.isPlaying() == true) 
					updateSeekbar();
				
				handler.postDelayed(this, 100);
			}
			catch (Exception ex) {
			}
		}
	};
	
	void startUpdate() 
	{
		// Removing first keeps a second call, such as when the surface returns, from running two
		// pollers.
		handler.removeCallbacks(updateTimeTask);
		handler.postDelayed(updateTimeTask, 100);
	}

	void stopUpdate() 
	{
		handler.removeCallbacks(updateTimeTask);
	}
	/**
	 * Formats through a UTC Date so no zone offset is added: 3725 gives 01:02:05. HH is hour of
	 * day, so 90,000 seconds shows as 01:00:00.
	 */
	private String convertSecondsToHHMMSSString(int seconds)
    {
  	 SimpleDateFormat df; // HH:MM:SS
  	 TimeZone tz = TimeZone.getTimeZone("UTC");

  	 df = new SimpleDateFormat("HH:mm:ss");
  	 df.setTimeZone(tz);
  	 String time = df.format(new Date(seconds*1000L));

  	 return time;
    }
	
	void updateSeekbar() 
	{
		long position = mediaPlayer.getCurrentPosition();
		long time = mediaPlayer.getDuration();
		
		// Progress and max are both in milliseconds, so 65,400 ms shows as 00:01:05.
		seekBar.setProgress((int)position);
		seekBar.setMax((int) mediaPlayer.getDuration());
		videoTime.setText(convertSecondsToHHMMSSString((int)(position/1000)));
		videoTimeTotal.setText(convertSecondsToHHMMSSString((int)(time/1000)));
	}
	/**
	 * Set by previousFrame and cleared by the next completed seek.
	 */
	boolean stopOnSeekComplete = false;
	
	/**
	 * After a seek started by previousFrame, plays for 250 ms and pauses so a frame is drawn; any
	 * other seek, such as one from the seek bar, only refreshes the time display.
	 */
	MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() 
	{

		@Override
		public void onSeekComplete(MediaPlayer mp) 
		{	        	
			if (stopOnSeekComplete == true) 
			{
				stopOnSeekComplete = false;
				mediaPlayer.start();
				handler.postDelayed(pauseVideoTask, 250);
				
			}
			updateSeekbar();
		}
	};

	/**
	 * Shared by nextFrame and the seek listener to end a short burst of playback.
	 */
	private Runnable pauseVideoTask = new Runnable() 
	{
		public void run() 
		{
			mediaPlayer.pause();
			updatePlayPause();
			updateSeekbar();
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		// Progress is in milliseconds because updateSeekbar sets max to the duration.
		mediaPlayer.seekTo(seekBar.getProgress());
		
	}

	/**
	 * Its View parameter matches the signature of click handlers named in a layout, like nextFrame
	 * and pauseStart.
	 */
	public void previousFrame(View v) 
	{
		// Seek back, then play briefly and pause once the seek completes
		stopOnSeekComplete = true;
		mediaPlayer.pause();
		updatePlayPause();
		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 750);
	}

	public void nextFrame(View v) 
	{
		// Steps forward by playing for about 150 ms, then pauseVideoTask pauses and updates the
		// controls.
		mediaPlayer.start();
		handler.postDelayed(pauseVideoTask, 150);
	}

	void updatePlayPause() 
	{
		ImageView iv = (ImageView)findViewById(R.id.videoPlayPause);
		if (mediaPlayer.isPlaying()) 
		{
			iv.setImageResource(R.drawable.pause);
		} 
		else 
		{
			iv.setImageResource(R.drawable.play);
		}
	}

	public void pauseStart(View v) 
	{
		if(mediaPlayer.isPlaying())
			mediaPlayer.pause();
        else
            mediaPlayer.start();
		updatePlayPause();
	}	
	List<VideoFrameItem> frames = new ArrayList<VideoFrameItem>();
	VideoFrameAdapter adapter = null;
	/**
	 * Static, so the value is shared by every instance and kept from the last intent that carried
	 * a path.
	 */
	static String videoPath;
	
	void setupVideo() {
	    
	    
	    new Thread(new Runnable() {
	      @Override
	      public void run() {
	        
	        try {
	          // The concatenation turns the parsed Uri back into its string form for the
	          // retriever.
	          retriever.setDataSource("" + Uri.parse(new File(videoPath).toString()));
	          Bitmap bmp = retriever.getFrameAtTime();
	          videoHeight = bmp.getHeight();
	          videoWidth = bmp.getWidth();
	          // Duration in milliseconds, parsed from metadata; a missing value throws and ends
	          // setup in the catch below.
	          duration = Long.parseLong(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
	          bmp.recycle();
	          
	          try {
	        	  rotation = Integer.parseInt(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ROTATE));
	          }
	          catch (Exception ex) {
  				  // Missing or unparsable rotation metadata counts as 0 degrees.
  				  rotation = 0;
	          }
	          
	          Log.d("test", "Setup video: " + videoHeight + ", " + videoWidth + ", " + duration + ", " + rotation);	  
	          
	          
	          // One thumbnail every 5 seconds, or 5 thumbnails for short videos
	          long inc = 5000;
	          // With 12,000 ms, 12000/5000 = 2 is below 5, so inc becomes 2400 and thumbnails land
	          // at 2400, 4800, 7200 and 9600 ms; 60,000 ms keeps inc 5000 and gives 11 thumbnails.
	          if (duration / inc < 5) {
	            inc = duration / 5;
	          }
	          for (long i = inc; i < duration; i += inc) {
	            VideoFrameItem frame = new VideoFrameItem();
	            
	            if (i > duration) i = duration;
	            // Stored in microseconds, the unit the retriever's frame-time calls use.
	            frame.position = i * 1000;
	            
	            frames.add(frame);
	          }
	          
	          videoFrameLoader.setRotation(rotation);
	          // The adapter gets the same loadQueue as the loader.
	          adapter = new VideoFrameAdapter(VideoViewActivity.this, frames, loadQueue);
	         
	          // Posting runs on the UI thread after layout, so videoFrame has measured sizes here.
	          videoFrame.post(new Runnable() {
	            @Override
	            public void run() {
	          
	              int w = videoFrame.getWidth();
	              int h = videoFrame.getHeight();
	              
	              // Fits the video's aspect ratio to the frame: a 1920x1080 video in a 1080x800
	              // frame keeps w 1080 and sets h to 607; a 1080x1920 video keeps h 800 and sets w
	              // to 450.
	              if (videoWidth > videoHeight) 
	              {
	            	  float scale = videoHeight / videoWidth;
	            	  h = (int) (w * scale);
	              } 
	              else 
	              {
	            	  float scale = videoWidth / videoHeight;
	            	  w = (int) (h * scale);
	              }
	              
	              // Rotations of 90 or 270 degrees swap the box so it matches the displayed
	              // orientation.
	              if (rotation == 90 || rotation == 270) {
	            	  int temp = w;
	            	  w = h;
	            	  h = temp;
	              }
	              
	              updateTextureViewSize(w, h);
	              
	              videoFrameList.setAdapter(adapter);
	              
	            
	            }
	          });
	        } catch(Exception ex) {
	        	ex.printStackTrace();
	        } catch(Error ex) {
	        	ex.printStackTrace();
	        }
	      }
	    }).start();
	  
    }

	
      
	/**
	 * Holders waiting for thumbnails, shared by the adapter and the loader.
	 */
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();

	
}

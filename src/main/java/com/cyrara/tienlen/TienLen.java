/*
 * An Android activity whose first launch copies the raw image and video resources for the screen
 * size into app-private storage on a background task while a placeholder image is shown, then
 * builds a splash screen with four image buttons. Each button stops any playing MediaPlayer and
 * replaces the content with a fresh WebView, loading either a remote page (after a network check)
 * or a bundled asset page, with width, height and version as query parameters. The fields w and h
 * are shared: onCreate sets them from the display, getImagePrefix and buildSplash snap them to
 * supported sizes, and the button handlers send them in URLs. Back from a WebView returns to the
 * splash. The WebView client switches zoom controls, returns to the splash on a special URL and
 * plays a bundled sound for .wav links.
 */
package com.cyrara.tienlen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

public class TienLen extends Activity {
	/**
	 * Replaced by a new WebView on each button press; onKeyDown detects whether it is on screen
	 * through wvId rather than through this reference.
	 */
	WebView wv = null;
	Context ctx = null;
	/**
	 * w and h start as display pixels, with 40 taken off the height, and are later snapped to
	 * 760x440, 800 or 960 wide. wvId is the fixed id given to every WebView.
	 */
	int h = 0, w = 0, wvId=999;
	String version = "1.0.4";
	/**
	 * The most recent player; every splash button and onDestroy stop it if it is playing or
	 * looping.
	 */
	MediaPlayer mp = null;
	/**
	 * Kept so onPageFinished can cancel the connecting message once a page has loaded.
	 */
	Toast toast = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ctx = this;
    	super.onCreate(savedInstanceState);
        
        DisplayMetrics metrics = new DisplayMetrics();        
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        w = metrics.widthPixels;
        // For example, an 800x480 display gives w=800 and h=440.
        h = metrics.heightPixels - 40;
		boolean imagesPresent = false; 		        
        try{       	                
        	System.out.println("Testing presence of images");
        	String filePath = ctx.getFilesDir().getAbsolutePath();
        	System.err.println("File Path = " + filePath);
        	// list() counts the files in the private files folder. If it returns null, the
        	// exception is caught and imagesPresent stays false, so the copy runs.
        	int nbrFiles = (new File(filePath)).list().length;
        	System.err.println("Number of files = " + nbrFiles);
        	// Having 90 or more files is taken to mean an earlier launch already copied the
        	// images.
        	if(nbrFiles >= 90){
        		imagesPresent = true;        		
        	}else{
        		imagesPresent = false;
        	}
        	System.out.println("May be present " + imagesPresent);        	        
        }catch(Exception e){
        	System.out.println("Could not find file ");
        	e.printStackTrace();
        }
                                
        // On first run, a placeholder image is shown while PrepareImages copies the files. Its
        // onPostExecute calls buildSplash on the UI thread once the copy has finished.
        if(imagesPresent == false){
	        try{
	        	ImageView iv = new ImageView(ctx);	        	
	        	iv.setImageResource(R.drawable.firsttime);
	        	setContentView(iv);
	        	new PrepareImages().execute();
	        }catch(Exception e){
	        	System.err.println("Problem loading files...");
	        	e.printStackTrace();
	        }        
        }else{
        	System.out.println("Looks like I could read");
        	buildSplash();        	
        }        
    }

    /** Copies the raw image and video resources for this screen size into the app's files folder. */
    private class PrepareImages extends AsyncTask<URL,Integer,Long>{
    	@Override
    	protected Long doInBackground(URL... params) {
    		try{
	    		Configuration config = new Configuration();
	    		config.setToDefaults();
	        	Resources rsrcs = new Resources(getAssets(), new DisplayMetrics(), config);
	        	String prefix = getImagePrefix();
	    		System.err.println("Prefix =  " + prefix);
	    		// Reflection over R.raw yields one public static int per raw resource; the field
	    		// name is the resource name and getInt(null) gives its id.
	    		Field []fields = R.raw.class.getFields();
	    		System.err.println("*********** Number of fields in raw =  " + fields.length);
	    		for(Field f : fields){
	    			String fieldName = f.getName();
	    			System.err.println("Field name = " + fieldName);
	    			// Matching fields are stripped of the prefix to form the file name. For
	    			// example, prefix + "game1" is saved as game1.gif and prefix + "back" as
	    			// back.png. Note that replace removes every occurrence of the prefix, not just
	    			// the leading one.
	    			if(fieldName.startsWith(prefix)){
	    				String fileName = fieldName.replace(prefix, "");
	    				int imgId = f.getInt(null);
	    				InputStream is = rsrcs.openRawResource(imgId);
	    				boolean knownType = true;
	    				FileOutputStream fos = null;
	    				// Names starting with "game" that do not contain "blank" are saved as
	    				// .gif; all others are saved as .png.
	    				if(fileName.startsWith("game") && !fileName.contains("blank")){
	    					fos = openFileOutput(fileName + ".gif", Context.MODE_PRIVATE);
	    				}else{
	    					fos = openFileOutput(fileName + ".png", Context.MODE_PRIVATE);
	    				}
	    					    				
	    				if(knownType){
	    					try{
	    						fos.write(TienLen.load(is));
	    					}finally{
	    						fos.close();
	    					}
	    				}
	    				is.close();
	    			}else{			
	    				// Fields for other screen sizes also reach this branch. Only names
	    				// starting with "video" and containing wmv or 3gp are written; the rest
	    				// are opened, skipped and closed.
	    				String fileName = fieldName;		    				
	    				int videoId = f.getInt(null);
	    				InputStream is = rsrcs.openRawResource(videoId);
	    				FileOutputStream fos = null;
	    				boolean knownType = true;	  
	    				
	        			if(fileName.startsWith("video")){	
	        				System.err.println("Attempting to save video files " + fieldName);
	        				if(fileName.contains("wmv")){
	        					System.err.println("Saving wmv file to data folder");
	        					fos = openFileOutput(fileName + ".wmv", Context.MODE_PRIVATE);	        				
	        				}else if(fileName.contains("3gp")){
	        					System.err.println("Saving 3gp file to data folder");
	        					fos = openFileOutput(fileName + ".3gp", Context.MODE_PRIVATE);
	        				}else{
	        					knownType = false;
	        				}
	        			}else{
	        				knownType = false;
	        			}
	        			
	    				if(knownType){
	    					try{
	    						fos.write(TienLen.load(is));
	    					}finally{
	    						fos.close();
	    					}
	    				}		    	
	    				is.close();
	    			}
	    		}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
	        return 100L;
    	}
    	
    	@Override
    	protected void onPostExecute(Long result) {    		
    		buildSplash();
    	}
    }
    
    
    
    
    
    /** Creates the WebView and hooks up a touch listener so that it
     * takes focus when it is touched
     */
    private void setUpWebView(){
    	wv = new WebView(ctx);
    	wv.setId(wvId);
    	wv.getSettings().setJavaScriptEnabled(true);
    	wv.setWebViewClient(new MyWebViewClient());
    	wv.setHorizontalScrollBarEnabled(false);
    	wv.setVerticalScrollBarEnabled(false);
    	wv.setScrollContainer(false);    	
    	wv.setPadding(0, 0, 0, 0);
    	wv.setHapticFeedbackEnabled(true);
    	wv.requestFocus(View.FOCUS_DOWN);
    	// ACTION_DOWN falls through to ACTION_UP, so both regain focus. Returning false leaves the
    	// event for the WebView to handle normally.
    	wv.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:						
					case MotionEvent.ACTION_UP:
						if(!v.hasFocus()){
							v.requestFocus();
						}											
				}
				return false;
			}    		    		
    	});    		
    }
    
    /**
     * Simply loads the web view with the url given. 
     * @param url String The URL to load  
     */
    private void loadWebView(String url){
    	// setContentView swaps out whatever is showing, usually the splash. If either call throws,
    	// the trace is printed and the current view stays.
    	try{    		
    		wv.loadUrl(url);    		
    		setContentView(wv);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
        
    /**
     * Reads the whole stream into memory in 512 KB chunks until read returns -1, then closes it.
     * Any exception yields an empty array, so the caller writes an empty file.
     */
    public static final byte[] load(InputStream fin){
        byte[] readBuf = new byte[1024*512];        
        try {            
            ByteArrayOutputStream bout = new ByteArrayOutputStream();            
            int readCnt = fin.read(readBuf);            
            while (readCnt > 0){                
                bout.write(readBuf, 0, readCnt);                
                readCnt = fin.read(readBuf);
            }            
            fin.close();
            return bout.toByteArray();
        } catch (Exception e) {
        	return new byte[0];
        }
    }
    
    private String getImagePrefix(){    			
		DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// The density defaults to 160; only a 240 dpi display changes it.
    	int dpi = 160; String screenSize = null;
    	if(dm.densityDpi == 160){
    		dpi = 160;
    	}else if(dm.densityDpi == 240){
    		dpi = 240;
    	}
    	String width = null, height = null;
    	System.err.println("Width = " + dm.widthPixels + " Heigth = " + dm.heightPixels + " Dpi = " + dm.densityDpi);    	    	
    	
    	// Width bands: 451–500 maps to xs 480x300, 751–800 to m 800x440, and 801–960 to m 960x500;
    	// anything else maps to xs 300x480 at 160 dpi. The height checks only log.
    	if(dm.widthPixels > 450 && dm.widthPixels <= 500){ 	    		
    		screenSize = "xs"; width = "480"; height = "300";
    		if(dm.heightPixels >= 300 && dm.heightPixels < 400){
    		}else{
    			System.err.println("Unknown Size for width " + width + " height = " + dm.heightPixels);
    		}    			    				    				    	    		
    		
    	}else if(dm.widthPixels > 750 && dm.widthPixels <= 800){	    		
    		screenSize = "m"; width = "800"; height = "440";
    		if(dm.heightPixels > 400 && dm.heightPixels < 500){
    			
    		}else{
    			System.err.println("Unknown Size for width " + width + " height = " + dm.heightPixels);
    		}    		
    	}else if(dm.widthPixels > 800 && dm.widthPixels < 961){
    		screenSize = "m"; width = "960"; height = "500";
    		if(dm.heightPixels > 480 && dm.heightPixels < 600){
    		}else{
    			System.err.println("Unknown Size for width " + width + " height = " + dm.heightPixels);
    		}
    	}else{
    		screenSize = "xs"; width = "300"; height = "480";
    		dpi = 160;
    	}

    	String prefix = "";    	
    	// The smaller number always comes first, so an 800-wide 240 dpi screen gives
    	// "m240_440x800_".
    	if(Integer.valueOf(height) > Integer.valueOf(width)){    		
    		prefix = screenSize + dpi + "_" + width + "x" + height + "_";
    	}else{
    		prefix = screenSize + dpi + "_" + height + "x" + width + "_";
    	}
    	// Only these two prefixes keep their own images. For example, 480x320 at 160 dpi gives
    	// "xs160_300x480_", which falls back to the 760 prefix and also resets w and h.
    	if(prefix.equalsIgnoreCase("m240_440x800_") || prefix.equalsIgnoreCase("m240_500x960_")){
    		//These screen sizes have their own images.
    	}else{    		
    		//Every other screen size falls back to the 760x440 images.
    		w = 760; h = 440; 
    		prefix = "m100_440x760_";
    	}    	
    	System.err.println("Image Prefix = " + prefix);
    	return prefix;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;				
    	// While the WebView is showing, Back on a page whose URL contains both markers only shows
    	// a message; on any other page it returns to the splash. Returning true consumes the key.
    	// Without a WebView, the default handling applies.
    	if(keyCode == KeyEvent.KEYCODE_BACK){    		
    		if(findViewById(wvId) != null){
    			if(wv.getUrl().contains("target=join") && 
    					wv.getUrl().contains("13dev2")){
    				Toast.makeText(ctx, 
    						"Please click the Quit Button on top right corner to leave game", Toast.LENGTH_LONG).show();    				    				    				
    			}else{    				
    				buildSplash();
    			}
    		}else{
    			result = super.onKeyDown(keyCode, event);
    		}
    	}else{
    		result = super.onKeyDown(keyCode, event);    		
    	}
    	return result;
    }
    
    /**
     * Chooses the splash layout from w and may rewrite w, which later goes into every page URL.
     */
    public void buildSplash(){
    	
    	ImageView play = null, lounge = null, rules = null, help = null;    
    	// Any width under 800 becomes 760x440. For example, 480 becomes 760, so the 480 branch
    	// below is never reached.
    	if(w < 800 && w != 760){
    		w = 760; h = 440;	//No splash of its own: the 760x440 one, as getImagePrefix falls back to.
    	}
    	
    	// For example, w=1280 uses the 960 layout and w=854 uses the 800 layout, with w rewritten
    	// to match.
    	if(w >= 960){
    		w=960;	//ALWAYS		
    		setContentView(R.layout.splash);
    		play=(ImageView)findViewById(R.id.play960);
    		lounge=(ImageView)findViewById(R.id.lounge960);
    		rules=(ImageView)findViewById(R.id.rules960);
    		help=(ImageView)findViewById(R.id.help960);
    	}else if(w == 800){
    		setContentView(R.layout.splash_evo);
    		play=(ImageView)findViewById(R.id.play800);
        	lounge=(ImageView)findViewById(R.id.lounge800);
        	rules=(ImageView)findViewById(R.id.rules800);
        	help=(ImageView)findViewById(R.id.help800);        	
    	}else if(w == 480){
    	}else if(w > 800 && w < 960){
    		w=800;
    		setContentView(R.layout.splash_evo);
    		play=(ImageView)findViewById(R.id.play800);
        	lounge=(ImageView)findViewById(R.id.lounge800);
        	rules=(ImageView)findViewById(R.id.rules800);
        	help=(ImageView)findViewById(R.id.help800);    		    		   
    	}else if(w == 760){
    		setContentView(R.layout.splash_760);
    		play=(ImageView)findViewById(R.id.play760);
        	lounge=(ImageView)findViewById(R.id.lounge760);
        	rules=(ImageView)findViewById(R.id.rules760);
        	help=(ImageView)findViewById(R.id.help760);
    	}
    	
    	// Acts only on ACTION_DOWN but returns true for every event, so the whole gesture is
    	// consumed.
    	play.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() != MotionEvent.ACTION_DOWN) return true;
				if(mp != null && (mp.isPlaying() || mp.isLooping())){
					mp.stop();
				}				
				if(!isNetworkAvailable()){
					Toast.makeText(ctx, "Your device does not have internet connection. \n" +
							"Please make sure your device has connectivity through your " +
							"network provider or wi-fi", Toast.LENGTH_LONG).show();					
				}else{
					// Stored in the field so that MyWebViewClient.onPageFinished can cancel it.
					toast = Toast.makeText(ctx, "Connecting to server...", Toast.LENGTH_LONG);
					toast.show();
					setUpWebView();
	    			// Zoom is switched off here, but shouldOverrideUrlLoading may switch the
	    			// built-in controls back on for later navigations.
	    			wv.getSettings().setSupportZoom(false);     			
	    			loadWebView("http://thirteen.game-host.example/node/16?device=android" + 
	    	        		"&w=" + w + "&h=" +h + "&target=login&ver=" + version);
				}																							
				return true;
			}    		
    		
    	});    	
    	
    	lounge.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() != MotionEvent.ACTION_DOWN) return true;
				if(mp != null && (mp.isPlaying() || mp.isLooping())){
					mp.stop();
				}													
				if(!isNetworkAvailable()){
					Toast.makeText(ctx, "Your device does not have internet connection. \n" +
							"Please make sure your device has connectivity through your " +
							"network provider or wi-fi", Toast.LENGTH_LONG).show();					
				}else{
					toast = Toast.makeText(ctx, "Connecting to server...", 2000);
					toast.show();
					setUpWebView();				
					loadWebView("http://engine.game-host.example/13dev2?device=android" + 
							"&w=" + w + "&h=" +h + "&target=lounge&ver=" + version);
				}
				return true;
			}    	
    	});
    	  	
    	// No network check, since the rules page is a bundled asset.
    	rules.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() != MotionEvent.ACTION_DOWN) return true;
				if(mp != null && (mp.isPlaying() || mp.isLooping())){
					mp.stop();
				}				
				setUpWebView();				
				String rulesUrl = "file:///android_asset/www/newrules/main.html" + 
						"?device=android&w=" + w + "&h=" +h + "&ver=" + version;
				loadWebView(rulesUrl);								
				return true;
			}    	
    		
    	});
    	
    	// Unlike the other three, this handler does not filter on ACTION_DOWN and returns false,
    	// leaving the event unconsumed.
    	help.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mp != null && (mp.isPlaying() || mp.isLooping())){
					mp.stop();
				}				
				setUpWebView();				
                String helpUrl = "file:///android_asset/www/help/help.html"  
                	+ "?device=android&w=" + w +"&h="+ h + "&ver=" + version;
                loadWebView(helpUrl);                
				return false;
			}	
    	});    	    	    	    
    }
    
    /**
     * Any active network counts; a null NetworkInfo means none, and the connection state is not
     * checked.
     */
    private boolean isNetworkAvailable(){
    	ConnectivityManager cm = (ConnectivityManager)
    		getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkinfo = cm.getActiveNetworkInfo();
    	return (activeNetworkinfo!= null);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * All three cases create the same resource; only track 0 loops once prepared. On completion
     * the player is reset.
     */
    private void playSound(int trackNbr){    		    	
    	switch(trackNbr){    	
    		case 0:
    			mp = MediaPlayer.create(this, R.raw.speechoff);
    			break;
    		case 1:
    			mp = MediaPlayer.create(this, R.raw.speechoff);
    			break;
    		default:
    			mp = MediaPlayer.create(this, R.raw.speechoff);
    	}
   		mp.setVolume(50, 50);
   		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				if(trackNbr == 0)
					mp.setLooping(true);
				
			}
		});
   		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
			   mp.reset(); //Release the resources 	
				
			}
		});  		    	
    }
        
    @Override
    protected void onDestroy() {
    	// Stops a still-playing or looping player before the activity goes away.
    	if(mp != null && (mp.isPlaying() || mp.isLooping()))
    		mp.stop();
 	
    	super.onDestroy();
    }
        
    private class MyWebViewClient extends WebViewClient{
    	 	    		
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// true tells the WebView not to load the URL itself.
    		boolean result = true;
    		
    		// Runs on every navigation: built-in zoom controls are off for URLs containing the
    		// marker and on for all others.
    		if(url.contains("13dev2")){
    			wv.getSettings().setBuiltInZoomControls(false);    			    			
    		}else{
    			wv.getSettings().setBuiltInZoomControls(true);    			
    		}
    		
    		// The special home URL rebuilds the splash. Because it does not end in .wav, the
    		// return value still comes from the superclass.
    		if(url.startsWith("android") && url.endsWith(".home")){
    			buildSplash();
    		}
    		
    		// For .wav links, the bundled sound is played instead, and returning true stops the
    		// WebView from loading the link.
    		if(url.endsWith(".wav")){
    			mp = MediaPlayer.create(TienLen.this, R.raw.speechoff);
    			mp.setVolume(100, 100);
    			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
    				@Override
    				public void onPrepared(MediaPlayer mp){  
    					Toast.makeText(TienLen.this, "Media should play now", 500).show();    					
    					mp.start();
    				}
    			});
    			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
    				@Override
    				public void onCompletion(MediaPlayer mp){
    				   mp.reset();    				    				    
    				}
    			});
    		}else{
    			result = super.shouldOverrideUrlLoading(view,url);
    		}
    		return result;
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {    		
    		// Runs after every page load; it cancels the connecting message if one was shown.
    		if(toast != null){
    			toast.cancel();    			
    		}        		    		
    	}
    }
    
    private void playVideo(){
    	final VideoView video = new VideoView(ctx);    	
    	// Once prepared, the video seeks to its duration when seeking forward is possible, then
    	// starts.
    	video.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp){																
				if(video.canSeekForward())
					video.seekTo(video.getDuration());				
				video.start();								
			}
    	});    	
    	video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp){
				Toast.makeText(ctx, "Video playback completed", 3000).show();
			}
		});    	
    	video.setKeepScreenOn(true);
    	// Plays from a content URI, not from the copied files folder.
    	video.setVideoPath("content://custom.images/video_tienlen_3gp.3gp");    	    	    	  
    	setContentView(video);    	    	
    }
}

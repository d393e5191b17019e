/*
 * Plays an internet radio stream and shows what it is playing. The play button starts MusicService
 * with the stream address and a STOP intent ends it. Play also shows a connect dialog and runs
 * ShoutCastMetaTask, which schedules repeating jobs on timer1. Every 6 seconds those jobs scrape
 * the server's status, store song, genre, title, bitrate and listener count in static fields, and
 * post a text update to the UI thread. The static flags timerIsOn1, animationWillPlay and
 * title_artist_previous control whether a poll does any work, whether the slide animation plays
 * once, and whether the text needs rewriting.
 */
package com.VelvoNo.dubstepmusicplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;
import net.moraleboost.streamscraper.scraper.ShoutCastScraper;

public class Main extends Activity implements View.OnClickListener{

    //various class member variables
	final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 123;
	/**
	 * Listeners are anonymous classes where this is the listener, so they use this alias for the
	 * activity.
	 */
	final Context context = this;
	public Scraper scraper;
	public List<Stream> streams;
	/**
	 * Written by each scrape and read when the UI thread builds the tx3 status line.
	 */
	private static int listenerCount;
	private static String bitRate = null;
	
	/**
	 * tx1 shows the banner line, tx2 the current song, tx3 the status or genre with bitrate and
	 * listeners, and tx100 the stream title.
	 */
	public static TextView tx1;
	public static TextView tx2;
	public static TextView tx3;
	public static TextView tx100;

	public static ImageView promo;
	public static ImageView buttonPlay;
	public static ImageView buttonStop;
	/**
	 * Shared by all polling jobs; play cancels it and installs a new Timer, and onDestroy cancels
	 * it.
	 */
	public static Timer timer1 = new Timer();
	/**
	 * Polling jobs keep firing while this is false but skip all work, so stop pauses updates
	 * without cancelling the timer.
	 */
	public static boolean timerIsOn1 = false;
	/**
	 * The address the scraper polls; stop sets it to null and a malformed stream URL leaves it
	 * null.
	 */
	public static URL urlPublic;
	//the stream's address: MusicService plays it and the metadata is read from it
	public static String streamUrl = "http://203.0.113.10:8018/stream";
	public static boolean MainIsActive = false;
	/**
	 * Set on each play press and cleared after the first update, so the slide-in animation runs
	 * once per play.
	 */
	public static boolean animationWillPlay = false;
	public static boolean setTextOnce = true;

	public static IcyStreamMeta streamMeta = new IcyStreamMeta();
	public static String title_artist = null;
	public static String title_artist2 = null;
	public static String title_artist3 = null;
	/**
	 * Last song written to the screen; an update is skipped when a new poll returns the same song.
	 */
	public static String title_artist_previous = null;
	public static Dialog dialog;
	public static ProgressDialog progressDialog;	

	//dismisses the connect dialog
	static Handler closeHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// dialog stays null until play is first pressed, so a message before then does
			// nothing.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	//dismisses the progress dialog
	static Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};
    
	/**
	 * Each button gets its own anonymous listener, so this activity-level callback has nothing to
	 * handle.
	 */
	public void onClick(View v) 
	{

	}

    //open a URL web page in the browser
	private void goToUrl (String url) {
	    Uri uriUrl = Uri.parse(url);
	    // ACTION_VIEW with an http URI lets the system choose an app that can open the page.
	    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	    startActivity(launchBrowser);
	}

    //wire the play button: start the music service and the metadata polling
	public void PlayHouse()
	{
	    buttonPlay = findViewById(R.id.imageView1);
	    buttonPlay.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) 
			{
                // A cancelled Timer cannot take new tasks, so the old one is dropped here and a
                // fresh one is created further down before polling starts.
                if (timer1 != null)
                {
                	timer1.cancel();
                	timer1 = null;
                } 

                // Resets the shared flags so the first poll after this press writes the text and
                // plays the animation.
                timerIsOn1 = true;
                setTextOnce  = true;
                MainIsActive = true;
                animationWillPlay = true;
                tx1.setText("");
                tx2.setText("");
                tx3.setText("scanning stream....");
                
    			// The click already runs on the UI thread, so runOnUiThread executes this runnable
    			// at once.
    			runOnUiThread(new Runnable() 
		        {
   		    	    public void run() 
					{	
    			    	Animation slide = AnimationUtils.loadAnimation(Main.this, R.anim.animaion);            
                    	tx1.setText("Dubstep Music by SampleAppStudio");
                    	tx1.startAnimation(slide);
    		    	}
    			});
    			
			    // The service gets the stream address as the intent's data, together with this
			    // action string.
			    Intent serviceIntent = new Intent("com.VelvoNo.dubstepmusicplayer.action.URL");
			Uri record = Uri.parse(streamUrl);
			serviceIntent.setClass(context, MusicService.class);
			serviceIntent.setData(record);

			// From Android O a service started from the app must use startForegroundService, and
			// that service must then call startForeground within a short time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				startForegroundService(serviceIntent);
			}
			else {
				context.startService(serviceIntent);
			}
		
			dialog = new Dialog(Main.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 	dialog.setContentView(R.layout.custom_dialog2);
		 	dialog.setCancelable(true);
		 	Window window = dialog.getWindow();
		 	WindowManager.LayoutParams wlp = window.getAttributes(); 
		 	wlp.gravity = Gravity.BOTTOM;
		 	// Clears the dim flag so the player stays fully visible behind the bottom-anchored
		 	// dialog.
		 	wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		 	window.setAttributes(wlp);
		 	TextView text = dialog.findViewById(R.id.textTitle);
		 	text.setText(" Dubstep");
		 	
		 	TextView text2 = dialog.findViewById(R.id.text2);
		 	text2.setText("Connect to stream");
		 	
			ImageView image = dialog.findViewById(R.id.image);
		 	image.setImageResource(R.drawable.ic_launcher);
		 	
		 	Button dialogButton = dialog.findViewById(R.id.dialogButtonCancel);
		 	dialogButton.setOnClickListener(new View.OnClickListener() 
		 	{
		 		@Override
		 		public void onClick(View v) 
		 		{
	    	    	// Cancel stops the polls and the service, and replaces streamMeta so no old
	    	    	// metadata carries over.
	    	    	timerIsOn1 = false;   
	    	    	stopService(serviceIntent);				
		 	     	streamMeta = new IcyStreamMeta();	
			 		dialog.dismiss();
		 		}
		 	});
		 	dialog.show();

       		// Must be in place before ShoutCastMetaTask runs, because that task schedules its jobs
       		// on timer1.
       		timer1 = new Timer();
       		// URL to get meta data from
       		Uri uri = Uri.parse(streamUrl);
       		if (uri == null) 
       		{
       			return;
       		}
       		
       		URL url = null;
       		
       		// If the address is malformed, url stays null and so does urlPublic; each scrape then
       		// throws a NullPointerException, which the polling job catches.
       		try {
       			url = new URL(uri.toString());
       		}
       		catch (MalformedURLException e1) {
       			e1.printStackTrace();

       		}
       		// The polling jobs read the address from urlPublic rather than from task arguments.
       		new ShoutCastMetaTask().execute();
    		urlPublic = url; 
    		buttonStop.setVisibility(View.VISIBLE);
    	    buttonPlay.setVisibility(View.INVISIBLE);  
		}
	});
}

	/**
	 * The text views are looked up before PlayHouse runs, because the play listener writes to tx1
	 * through tx3.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		tx1 = findViewById(R.id.textView1);
        tx2 = findViewById(R.id.textView2);
        tx3 = findViewById(R.id.textView3);
        tx100 = findViewById(R.id.textView100);

		//ask for the storage read permission if it has not been granted yet
	    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE
	    ) != PackageManager.PERMISSION_GRANTED) {
	        requestPermissions(
	            new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE },
	            ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
	    } 

	    buttonStop = findViewById(R.id.imageView2);
	    buttonStop.setOnClickListener(new View.OnClickListener() 
	    {							
	    	public void onClick(View v) {						
	    	buttonStop.setVisibility(View.INVISIBLE);
      		buttonPlay.setVisibility(View.VISIBLE);  	 
     	    // The STOP action goes to the same MusicService through startService, so playback ends
     	    // in the service.
     	    Intent serviceIntent = new Intent("com.VelvoNo.dubstepmusicplayer.action.STOP");
			serviceIntent.setClass(context, MusicService.class);
			startService(serviceIntent);

            // Clearing the flag and urlPublic makes the still-scheduled jobs skip their work until
            // play is pressed again.
            timerIsOn1 = false;   
            tx2.setText("");
            tx3.setText("Stopped");
  			urlPublic = null;
		    Animation slide = AnimationUtils.loadAnimation(Main.this, R.anim.animaion);            
            tx1.setText("Dubstep Music by SampleAppStudio");
            tx1.startAnimation(slide);
        }
     });
     	    
    promo = findViewById(R.id.imageView3);
    promo.setOnClickListener(new View.OnClickListener() 
    {							
    	public void onClick(View v) 
    	{						
    		// Opens a web search page in the browser.
    		goToUrl("https://www.google.com/search?q=dubstep+music&rlz=1C1CHBF_enUS895US895&oq=dubstep+music&aqs=chrome..69i57j0l6j69i60.7828j0j7&sourceid=chrome&ie=UTF-8");
    		
			Animation slide = AnimationUtils.loadAnimation(Main.this, R.anim.animaion);
			promo.startAnimation(slide);
    	}
    }); 
    	     
   	PlayHouse();
  	// Starting state: only the play button is shown.
  	buttonStop.setVisibility(View.INVISIBLE); 
  	buttonPlay.setVisibility(View.VISIBLE);  
    }

	//ends the polling that play started, so its timer thread no longer holds this activity
	protected void onDestroy() {
		timer1.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the back key with a confirm dialog; returning true consumes the key, so choosing No
	 * leaves the activity open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    //KeyEvent.KEYCODE_BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    new AlertDialog.Builder(this).setIcon(android.R.drawable.btn_dialog).setTitle("SampleAppStudio:").setMessage("You are about to exit. Do you really want to exit? \n\n1.) Hit your device's HOME button if you wish the Music Service to continue playing. ").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		
				 // Ends the app's process at once, without the usual lifecycle callbacks.
				 android.os.Process.killProcess(android.os.Process.myPid());
		    	}})
		    	 .setNegativeButton("No", null).show();
		    	 
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
		
/**
 * In the background it clears the titles and refreshes streamMeta once. Then, on the UI thread, it
 * starts a 6-second polling job on timer1 that reads artist and title from streamMeta.
 */
class MetadataTask1 extends AsyncTask<URL, Void, IcyStreamMeta> {
        @Override
        protected IcyStreamMeta doInBackground(URL... urls) {
            System.gc();	
            title_artist_previous = null;
            title_artist = null;
            title_artist2 = null;
            title_artist3 = null;			
            try {
            	streamMeta.refreshMeta();
    			Log.e("Retrieving MetaData","Refreshed Metadata");					

            } 
            catch (IOException e) {
                Log.e(MetadataTask1.class.toString(), e.getMessage());
            }
            return streamMeta;
        }

        @Override
        protected void onPostExecute(IcyStreamMeta meta) {
    	    
    	     // With a period, Timer.schedule runs with a fixed delay: the first run is immediate
    	     // and each later run starts about 6000 ms after the previous one actually began.
    	     timer1.schedule(new TimerTask() {
    	    	    	@Override
    	    	    	public void run() 
    	    	    	{
    	    	    		if (timerIsOn1) {		
    	    	    			try 
    	    	    			{		
    	    		            	title_artist = streamMeta.getArtist();
    	    		            	title_artist2 = streamMeta.getTitle();
    	    		            	title_artist3 = streamMeta.getStreamTitle();
    	    			    		Log.e("Retrieved title_artist", title_artist);
    	    	    			}
    	    					catch (NullPointerException e) 
    	    					{
    	    						runOnUiThread(new Runnable() 
    	    						{
    	    		    			    public void run() 
    	    		    			    {
    	    		    			    	Toast x = Toast.makeText(getBaseContext(), "Null Pointer Exception MetadataTask1", Toast.LENGTH_SHORT);
    	    		    			    	x.setGravity(Gravity.BOTTOM, 0, 180);
    	    		    			    	x.show();
    	    		    			    } 
    	    						}); 
    	    					}				
    	    		        	catch (IOException e) 
    	    		        	{
    	    		                Log.e(MetadataTask1.class.toString(), e.getMessage());
    	    		            }
    	    	    			catch (StringIndexOutOfBoundsException e) 
    	    	    			{
    	    	    			}
    	    	    		// Only a non-empty artist leads to a UI update; an empty or failed
    	    	    		// read leaves the screen as it was.
    	    	    		if (title_artist != null && title_artist.length() > 0) 
		            	    	runOnUiThread(new Runnable() 
		        				{
		    			    	    public void run() 
		    			    	    {		
		    			    	    	// A repeat of the same song on the next poll leaves tx2
		    			    	    	// and tx3 untouched; only a change rewrites them and
		    			    	    	// records the new previous value.
		    			    	    	if (!title_artist.equals(title_artist_previous)) 
		    			    		    {
		    			    		    	tx2.setText(title_artist);
		    			    		    	tx3.setText(title_artist2);
		    			    	    		setTextOnce  = false;	
		    			    	    		title_artist_previous = title_artist;
		    			    	    	} 	
		    			        		if (animationWillPlay) 
		    			        		{
		    			        	    	Animation shake = AnimationUtils.loadAnimation(Main.this,R.anim.animationslide);
		    			        			tx2.startAnimation(shake);
		    			        	   	  	tx3.startAnimation(shake); 
		    			            		animationWillPlay = false;
		    			        		}
		    			    	    }
		    			    	});	   	
    												
    	    					// The refresh comes after the read, so each run shows data fetched
    	    					// at the end of the run before it.
    	    					try 
    	    					{
    	    			    		streamMeta.refreshMeta();
    	    					} 
    	    					catch (IOException e) 
    	    					{
    	    						e.printStackTrace();
    	    					}
    	    		
    	    	    		} 
    	    		  	}
    	    	},0, 6000);	
        }				
	}
			
/**
 * Resets the shared fields, then schedules polling jobs on timer1 and returns. The jobs keep
 * scraping the server on the timer thread after this task has finished.
 */
class ShoutCastMetaTask extends AsyncTask<URL, Void,Void> 
{
		@Override
	    protected Void doInBackground(URL...urls) 
		{
	    	streams = null;
	    	System.gc();
	    	title_artist_previous = null;
	    	title_artist = null;
            title_artist2 = null;
            title_artist3 = null;
            listenerCount = 0;
            bitRate = null;

	    	// With i taking 0 and 1, two separate repeating jobs are scheduled, so the status page
	    	// is scraped about twice per 6-second period.
	    	for (int i = 0; i < 2; i++) 
	    	{
	    	
    	    	System.gc();	
    			title_artist_previous = null;
    			title_artist = null;
                title_artist2 = null;
                title_artist3 = null;
                listenerCount = 0;
                bitRate = null;
    	    	// Once the task is cancelled, no further jobs are scheduled; any already scheduled
    	    	// keep running on the timer.
    	    	if (isCancelled()) 
    	    		break;

    			timer1.schedule(new TimerTask() {
	        		       
	    	        	@Override
	    	        	public void run() {
	    	        	 	       	
	    	        		if (timerIsOn1) {		
			            
								try {
									streams = null;
									scraper = null;
									// Each run builds a new ShoutCastScraper and parses urlPublic
									// into a URI for it.
									scraper = new ShoutCastScraper();
									streams = scraper.scrape(new URI(urlPublic.toString()));
									
									// With several streams, the last one's values win; an empty
									// list leaves the fields as the previous run left them.
									for (Stream stream : streams) {
									    title_artist = stream.getCurrentSong();
					                    title_artist2 = stream.getGenre();
					                    title_artist3 = stream.getTitle();
									    listenerCount = stream.getCurrentListenerCount();
									    bitRate = stream.getBitRate();
									}
								} catch (ScrapeException e) {
								    e.printStackTrace();
								} catch (URISyntaxException e) {
									e.printStackTrace();
								} catch (NullPointerException e) {
									e.printStackTrace();

								} catch (OutOfMemoryError e) {
									e.printStackTrace();

									System.gc();
								}

				                	if (title_artist != null && title_artist.length() > 0) 
				    			    	runOnUiThread(new Runnable() 
	    			    			    {
										    public void run() 
					                    	{						            			        		
										    	try 
										    	{
		    	    	    	     			if (!title_artist.equals(title_artist_previous)) 
							                    	{
														tx2.setText(title_artist);
														// For example, genre "Electronic", bitrate "128" and
														// 42 listeners give "Electronic [bitrate: 128]
														// [listeners: 42] ".
														tx3.setText(title_artist2 + " [bitrate: " + bitRate + "]  [listeners: " + listenerCount + "] ");
														tx100.setText(title_artist3); 
														setTextOnce  = false;
														title_artist_previous = title_artist;
											    	} 	
										     	} 
										     	catch (NullPointerException e) 
										     	{
										     		e.printStackTrace();
										    	}
							                	if (animationWillPlay) 
							                	{
							                		Animation shake = AnimationUtils.loadAnimation(Main.this,R.anim.animationslide);
								                	tx2.startAnimation(shake);
								                	tx3.startAnimation(shake); 
								                    animationWillPlay = false;
								                }
					                    	}
					                 	});	   
						 	}
	    	        	}
			      	},0, 6000);
	    	}
	    // Returns straight after scheduling; the results reach the screen only through the timer
	    // jobs' UI posts.
	    return null;
	    }
	    
		protected void onPostExecute(List<Stream> streams) {
    	    
			
		}	
	}
}

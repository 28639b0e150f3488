package com.brivavan.mobile.android.nautilus;

import app.nautilus.NautilusApp;

import app.bridge2.DiagnosticLog;
import app.bridge2.IntentFlags;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.brivavan.mobile.android.nautilus.audio.BroadcastReceiver_MediaButton;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * AppWidget provider class that updates the app widget.
 */
public class NautilusAppWidgetProvider extends AppWidgetProvider 
{
	
	/**
	 * Widget can't find an active book.  Log and report an error.
	 *
	 * @param nautilusApp Reference to the application
	 */
	private void logTitleFailure(NautilusApp nautilusApp)
	{
		try
		{
			Boolean noRequest = (nautilusApp.currentRequest == null);
			Boolean noUrl = (noRequest ? true : 
				(nautilusApp.currentRequest.getBaseUrl() == null));
			String format = (nautilusApp.currentRequest == null ? 
				"null" : nautilusApp.currentRequest.renditionFormat);
			Boolean expired = (nautilusApp.currentRequest == null ?
				false : nautilusApp.currentRequest.isExpired());
			Boolean downloaded = (nautilusApp.currentRequest == null ? 
				false : nautilusApp.currentRequest.isFromCache());
			Boolean hasConnection = nautilusApp.isNetworkConnected();
			
			String diagnostic = String.format("Widget title can't be opened. " + 
				"openbook null: %s, url null: %s, " +  "format: %s, " +
				"expired: %s, downloaded: %s, hasConnection: %s", 
				noRequest, noUrl, format, expired, downloaded, hasConnection);
				
			DiagnosticLog.logMessage(10003, diagnostic);
		}
		catch (Throwable throwable)
		{
			DiagnosticLog.logException(10004, throwable);
		}
	}
	
	/**
	 * Update widget with metadata and buttons.
	 *
	 * @param context the current context
	 */
	private void updateWidget(Context context) 
	{
		try
		{
	        // get reference to the application object
	        NautilusApp nautilusApp = NautilusApp.getInstance();
	        
	        RemoteViews remoteViews;
	    	ComponentName watchWidget;
	        
	    	// Build the widget update
	        remoteViews = new RemoteViews(nautilusApp.getPackageName(), R.layout.widget);
	        
	        // widget shows the empty state if no title
	        // is open or if the current title is expired...
	        boolean noActiveTitle = (nautilusApp.currentTitle == null || 
	            (nautilusApp.currentRequest != null && 
				nautilusApp.currentRequest.isExpired()));
				
			// onClick events open the main activity; when a title is
			// active, the launch is marked as coming from the widget
			Intent launchIntent = new Intent(nautilusApp, Activity_Main.class);
			launchIntent.setAction(Intent.ACTION_VIEW);
			if (!noActiveTitle)
			{
				launchIntent.putExtra("widget", "true");
			}
				
			// Request codes 1 to 4 keep the launch, play, previous and next PendingIntents
			// distinct. The three media intents differ only in their extras, which PendingIntent
			// matching ignores.
			PendingIntent pending = PendingIntent.getActivity(context, 1, 
				launchIntent, IntentFlags.updateCurrentFlags());
			remoteViews.setOnClickPendingIntent(R.id.imageView_cover, pending);
			remoteViews.setOnClickPendingIntent(R.id.textView_title, pending);
				
			if (noActiveTitle)
			{
				// set the default cover image...
				remoteViews.setImageViewResource(R.id.imageView_cover, R.drawable.hero);
				remoteViews.setViewVisibility(R.id.layout_controls, View.GONE);
				remoteViews.setTextViewText(R.id.textView_title, nautilusApp.getString(R.string.widget_empty));
				remoteViews.setViewVisibility(R.id.download, View.GONE);
				// Repeats the title click set above, so the title opens the main activity in the
				// empty state too.
				remoteViews.setOnClickPendingIntent(R.id.textView_title, pending);
				
				// allow a large title
				remoteViews.setInt(R.id.textView_title, "setMaxLines", 3);
			}
			else
			{
				// Only consulted for audiobooks, where it chooses between the error text and
				// "Title - Author".
				boolean hasActiveBook = (nautilusApp.currentRequest != null &&
		        	nautilusApp.currentRequest.isUsable());
				
				// show playback controls only for playable titles...
				boolean canPlay = nautilusApp.currentTitle.isAudiobook();
				// Non-audio titles hide the controls, and the title gets 3 lines instead of 1.
				remoteViews.setViewVisibility(R.id.layout_controls, 
						(canPlay ? View.VISIBLE : View.GONE));

				// allow 3 lines when there are no playback controls...
				remoteViews.setInt(R.id.textView_title, "setMaxLines", 
					(canPlay ? 1 : 3));
			     
				// update play button for playing state.		
				if (canPlay)
				{
					Intent playButton = new Intent(context, BroadcastReceiver_MediaButton.class);
			        playButton.setAction("com.brivavan.mobile.android.lexisdl.action_media_button");
			        
			        // A bound media service is treated as playing. Bound sends PAUSE and shows the
			        // pause icon; unbound sends PLAY and shows the play icon.
			        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 
			        	(nautilusApp.isMediaPlaying() ? 
			        		KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY));
			        keyEvent.setSource(99885533);
	                playButton.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
	                
	                // Reassigning "pending" does not change the cover and title clicks, which were
	                // already registered with the launch intent.
	                pending = PendingIntent.getBroadcast(context, 2, playButton, IntentFlags.updateCurrentFlags());
			        remoteViews.setOnClickPendingIntent(R.id.imageButton_Play, pending);
			        
		            remoteViews.setImageViewResource(R.id.imageButton_Play, 
		            	(nautilusApp.isMediaPlaying() ? 
		            		R.drawable.am_player_pause : R.drawable.am_player_play));
		       
		            // add previous and next...
		            if (nautilusApp.isMediaPlaying())
		            {
		            	playButton = new Intent(context, BroadcastReceiver_MediaButton.class);
		            	playButton.setAction("com.brivavan.mobile.android.lexisdl.action_media_button");
				        
				        keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 
				        	KeyEvent.KEYCODE_MEDIA_PREVIOUS);
				        keyEvent.setSource(99885533);
		                playButton.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
		                
		                pending = PendingIntent.getBroadcast(context, 3, playButton, IntentFlags.updateCurrentFlags());
				        remoteViews.setOnClickPendingIntent(R.id.play_pre, pending);
				        // 255 is fully opaque, which undoes the dimmed 80 set while unbound.
				        remoteViews.setInt(R.id.play_pre, "setAlpha", 255);
				        
				        // next intent...
				        playButton = new Intent(context, BroadcastReceiver_MediaButton.class);
				        playButton.setAction("com.brivavan.mobile.android.lexisdl.action_media_button");
				        
				        keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 
				        	KeyEvent.KEYCODE_MEDIA_NEXT);
				        keyEvent.setSource(99885533);
		                playButton.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
		                
		                pending = PendingIntent.getBroadcast(context, 4, playButton, IntentFlags.updateCurrentFlags());
				        remoteViews.setOnClickPendingIntent(R.id.play_next, pending);
				        remoteViews.setInt(R.id.play_next, "setAlpha", 255);
		            }
		            else
		            {
		            	// clear intents and use 0.3 alpha
		            	remoteViews.setOnClickPendingIntent(R.id.play_pre, null);
		            	// 80 of 255 is about 0.31 opacity, the "0.3 alpha" above. With a null
		            	// intent, the button does nothing when tapped.
		            	remoteViews.setInt(R.id.play_pre, "setAlpha", 80);
		            	
		            	remoteViews.setOnClickPendingIntent(R.id.play_next, null);
		            	remoteViews.setInt(R.id.play_next, "setAlpha", 80);
		            }
				}
				
				String titleElements;
				if (canPlay)
				{
					// on the play side, show error message if the current book is
					// unusable and log the error message...
					if (!hasActiveBook)
					{
						titleElements = nautilusApp.getString(R.string.widget_no_audio_titles);
						// Logged on every refresh while an audiobook's request is missing or
						// unusable, so repeated broadcasts log repeatedly.
						logTitleFailure(nautilusApp);
					}
					else
					{
						// show "Title - Author" on the widget
						titleElements = String.format("%s - %s", nautilusApp.currentTitle.title, 
							nautilusApp.currentTitle.author);
					}
				}
				else
				{
					// otherwise, show title and author...
					titleElements = String.format("%s - %s", nautilusApp.currentTitle.title, 
							nautilusApp.currentTitle.author);
				}
				
				remoteViews.setTextViewText(R.id.textView_title, titleElements);
			
		        try
		        {								
		        	Uri uri = nautilusApp.currentTitle.getCoverUri();
					remoteViews.setImageViewUri(R.id.imageView_cover, uri); 
		        }
				catch (Throwable throwable)
				{
					// If the cover URI can't be read or set, the default cover replaces it, and
					// the rest of the update still goes out.
					DiagnosticLog.logException(10002, throwable);
					remoteViews.setImageViewResource(R.id.imageView_cover, R.drawable.hero);
				}
				
				// show the download indicator when the title is flagged for it
				int visibility = (nautilusApp.currentTitle.downloadAvailable ? 
					View.VISIBLE : View.GONE);
					
				remoteViews.setViewVisibility(R.id.download, visibility);
			}
			
			// Addressing the provider's ComponentName updates every instance of this widget at
			// once with the same views.
			watchWidget = new ComponentName(NautilusApp.getInstance(), NautilusAppWidgetProvider.class);
			AppWidgetManager.getInstance(NautilusApp.getInstance()).updateAppWidget(watchWidget, remoteViews);	        
		}
		catch (Throwable throwable)
		{
			// Any failure drops the whole update, so the widget keeps whatever it last showed.
			DiagnosticLog.logException(10001, throwable);
		}
	}

	/**
	 * Receives the broadcast and updates the widget.
	 *
	 * @param context the context in which the receiver is running
	 * @param intent the received intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Does not call super, so the base class's dispatch to onUpdate and its other callbacks
		// never runs from here. Every broadcast, whatever its action, rebuilds all instances.
		updateWidget(context);
	}
	
	 /**
	  * Called when there is an update.
	  *
	  * @param context the context in which the receiver is running
	  * @param appWidgetManager the widget manager
	  * @param appWidgetIds the widget Ids
	  */
	 @Override
	 public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	 {
		 // The appWidgetIds are ignored, because updateWidget always refreshes every instance.
		 updateWidget(context);
	 }
}

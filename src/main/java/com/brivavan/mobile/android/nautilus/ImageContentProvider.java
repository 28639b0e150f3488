package com.brivavan.mobile.android.nautilus;

import app.nautilus.NautilusApp;

import app.roster.CachedResponse;

import app.bridge2.IoUtils;
import app.bridge2.ResourceImages;
import app.bridge2.DiagnosticLog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * Serves cover images as scaled PNG streams.
 */
public class ImageContentProvider extends ContentProvider 
{
    /**
     * Used as both width and height, so every served cover is stretched to a 500x500 square
     * whatever its aspect ratio; a 300x450 cover comes out 500x500.
     */
    private static final int COVER_IMAGE_SIDE = 500;
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Guesses the MIME type from the extension of the last path segment, so "cover.png" gives
	 * "image/png". Returns "" for a null uri or when the guess throws. The guess itself may be
	 * null for an unrecognised extension.
	 */
	public String getType(Uri uri)
	{
		try
		{
			if (uri != null) 
			{
				return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
			}
		}
		catch (Throwable throwable) 
		{
		}

		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public boolean onCreate() 
	{
		return false;
	}

	/**
	 * Tries sources in a fixed order: rostered entry, drawable resource, network download, then
	 * the placeholder. It returns the read end of a pipe that a background thread fills with PNG
	 * bytes. Any throw, including a null path, ends in a logged error and null. The mode argument
	 * is ignored.
	 */
	@Override
	public ParcelFileDescriptor openFile (Uri uri, String mode) 
	{     
	   	String path = uri.getPath();
		boolean useLog = NautilusApp.isDebuggable();	 
	  		    
	  	InputStream stream = null, decodableStream = null;
    	Bitmap coverImage = null;
	
	    try 
	    {
	        if (useLog)
	        {
	            Log.i("nautilus", "CoverImage ContentProvider: request image");
	        }
	    
		    // strip the leading "/" to get the URL encoded image key
		    path = path.replaceFirst("/", "");
		    NautilusApp mainApp = NautilusApp.getInstance();
	
		    // create a pipe for this read...
	    	final ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();		    	
	
	    	// The decoded path is the lookup key, so "drawable%2Fhero" becomes "drawable/hero".
	    	// Any key starting with "drawable" skips the roster and the download.
	    	String imageKey = URLDecoder.decode(path, "UTF-8");    	
	    	boolean isDrawableResource = (!TextUtils.isEmpty(imageKey) && imageKey.startsWith("drawable"));
	    	    	
		    // look for the rostered cover image first; if there is none, use the
		    // drawable resource, then the image URL, then the placeholder image...
		    
	    	try
	    	{
	    		if (!isDrawableResource && (mainApp != null && mainApp.rosterResources != null))
		    	{
	    			// the request is for the current title if its decoded ID equals the path
	    			boolean requestedById = ((mainApp.currentTitle != null && !TextUtils.isEmpty(mainApp.currentTitle.getId()) &&
	    					URLDecoder.decode(mainApp.currentTitle.getId(), "UTF-8").equals(imageKey)));
	    			
	    			// get the rostered cover image... look it up by the decoded path
	    			// first; if this is null, try the path as it came in...
	    			Pair<?, CachedResponse> match = mainApp.rosterManager.findRosterEntry(imageKey);
	    			// The roster may be keyed by the still-encoded form, so the raw path is tried
	    			// second.
	    			if (match == null)
	    			{
	    				match = mainApp.rosterManager.findRosterEntry(path);
	    			}
				
	    			// An entry that matches but is not available counts as no cover, and the later
	    			// sources are tried.
	    			if (match != null && match.second.isAvailable())
	    			{   
	    				if (useLog)
	    				{
	    					Log.i("nautilus", "CoverImage ContentProvider: use rostered image");
	    				}
					
	    				// have a cover for this book...
	    				stream = match.second.openStream();
						
	    				// read the cover image...
	    				coverImage = BitmapFactory.decodeStream(stream);
	    				    				
	    				// save the image with the current title, only if the current 
	    				// title's id equals the path value
	    				if (requestedById)
		    			{
		    				// Only stored when the request names the current title, so covers of
		    				// other titles never overwrite it.
		    				mainApp.currentTitle.setCoverImage(coverImage);
		    			}
	    			}
	    		}
	    	}
	    	catch (Throwable throwable)
	    	{
	    		DiagnosticLog.logException(5013, throwable);
	    	}
			finally
			{
				// Closed whether decoding succeeded or threw.
				IoUtils.closeQuietly(stream); stream = null;
			}
		
	    	if (coverImage == null)
	    	{
	    		// The download below blocks until complete, so it is skipped on the main thread.
	    		// Main-thread requests fall straight through to the placeholder.
	    		final boolean UI_THREAD = Looper.getMainLooper().isCurrentThread();
			
	    		// get the key into the drawable resource and try to retrieve the drawable				
				if (isDrawableResource)
				{
					// With a null type, the name must be the full "type/name" form such as
					// "drawable/hero". 0 means no such resource.
					int resId = mainApp.getResources().getIdentifier(imageKey, null, mainApp.getPackageName());
				
					if (resId != 0)
					{
						if (useLog)
						{
							Log.i("nautilus", "CoverImage ContentProvider: get drawable");
						}
					
						coverImage = ResourceImages.decodeBitmap(resId);
					}
				}
			
	    		if (coverImage == null && !UI_THREAD)
	    		{
	    			// if the cover image was not retrieved, try to download
	    			// if this is not a drawable resource and this is not the
	    			// UI thread...
	    			if (!isDrawableResource && !TextUtils.isEmpty(imageKey))
	    			{
	    				try
	    	    		{
	    	    			if (useLog)
	    	    			{
	    	    				Log.i("nautilus", "CoverImage ContentProvider: retrieve image");
	    	    			}
	    	    			
	    	    			coverImage = Picasso.get().load(imageKey).get();
	    	    		}
	    	    		catch(Throwable throwable)
	    	    		{	
	    	    			if (useLog)
	    	    			{
	    	    				Log.i("nautilus", "CoverImage ContentProvider: error retrieving image; " + throwable.getMessage());
	    	    			}
	    	    			
	    	    			DiagnosticLog.logException(5012, throwable);
	    	    		}
	    			}
	    		}			
	    	
	    		if (coverImage == null)
	    		{
	    			// no cover found or downloaded... use the placeholder
	    			// image as the fall back cover, regardless of which
	    			// thread we are on...
	    			if (useLog)
	    			{
	    				Log.i("nautilus", "CoverImage ContentProvider: use placeholder image");
	    			}

	    			// Reached by every path that produced no bitmap, so later steps expect a
	    			// non-null cover.
	    			coverImage = ResourceImages.getDefaultBitmap();
	    		}
	    	}
	    	
    		Bitmap dest = Bitmap.createScaledBitmap(coverImage, COVER_IMAGE_SIDE, COVER_IMAGE_SIDE, true);
    		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	// PNG is lossless, so the quality argument 0 has no effect. The whole image is encoded
	    	// into memory before any byte is sent.
	    	dest.compress(Bitmap.CompressFormat.PNG, 0, bos);
	    	final byte[] bitmapdata = bos.toByteArray();
	    	decodableStream = new ByteArrayInputStream(bitmapdata);

	    	// start the stream copier to write the PNG data to the client...
	    	new StreamCopier(decodableStream, new ParcelFileDescriptor.AutoCloseOutputStream(pipes[1])).start();
     
	    	// The client reads this end. It sees end-of-file once the copier closes the write end.
	    	return pipes[0];
	    }
	    catch (Throwable throwable)
	    {
	    	if (useLog)
	    	{
	    		Log.i("nautilus", "CoverImage ContentProvider Error: " + throwable.getMessage());
	    	}
		       
		    DiagnosticLog.logException(5011, throwable);
	    }

	    // Reached only when a step above threw.
	    return null;
	}
	
	/**
	 * Copies the input to the output on its own thread, so openFile can return the pipe before the
	 * data is written.
	 */
	static class StreamCopier extends Thread 
	{
	    InputStream    input;
	    OutputStream output;

	    StreamCopier(InputStream input, OutputStream output) 
	    {
	        this.input  = input;
	        this.output = output;
	    }

	    @Override
	    public void run() 
	    {
	    	byte[]  buf = new byte[8192];
	        int     len;

	        try 
	        {
	        	// read returns -1 at end of stream, which ends the loop.
	        	while ((len = input.read(buf)) > 0) 
	        	{
	        		output.write(buf, 0, len);
	        	}
	        	
	        	input.close();
	        	
	        	output.flush();
	        	// Closing the write end of the pipe is what gives the reader end-of-file. If it is
	        	// skipped, the client waits forever.
	        	output.close();
	        }
	        catch(IOException ignore) 
	        {
	        	IoUtils.closeQuietly(input);
	        	IoUtils.closeQuietly(output);
	        }
	    }
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		throw new UnsupportedOperationException("Not implemented");
	}
    
}

/*
 * Serves images from the app's bundled assets. canHandleRequest accepts file URIs whose first path
 * segment is android_asset, and load strips the fixed prefix and opens the rest through the
 * AssetManager, returning an Okio source marked as loaded from disk.
 */
package com.squareup.picasso;

import okio.Okio;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class AssetRequestHandler extends RequestHandler {
   /**
    * Prefix length, 22, computed once for getFilePath().
    */
   private static final int ASSET_PREFIX_LENGTH = "file:///android_asset/".length();
   private AssetManager assetManager;
   private final Context context;
   private final Object lock = new Object();


   AssetRequestHandler(Context context) {
      this.context = context;
   }

   static String getFilePath(Request request) {
      return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
   }

   @Override
   public boolean canHandleRequest(Request request) {
      Uri uri = request.uri;
      return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
   }

   @Override
   public Result load(Request request, int networkPolicy) throws IOException {
      // Fetched lazily under the lock; the second null check keeps two threads that both saw null
      // from fetching it twice.
      if(this.assetManager == null) {
         synchronized(this.lock) {
            if(this.assetManager == null) {
               this.assetManager = this.context.getAssets();
            }
         }
      }

      InputStream stream = this.assetManager.open(getFilePath(request));
      return new Result(Okio.source(stream), Picasso.LoadedFrom.DISK);
   }
}

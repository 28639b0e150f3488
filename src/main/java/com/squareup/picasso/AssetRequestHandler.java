package com.squareup.picasso;

import okio.Okio;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class AssetRequestHandler extends RequestHandler {
   /**
    * Prefix length, 22, computed once for j().
    */
   private static final int d = "file:///android_asset/".length();
   private AssetManager c;
   private final Context a;
   private final Object b = new Object();


   AssetRequestHandler(Context context) {
      this.a = context;
   }

   static String j(Request request) {
      return request.uri.toString().substring(d);
   }

   @Override
   public boolean canHandleRequest(Request request) {
      Uri uri = request.uri;
      // Needs the file scheme and "android_asset" as the first path segment. An empty path is
      // rejected before get(0).
      return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
   }

   @Override
   public Result load(Request request, int networkPolicy) throws IOException {
      // The AssetManager is fetched on first load. The recheck under the lock keeps concurrent
      // first loads from each assigning it.
      if(this.c == null) {
         synchronized(this.b) {
            if(this.c == null) {
               this.c = this.a.getAssets();
            }
         }
      }

      InputStream stream = this.c.open(j(request));
      // Always reported as DISK, and networkPolicy is not read.
      return new Result(Okio.source(stream), Picasso.LoadedFrom.DISK);
   }
}

package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Base for a load tied to an optional target. The target is held weakly so the load does not keep
 * it alive.
 */
abstract class Action {
   final Request request;
   final WeakReference target;
   final boolean noFade;
   final int networkPolicy;
   final String key;
   final Object tag;
   boolean cancelled;
   final Drawable errorDrawable;
   boolean willReplay;
   final Picasso picasso;
   final int errorResId;
   final int memoryPolicy;

   Action(Picasso picasso, Object target, Request request, int memoryPolicy, int networkPolicy, int errorResId, Drawable errorDrawable, String key, Object tag, boolean noFade) {
      this.picasso = picasso;
      this.request = request;
      // The reference is registered with picasso.referenceQueue and carries this action, so once the
      // target is collected the polled reference leads back to the action.
      this.target = target == null ? null : new RequestWeakReference(this, target, picasso.referenceQueue);
      this.memoryPolicy = memoryPolicy;
      this.networkPolicy = networkPolicy;
      this.noFade = noFade;
      this.errorResId = errorResId;
      this.errorDrawable = errorDrawable;
      this.key = key;
      // A null tag falls back to this action itself, so getTag() never returns null.
      this.tag = tag == null ? this : tag;
   }

   /**
    * Sets the flag read by isCancelled(). Nothing here clears it.
    */
   void cancel() {
      this.cancelled = true;
   }

   abstract void complete(Bitmap bitmap, Picasso.LoadedFrom from);

   abstract void error(Exception exception);

   String getKey() {
      return this.key;
   }

   int getMemoryPolicy() {
      return this.memoryPolicy;
   }

   int getNetworkPolicy() {
      return this.networkPolicy;
   }

   Picasso getPicasso() {
      return this.picasso;
   }

   Picasso.Priority getPriority() {
      return this.request.priority;
   }

   Request getRequest() {
      return this.request;
   }

   Object getTag() {
      return this.tag;
   }

   /**
    * Null both when no target was given and when the target has been collected.
    */
   Object getTarget() {
      return this.target == null ? null : this.target.get();
   }

   boolean isCancelled() {
      return this.cancelled;
   }

   boolean willReplay() {
      return this.willReplay;
   }

   /**
    * Keeps a strong link back to the action so a reference taken from the queue still names it.
    */
   static class RequestWeakReference extends WeakReference {
      final Action action;

      RequestWeakReference(Action action, Object target, ReferenceQueue queue) {
         super(target, queue);
         this.action = action;
      }
   }
}

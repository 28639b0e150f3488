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
   final Request b;
   final WeakReference c;
   final boolean d;
   final int f;
   final String i;
   final Object j;
   boolean l;
   final Drawable h;
   boolean k;
   final Picasso a;
   final int g;
   final int e;

   Action(Picasso picasso, Object target, Request request, int e, int f, int g, Drawable h, String i, Object tag, boolean d) {
      this.a = picasso;
      this.b = request;
      // The reference is registered with picasso.referenceQueue and carries this action, so once the
      // target is collected the polled reference leads back to the action.
      this.c = target == null ? null : new RequestWeakReference(this, target, picasso.referenceQueue);
      this.e = e;
      this.f = f;
      this.d = d;
      this.g = g;
      this.h = h;
      this.i = i;
      // A null tag falls back to this action itself, so j() never returns null.
      this.j = tag == null ? this : tag;
   }

   /**
    * Sets the flag read by l(). Nothing here clears it.
    */
   void a() {
      this.l = true;
   }

   abstract void b(Bitmap bitmap, Picasso.LoadedFrom from);

   abstract void c(Exception exception);

   String d() {
      return this.i;
   }

   int e() {
      return this.e;
   }

   int f() {
      return this.f;
   }

   Picasso g() {
      return this.a;
   }

   Picasso.Priority h() {
      return this.b.priority;
   }

   Request i() {
      return this.b;
   }

   Object j() {
      return this.j;
   }

   /**
    * Null both when no target was given and when the target has been collected.
    */
   Object k() {
      return this.c == null ? null : this.c.get();
   }

   boolean l() {
      return this.l;
   }

   boolean m() {
      return this.k;
   }

   /**
    * Keeps a strong link back to the action so a reference taken from the queue still names it.
    */
   static class RequestWeakReference extends WeakReference {
      final Action a;

      RequestWeakReference(Action action, Object target, ReferenceQueue queue) {
         super(target, queue);
         this.a = action;
      }
   }
}

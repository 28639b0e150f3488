package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Base for a load tied to an optional target. The target is held weakly so the load does not keep
 * it alive.
 */
abstract class a_2 {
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

   a_2(Picasso picasso, Object target, Request request, int e, int f, int g, Drawable h, String i, Object tag, boolean d) {
      this.a = picasso;
      this.b = request;
      a_2.a_3 reference;
      if(target == null) {
         reference = null;
      } else {
         // The reference is registered with picasso.j and carries this action, so once the target
         // is collected the polled reference leads back to the action.
         reference = new a_2.a_3(this, target, picasso.j);
      }

      this.c = reference;
      this.e = e;
      this.f = f;
      this.d = d;
      this.g = g;
      this.h = h;
      this.i = i;
      byte tagMissing;
      // A null tag falls back to this action itself, so j() never returns null.
      if(tag == null) {
         tagMissing = 1;
      } else {
         tagMissing = 0;
      }

      Object resolvedTag;
      if(tagMissing != 0) {
         resolvedTag = this;
      } else {
         resolvedTag = tag;
      }

      this.j = resolvedTag;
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
      return this.b.t;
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
      WeakReference reference = this.c;
      Object target;
      if(reference == null) {
         target = null;
      } else {
         target = reference.get();
      }

      return target;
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
   static class a_3 extends WeakReference {
      final a_2 a;

      a_3(a_2 action, Object target, ReferenceQueue queue) {
         super(target, queue);
         this.a = action;
      }
   }
}

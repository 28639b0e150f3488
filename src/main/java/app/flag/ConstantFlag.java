/*
 * A Flag whose get returns the value given at construction.
 */
package app.flag;

final class ConstantFlag implements Flag {
   private final Object value;

   ConstantFlag(Object value) {
      this.value = value;
   }

   @Override
   public final Object get() {
      return this.value;
   }
}

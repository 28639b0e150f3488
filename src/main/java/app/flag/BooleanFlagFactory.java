/*
 * Creates flags that hold Boolean.TRUE, whatever name or default is passed.
 */
package app.flag;

final class BooleanFlagFactory extends FlagFactory {
   @Override
   public final Flag createFlag(String name, boolean defaultValue) {
      return new ConstantFlag(Boolean.TRUE);
   }
}

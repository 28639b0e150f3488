/*
 * Lazily creates one shared BooleanFlagFactory under the class lock and returns it to every
 * caller.
 */
package app.flag;

public abstract class FlagFactory {
   private static FlagFactory instance;

   public static synchronized FlagFactory getInstance() {
      if(instance == null) {
         instance = new BooleanFlagFactory();
      }

      return instance;
   }

   public abstract Flag createFlag(String name, boolean defaultValue);
}

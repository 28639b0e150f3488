package app.flag;

public abstract class FlagFactory {
   private static FlagFactory instance;

   /**
    * Lazily creates one shared factory; synchronized so racing first calls create only one.
    */
   public static synchronized FlagFactory getInstance() {
      FlagFactory factory;
      if(instance == null) {
         factory = new BooleanFlagFactory();
         instance = factory;
      }

      factory = instance;
      return factory;
   }

   public abstract Flag createFlag(String name, boolean defaultValue);
}

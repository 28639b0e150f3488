package app.flag;

/**
 * A named setting's value, as handed out by FlagFactory.
 */
public interface Flag {
   Object get();
}

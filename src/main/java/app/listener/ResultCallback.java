/*
 * Callback that receives a string key together with its EntryState result.
 */
package app.listener;

import app.state.EntryState;

public interface ResultCallback {
   void onResult(String key, EntryState state);
}

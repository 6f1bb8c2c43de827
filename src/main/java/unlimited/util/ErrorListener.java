/*
 * Callback interface whose single method receives a Throwable.
 */
package unlimited.util;

public interface ErrorListener {
    public void onError(Throwable error);
}

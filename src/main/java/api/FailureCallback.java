/*
 * RequestClient calls it on the main thread with the message of a failed request.
 */
package api;

public interface FailureCallback {
    void onFailure(String message);
}

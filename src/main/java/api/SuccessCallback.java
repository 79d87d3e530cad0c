/*
 * RequestClient calls it on the main thread with a 2xx response body.
 */
package api;

public interface SuccessCallback {
    void onSuccess(String response);
}

/*
 * Adds nothing to ApiRequestBuilder, so it uses store 0 and the inherited URL, client and headers.
 */
package api;

import core.ApiRequestBuilder;

public class VerifyOrderApi extends ApiRequestBuilder {
}

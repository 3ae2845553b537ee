/*
 * Success and failure events that a request reports, with or without a decoded response.
 */
package fr.lordenix.sphereapp;

import fr.lordenix.sphereapp.responses.IHttpResponse;

interface IHttpCallback {

    void onHttpResponse(int statusCode);

    void onHttpResponse(int statusCode, IHttpResponse httpResponse);

    void onHttpError(int statusCode, String statusMessage);

}

/*
 * Base callback whose methods have empty bodies, so subclasses override only the events they need.
 * The status-only onHttpResponse forwards to the two-argument form with a null response, so one
 * override of that form receives both kinds of success.
 */
package fr.lordenix.sphereapp;

import fr.lordenix.sphereapp.responses.IHttpResponse;

public abstract class HttpCallback implements IHttpCallback {

    // ----------------------------------------------------------------
    //
    //          Implémentation de l'interface
    //
    // ----------------------------------------------------------------

    public void onHttpResponse(int statusCode) {
        onHttpResponse(statusCode, null);
    }

    // ----------------------------------------------------------------
    //
    //          Callbacks à surcharger
    //
    // ----------------------------------------------------------------


    public void onHttpResponse(int statusCode, IHttpResponse httpResponse) { }

    public void onHttpError(int statusCode, String statusMessage) { }


}

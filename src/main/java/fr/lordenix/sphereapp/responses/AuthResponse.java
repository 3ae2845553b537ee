/*
 * Holds authentication tokens and a code as public string fields, with token_type preset to
 * "bearer".
 */
package fr.lordenix.sphereapp.responses;

public class AuthResponse implements IHttpResponse {
    public String access_token;
    public String token_type = "bearer";
    public String refresh_token;
    public String code;
}

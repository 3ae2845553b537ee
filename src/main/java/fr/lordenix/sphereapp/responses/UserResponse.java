/*
 * Holds a user's email, lastname and firstname as public string fields.
 */
package fr.lordenix.sphereapp.responses;

public class UserResponse implements IHttpResponse {
    public String email;
    public String lastname;
    public String firstname;
}

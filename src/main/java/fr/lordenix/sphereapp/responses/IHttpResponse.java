/*
 * Empty marker interface with no methods, implemented by AuthResponse, CloudResponse and
 * UserResponse.
 */
package fr.lordenix.sphereapp.responses;

public interface IHttpResponse {
}

/*
 * Holds one project's name, uploaders, originalUUID and integer security value, and does not
 * implement IHttpResponse.
 */
package fr.lordenix.sphereapp.responses;

public class ProjectResponse {
    public String name;
    public String[] uploaders;
    public String originalUUID;
    public int security;
}

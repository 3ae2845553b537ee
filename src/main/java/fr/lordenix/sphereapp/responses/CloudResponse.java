/*
 * Wraps an array of ProjectResponse entries, which stays null until assigned.
 */
package fr.lordenix.sphereapp.responses;

public class CloudResponse implements IHttpResponse {
    public ProjectResponse[] projects;
}

package fr.lordenix.sphereapp;

/**
 * The sign-in server's routes: getValue() is the path that Sphereapp joins to its server.
 */
enum Routes {

    AUTHORIZE("oauth/authorize"),
    TOKEN("oauth/token"),
    LOGOUT("oauth/logout"),
    PRIVATE("api/private"),
    CLOUD("api/cloud");

    private final String value;

    Routes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

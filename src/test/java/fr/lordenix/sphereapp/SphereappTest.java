/*
 * Runs the Sphereapp sign-in client against the HTTPS server that SignInServer starts once per
 * class from a users file under stubs.dir. Each test builds clients on that server's port, passes
 * them Answer callbacks and checks what those recorded right after each call returns, so the
 * checks rely on the callback having run by then. One test follows sign-in through to logout; the
 * other covers a wrong password, a call after logout and an unreachable port.
 */
package fr.lordenix.sphereapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpsServer;

import fr.lordenix.sphereapp.responses.AuthResponse;
import fr.lordenix.sphereapp.responses.CloudResponse;
import fr.lordenix.sphereapp.responses.IHttpResponse;
import fr.lordenix.sphereapp.responses.UserResponse;

import java.io.File;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SignInServer;

/**
 * The sign-in client against the stand-in of stubs/ (stubs/signin/users.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SphereappTest {

    private static HttpsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed, and every test reads the real port back from getAddress, so no fixed
        // port is assumed.
        server = SignInServer.start(new File(System.getProperty("stubs.dir"), "signin/users.json"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** what a call answered */
    static class Answer extends HttpCallback {
        /**
         * Stays -1 when no callback ran, so a missing answer fails the status checks instead of
         * matching a real code.
         */
        int status = -1;
        IHttpResponse response;
        String message;

        @Override
        public void onHttpResponse(int statusCode, IHttpResponse httpResponse) {
            status = statusCode;
            response = httpResponse;
        }

        @Override
        public void onHttpError(int statusCode, String statusMessage) {
            // An error leaves response null and puts the reason in message; a failed connection
            // arrives here with status 0.
            status = statusCode;
            message = statusMessage;
        }
    }

    private static Sphereapp client(int port) {
        Sphereapp client = new Sphereapp();
        // Host and port without a scheme; Sphereapp joins each route's path to this value.
        client.server = "localhost:" + port;
        return client;
    }

    @Test
    public void signsInReadsProfileAndProjectsThenLogsOut() {
        // The profile, projects and logout calls below reuse this one client after it signed in.
        Sphereapp client = client(server.getAddress().getPort());

        Answer auth = new Answer();
        client.authenticate("ada", "sample-password", auth);
        assertEquals(200, auth.status);
        assertNotNull(((AuthResponse) auth.response).access_token);

        Answer profile = new Answer();
        client.getProfile(profile);
        assertEquals(200, profile.status);
        UserResponse user = (UserResponse) profile.response;
        assertEquals("ada@localhost", user.email);
        assertEquals("Ada", user.firstname);
        assertEquals("Lovelace", user.lastname);

        Answer cloud = new Answer();
        client.getCloudXPs(cloud);
        assertEquals(200, cloud.status);
        CloudResponse projects = (CloudResponse) cloud.response;
        // The expected counts and values come from the users file the server was started with.
        assertEquals(2, projects.projects.length);
        assertEquals("Campus map", projects.projects[1].name);
        assertArrayEquals(new String[]{"ada", "charles"}, projects.projects[1].uploaders);
        assertEquals(1, projects.projects[0].security);

        Answer logout = new Answer();
        client.logout(logout);
        assertEquals(200, logout.status);
    }

    @Test
    public void reportsHttpAndConnectionErrors() throws Exception {
        Answer refused = new Answer();
        client(server.getAddress().getPort()).authenticate("ada", "wrong", refused);
        assertEquals(401, refused.status);

        // A client that signed in and then logged out gets 401 on its next call, so logout ends
        // the session that later request would use.
        Sphereapp client = client(server.getAddress().getPort());
        client.authenticate("ada", "sample-password", new Answer());
        client.logout(new Answer());
        Answer afterLogout = new Answer();
        client.getProfile(afterLogout);
        assertEquals(401, afterLogout.status);

        int closedPort;
        // Binding port 0 and closing the socket at once yields a free port with nothing listening,
        // which makes the connection fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Answer unreachable = new Answer();
        client(closedPort).getProfile(unreachable);
        assertEquals(0, unreachable.status);
        assertEquals("Exception", unreachable.message);
        Answer unreachableSignIn = new Answer();
        // Sign-in reports a failed connection the same way, with status 0.
        client(closedPort).authenticate("ada", "sample-password", unreachableSignIn);
        assertEquals(0, unreachableSignIn.status);
    }
}

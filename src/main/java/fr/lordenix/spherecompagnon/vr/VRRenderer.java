package fr.lordenix.spherecompagnon.vr;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GLSurfaceView render thread; each frame only clears to the colour set at creation.
 */
public class VRRenderer implements GLSurfaceView.Renderer {

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Init between 0 and 1
        GLES20.glClearColor(0.1f, 0.2f, 0.3f, 1.f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // This call is made repetitively as long as the rendering is alive
        // Clear the buffers
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Runs after creation and on every size change, such as rotation; the viewport covers the
     * whole surface from its lower-left corner.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Called when the surface is created or recreated
        // Adjust port according to screen dimensions
        GLES20.glViewport(0, 0, width, height);
    }
}

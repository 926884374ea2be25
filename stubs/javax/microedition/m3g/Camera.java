/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    private float[] perspective;    // fovy, aspect ratio, near, far

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective = new float[] { fovy, aspectRatio, near, far };
    }

    /** PERSPECTIVE (50) with its parameters once set, else GENERIC (48), the matrix left out. */
    public int getProjection(float[] params) {
        if (perspective == null) {
            return 48;
        }
        if (params != null) {
            System.arraycopy(perspective, 0, params, 0, 4);
        }
        return 50;
    }
}

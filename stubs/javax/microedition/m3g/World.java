/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

public class World extends Group {

    private Background background;
    private Camera activeCamera;

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }
}

/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Group parent;
    private boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }
}

/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

    PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[1];

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    /**
     * One texture unit here, so index 1 throws; M3G allows as many as the device has.
     */
    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}

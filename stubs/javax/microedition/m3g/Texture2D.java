/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

/**
 * Has no image here, though M3G's constructor requires an Image2D.
 */
public class Texture2D extends Transformable {

    /** For Loader's placeholder, which has no image. */
    Texture2D() {
    }
}

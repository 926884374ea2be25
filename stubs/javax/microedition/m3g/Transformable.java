/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float[] translation = new float[3];
    private float[] orientation = { 0, 0, 0, 1 };    // angle in degrees, then axis
    private float[] scale = { 1, 1, 1 };

    public void setTranslation(float tx, float ty, float tz) {
        translation = new float[] { tx, ty, tz };
    }

    public void translate(float tx, float ty, float tz) {
        translation = new float[] { translation[0] + tx, translation[1] + ty, translation[2] + tz };
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = new float[] { angle, ax, ay, az };
    }

    public void getOrientation(float[] angleAxis) {
        System.arraycopy(orientation, 0, angleAxis, 0, 4);
    }

    /** The stand-in draws nothing: a rotation added to the orientation is not kept. */
    public void preRotate(float angle, float ax, float ay, float az) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[] { sx, sy, sz };
    }
}

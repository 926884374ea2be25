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

    public void preRotate(float angle, float ax, float ay, float az) {
        orientation = angleAxis(product(quaternion(angle, ax, ay, az), quaternion(orientation)));
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        orientation = angleAxis(product(quaternion(orientation), quaternion(angle, ax, ay, az)));
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[] { sx, sy, sz };
    }

    private static float[] quaternion(float[] a) {
        return quaternion(a[0], a[1], a[2], a[3]);
    }

    /** The unit quaternion (x, y, z, w) of a rotation; none for a zero axis. */
    private static float[] quaternion(float angle, float ax, float ay, float az) {
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0) {
            return new float[] { 0, 0, 0, 1 };
        }
        double half = Math.toRadians(angle) / 2;
        float s = (float) (Math.sin(half) / length);
        return new float[] { ax * s, ay * s, az * s, (float) Math.cos(half) };
    }

    /** The rotation a after the rotation b. */
    private static float[] product(float[] a, float[] b) {
        return new float[] {
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
            a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
            a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
            a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2] };
    }

    private static float[] angleAxis(float[] q) {
        double w = Math.max(-1, Math.min(1, q[3]));
        double s = Math.sqrt(1 - w * w);
        if (s < 1e-6) {
            return new float[] { 0, 0, 0, 1 };
        }
        return new float[] { (float) Math.toDegrees(2 * Math.acos(w)),
            (float) (q[0] / s), (float) (q[1] / s), (float) (q[2] / s) };
    }
}

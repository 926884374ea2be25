/*
 * A plain record of public fields with no methods.
 */
package unnamed;

public final class FrameInfo {
    public int originX;
    public int originY;
    public int type;
    public int index;
    public int id;
    public String label;
    public int kind;
}

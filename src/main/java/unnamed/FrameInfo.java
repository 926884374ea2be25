package unnamed;

public final class FrameInfo {
    public int originX;
    public int originY;
    public int width;
    public int height;
    public int duration;
    public String label;
    public int kind;
}

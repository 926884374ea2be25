package unnamed;

import javax.microedition.m3g.Node;

/**
 * Fixed-capacity table of int keys and M3G nodes. Capacity is fixed at 192.
 */
public final class NodeSlots {

    /** Keys, parallel to {@link #nodes}. */
    public int[] keys = new int[192];

    /** M3G nodes, parallel to {@link #keys}. */
    public Node[] nodes = new Node[192];

    /** Slot counter. */
    public int count;
}

/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private Vector children = new Vector();

    /** Appends the child; nothing for one already here, refused for one with another parent. */
    public void addChild(Node child) {
        if (child.parent == this) {
            return;
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        children.addElement(child);
        child.parent = this;
    }

    /** Detaches the child; a node that is not a child is ignored. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    void references(Vector out) {
        super.references(out);
        for (int i = 0; i < children.size(); i++) {
            out.addElement(children.elementAt(i));
        }
    }
}

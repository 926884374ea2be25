/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {

    private int userID;
    Object userObject;
    private Vector tracks = new Vector();

    /** Nothing is animated: the values stay valid for ever. */
    public int animate(int time) {
        return Integer.MAX_VALUE;
    }

    /** This object if it has the ID, else the first match among its references, depth first. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Vector refs = new Vector();
        references(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D ref = (Object3D) refs.elementAt(i);
            Object3D found = ref == null ? null : ref.find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds the objects this one refers to, in search order. */
    void references(Vector out) {
        for (int i = 0; i < tracks.size(); i++) {
            out.addElement(tracks.elementAt(i));
        }
    }

    public void addAnimationTrack(AnimationTrack track) {
        tracks.addElement(track);
    }

    public Object getUserObject() {
        return userObject;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}

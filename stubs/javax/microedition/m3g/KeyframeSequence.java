/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

    private int duration;

    /** For Loader's placeholder: a sequence with no keyframes, only a duration. */
    KeyframeSequence(int duration) {
        // Any duration is kept, zero or negative too; M3G's setDuration rejects those.
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}

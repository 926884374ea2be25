/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {

    private KeyframeSequence sequence;
    private AnimationController controller;

    /** For Loader's placeholder; the animated property is left out. */
    AnimationTrack(KeyframeSequence sequence) {
        // A null sequence is kept; M3G's constructor throws NullPointerException for it and also
        // takes the animated property.
        this.sequence = sequence;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }
}

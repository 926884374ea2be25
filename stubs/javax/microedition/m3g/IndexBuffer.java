/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}

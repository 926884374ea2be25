/*
 * Stand-in for the phone's M3G (JSR-184) renderer in this project: it keeps
 * what the game sets and draws nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;

public class Loader {

    /** The user ID of the placeholder's skinned mesh, named by its animation track. */
    private static final int MESH_ID = 0x1234;

    private Loader() {
    }

    /**
     * The .m3g files are missing art, so each call builds a fresh blank placeholder:
     * { AnimationTrack (1000 ms, user object naming MESH_ID), World { SkinnedMesh MESH_ID } }.
     */
    public static Object3D[] load(String name) throws IOException {
        AnimationTrack track = new AnimationTrack(new KeyframeSequence(1000));
        Hashtable user = new Hashtable();
        user.put(new Integer(0x7FFFFFF), new byte[] {
            (byte) MESH_ID, (byte) (MESH_ID >> 8), (byte) (MESH_ID >> 16), (byte) (MESH_ID >> 24) });
        track.userObject = user;
        Appearance appearance = new Appearance();
        appearance.polygonMode = new PolygonMode();
        appearance.setTexture(0, new Texture2D());
        SkinnedMesh mesh = new SkinnedMesh(new VertexBuffer(), new IndexBuffer() { }, appearance);
        mesh.setUserID(MESH_ID);
        World world = new World();
        world.addChild(mesh);
        return new Object3D[] { track, world };
    }
}

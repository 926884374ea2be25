/*
 * Builds and draws the 3D taxi scene on an M3G World. initLevel loads the scene in small steps,
 * one per call, and returns true once all are done: models, HUD images, per-kind tile node caches,
 * entity nodes and passenger animations. Each frame the camera is copied in with followCamera and
 * time is advanced with update. render then swaps two visible-cell sets, refills one from the map
 * and merges them, so tile nodes leave and re-enter the world through per-kind stacks. Entity
 * nodes are indexed by group and attached or detached as the level reports wake and sleep changes,
 * and a 2D HUD is painted after the 3D pass using Engine's 16.16 fixed-point math.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Renders the 3D game scene: the tile-based city map, map entities,
 * passengers, the taxi and the HUD overlay.
 *
 * <p>Handles m3g model loading, tile node caching, visibility culling and
 * per-frame updates of the scene nodes.</p>
 *
 * @see UnitMap
 */
public final class TaxiGameScene
{

    private int cameraX;      // fixed point, taken from the camera's z translation
    private int cameraZ;      // fixed point, taken from the camera's x translation

    /**
     * Source of screen size, frame time, camera pitch and offset, and angle smoothing; while it is
     * null the screen size helpers fall back to 100.
     */
    public TaxiGame game;
    
    /**
     * Map and entity lists, set by initLevel and read by render and by every tile and entity
     * method here.
     */
    private UnitMap level;
    
    private Graphics3D graphics3D;
    /**
     * Scene root, created by the first initLevel call; its being non-null is how later calls know
     * that stage is done.
     */
    private World world;
    
    /**
     * Taxi, brake light and shadow nodes are replaced together by reloadTaxi.
     */
    public Node taxiNode;            
    public Node brakeLightNode;
    public Node shadowNode;
    /**
     * Route arrow: placed by followCamera, then turned and tilted by updateArrow on each render.
     */
    private Node arrowNode;          
    /**
     * Rider node, shown in mode 3 in place of the pickup fare and while gameState.isActive(); the
     * seven controllers in animControllers drive it.
     */
    public Node passengerNode;       
    
    /**
     * Group of the fare waiting in each of the two slots, or -1 for a free slot; initLevel writes
     * the -1s, so before that stage each slot holds 0.
     */
    public int[] waitingFares = new int[2]; 
    /**
     * One passenger node per waiting slot, each with a single run controller, built by initLevel's
     * last stages.
     */
    public Node[] passengerNodes = new Node[2];
    public AnimationController[][] passengerAnimations = new AnimationController[2][1];  //array for each passenger  

    /* Animation */
    private AnimationController[] animControllers = new AnimationController[7];    
    /**
     * Duration of each animation's first keyframe sequence; update compares animTime against it to
     * end the one-shot animations.
     */
    private int[] animLengths = new int[7];
    /**
     * Time since setAnimation last ran, and also the time passed to world.animate, so every
     * animation in the world runs on this one clock.
     */
    private int animTime;
    private int animIndex;
    
    
    /**
     * Heading last given to the arrow, in 16.16 fixed point; updateArrow smooths from it toward
     * the new heading.
     */
    public int cameraHeading;        
    
    /**
     * Camera yaw used for the visibility cast and the road band scroll, set by followCamera.
     */
    private int viewAngle;
    /**
     * Reset to 393216 at the start of each render before it is passed to castVisibility.
     */
    private int viewRadius;
    private Camera camera;    // scene camera
    
       private TextRenderer fareFont;
       public TextRenderer speedFont;
       private TextRenderer passengerFont;
       private SpriteAnimator speedometer;
    private Image horizon;
    
    private Image roadBand;
    private Image gaugeIcon;
    private Image distanceMeter;
    private Image ringIcon;
    private Image timerIcon;
    
    public GameLogic gameState;
    
    /**
     * Whether timeLeft was positive at the last render; a change in it makes render call
     * updateFareMarkers.
     */
    public boolean hasPassengers;
    
    private boolean debugOverlay = false;
 
    /**
     * Tile models indexed by tile kind (tile value & 127); entries whose path is the "null"
     * placeholder stay null.
     */
    private World[] tileModels = new World[80];	        
    /**
     * Entity models indexed by entity type, plus passenger variants at 23 to 25, ring markers at
     * 26 to 30 and dollar markers at 31 to 35.
     */
    private World[] buildingModels = new World[43];     
    
    /**
     * The projection is set only on the first render, once horizon height and screen size are
     * known.
     */
    private boolean needsProjection = true;      
    private Rect viewport = new Rect(); 
    private float[] projection = new float[4];
    private float aspectRatio;
    
    private int frameTimeMs = 0;
    private int framesPerSecond = 0;

    /**
     * reloadTaxi indexes all three path arrays with the vehicle's difficulty, so they must keep
     * the same length and order.
     */
    private static final String[] taxiModelPaths = new String[] 
    {		
            "/Taxi01.m3g"
            ,"/TaxiBDJoe.m3g"
            ,"/TaxiGena.m3g"
            ,"/TaxiGus.m3g"
    };   
    
    private static final String[] brakeLightModelPaths = new String[] 
    {		        
        "/Taxi01BrakeLights.m3g"
        ,"/TaxiBDJoeBrakeLights.m3g"
        ,"/TaxiGenaBrakeLights.m3g"
        ,"/TaxiGusBrakeLights.m3g"
    };	
    
    private static final String[] shadowModelPaths = new String[] 
    {		            
        "/Taxi01Shadow.m3g"
        ,"/TaxiBDJoeShadow.m3g"
        ,"/TaxiGenaShadow.m3g"
        ,"/TaxiGusShadow.m3g"
    };
    
    /**
     * Per tile kind, a stack of reusable nodes: tileCacheCount is the stack top, acquireTileNode
     * pops and releaseTileNode pushes back.
     */
    public Node[][] tileNodeCache = new Node[80][25];
    public int[] tileCacheCount = new int[80];
    /**
     * Most nodes of each kind in use at once, taken as 25 minus the lowest stack top seen.
     */
    public int[] tileCacheHighWater = new int[80];
    /**
     * How many nodes initLevel prebuilds for each kind; kinds left at 0 get none, so all their
     * nodes are created on demand.
     */
    private static final int[] tileCacheSizes = new int[80];
    
    /**
     * Nodes created on demand because a cache slot was empty; shown in the debug overlay.
     */
    public int tileAllocs = 0;
    
    public int tileAllocsTotal = 0;

/**
 * Each size must stay at or below 25, the second dimension of tileNodeCache, because initLevel
 * fills slots from 24 downward for that many nodes.
 */
static 
{		
	tileCacheSizes[0] = 25; // Grass
	tileCacheSizes[1] = 25; // Road
	tileCacheSizes[2] = 20; // RoadStraight
	tileCacheSizes[3] = 13; // sidewalk
	tileCacheSizes[4] = 4;  // sidewalk 90
	tileCacheSizes[5] = 6;  // sidewalk 2m
	tileCacheSizes[6] = 6;  // road corner
	tileCacheSizes[10] = 4; // Road Hill
	tileCacheSizes[11] = 4; // Road Hill mirrored
	tileCacheSizes[12] = 8; // Road Ramp
	tileCacheSizes[13] = 7; // Road Ramp mirrored
	tileCacheSizes[14] = 9; // Road Hill 4m
	tileCacheSizes[15] = 7; // Road Hill 4m mirrored
	tileCacheSizes[18] = 12; // Guardrail
	tileCacheSizes[19] = 5; // Guardrail corner
	tileCacheSizes[20] = 7; // Guardrail 2m
	tileCacheSizes[21] = 6; // Guardrail 2m mirrored
	tileCacheSizes[22] = 10; // brick
	tileCacheSizes[23] = 1; // brick corner
	tileCacheSizes[24] = 15; // fence
	tileCacheSizes[25] = 3; // fence corner
	tileCacheSizes[26] = 10; // Hill
	tileCacheSizes[28] = 20; // Path
	tileCacheSizes[29] = 7; // Cliff
	tileCacheSizes[30] = 1; // Cliff start
	tileCacheSizes[31] = 1; // Cliff end
	tileCacheSizes[32] = 9; // Beach Sand
	tileCacheSizes[33] = 6; // Beach Transition
	tileCacheSizes[34] = 21; // Beach Water		
	tileCacheSizes[35] = 9; // Stairs
	tileCacheSizes[36] = 2; // Building, etc...
	tileCacheSizes[37] = 1; // Building, etc...
	tileCacheSizes[38] = 4; // Building, etc...
	tileCacheSizes[39] = 4; // Building, etc...
	tileCacheSizes[40] = 4; // Building, etc...
	tileCacheSizes[41] = 3; // Building, etc...
	tileCacheSizes[42] = 6; // Building, etc...
	tileCacheSizes[43] = 2; // Building, etc...
	tileCacheSizes[44] = 2; // Building, etc...
	tileCacheSizes[45] = 6; // Building, etc...
	tileCacheSizes[46] = 2; // Building, etc...
	tileCacheSizes[47] = 7; // Building, etc...
	tileCacheSizes[49] = 3; // Building, etc...
	tileCacheSizes[50] = 5; // Building, etc...
	tileCacheSizes[52] = 4; // Building, etc...
	tileCacheSizes[53] = 5; // Building, etc...
	tileCacheSizes[55] = 3; // Building, etc...
	tileCacheSizes[56] = 4; // Building, etc...
	tileCacheSizes[57] = 1; // Building, etc...
	tileCacheSizes[58] = 2; // Building, etc...
	tileCacheSizes[59] = 6; // Building, etc...
	tileCacheSizes[60] = 1; // Building, etc...
	tileCacheSizes[61] = 4; // Building, etc...
	tileCacheSizes[62] = 4; // Building, etc...
	tileCacheSizes[64] = 4; // Building, etc...
	tileCacheSizes[65] = 5; // Building, etc...
	tileCacheSizes[67] = 2; // Building, etc...
	tileCacheSizes[68] = 1; // Building, etc...
	tileCacheSizes[70] = 3; // Building, etc...
	tileCacheSizes[71] = 3; // Building, etc...
	tileCacheSizes[73] = 10; // Building, etc...
	tileCacheSizes[74] = 3; // Building, etc...
	tileCacheSizes[75] = 2; // Building, etc...
	tileCacheSizes[76] = 2; // Ramp truck
	tileCacheSizes[77] = 8; // Trolley tracks straight
	tileCacheSizes[78] = 9; // Trolley tracks 4m
	tileCacheSizes[79] = 5; // Road 90		
}

/**
 * Constructs a new TaxiGameScene and initializes the double-buffered
 * visible-node sets used for tile management.
 */
public TaxiGameScene()
{
    // The two sets swap roles each render: one is refilled with the current view, the other keeps
    // last frame's cells and nodes so they can be reused or released.
    this.tileBuffers = new NodeSlots[2];
    for (int i = 0; i < 2; i++)
    {
        this.tileBuffers[i] = new NodeSlots();
    }
    this.currentBuffer = this.tileBuffers[0];
    this.nextBuffer = this.tileBuffers[1];

    this.graphics3D = Graphics3D.getInstance();

    this.world = null;
    this.speedFont = null;
    this.fareFont = null;
    this.passengerFont = null;
    this.speedometer = null;
    this.horizon = null;
    this.brakeLightNode = null;
    this.shadowNode = null;
    this.taxiNode = null;

    this.distanceMeter = null;
    this.gaugeIcon = null;
    this.roadBand = null;
    this.ringIcon = null;
    this.timerIcon = null;

    for (int i = 0; i < 80; i++)
    {
        this.tileModels[i] = null;
    }
    for (int i = 0; i < 43; i++)
    {
        this.buildingModels[i] = null;
    }

    // Default only; initLevel sets it again from the screen width.
    this.viewDistance = 81920;
}

/** Screen width from the game engine, or 100 when no game is attached. */
private int getScreenWidth()
{
    return this.game != null ? TaxiGame.engineWidth() : 100;
}

/** Screen height from the game engine, or 100 when no game is attached. */
private int getScreenHeight()
{
    return this.game != null ? TaxiGame.engineHeight() : 100;
}

/**
 * Copies the first mesh of a source world into the destination world
 * with the given scale and perspective correction.
 */
private void copyWorldMeshes(World master, World dest, boolean perspectiveCorrect, float scale)
{
    // A rotation of 0 makes copyGroupMeshes skip setOrientation.
    copyGroupMeshes(master, dest, perspectiveCorrect, scale, 0);
}

/**
 * Copies the first mesh found in a node tree (descending into the first
 * group when needed) into the destination group, applying scale,
 * rotation around the y axis and perspective correction.
 */
private void copyGroupMeshes(Group node, Group dest, boolean perspectiveCorrect, float scale, float rotation)
{
    // Walks down, not across: on meeting a Group it switches to it and restarts at index 0 (i
    // becomes -1 before the increment), so only the first mesh on that path is copied and later
    // siblings are never visited.
    for (int i = 0; i < node.getChildCount(); i++)
    {
        if (node.getChild(i) instanceof Mesh)
        {
            Mesh from = (Mesh) node.getChild(i);
            // The copy shares the vertex buffer, the first index buffer and the first appearance
            // with the source, so only submesh 0 is carried over.
            Mesh to = new Mesh(from.getVertexBuffer(), from.getIndexBuffer(0), from.getAppearance(0));
            Transformable toTransform = attachNode(to, dest);
            if (scale != 1)
            {
                toTransform.setScale(scale, scale, scale);
            }
            if (rotation != 0)
            {
                toTransform.setOrientation(rotation, 0, 1, 0);  //rotation in y axis
            }
            // The appearance object is the source mesh's own, so this perspective setting also
            // reaches every other mesh sharing it.
            Appearance app = to.getAppearance(0);
            app.getPolygonMode().setPerspectiveCorrectionEnable(perspectiveCorrect);
            return;
        }
        else if (node.getChild(i) instanceof Group)
        {
            node = (Group) node.getChild(i);
            i = -1;
        }
    }
}

/**
 * Creates the scene node for a map entity at its position; fare entities
 * also get their marker models.
 */
private Node createEntityNode(MapAgent entity)
{
    if (entity == null)
    {
        return null;
    }

    World entityRoot;
    // An entity type outside buildingModels' 43 entries throws here and yields no node.
    try
    {
        entityRoot = this.buildingModels[entity.type];
    }
    catch (Exception ex)
    {
        return null;
    }

    float scale = 1.0F;
    // Type 4 picks between models 4 and 5 when randomInt(2) returns 1.
    if (entity.type == 4)
    {
        if (Engine.randomInt(2) == 1)
        {
            entityRoot = this.buildingModels[entity.type + 1];
        }
    }
    else if (entity.type == 1)
    {
        // For fares, group & 3 selects the look: 0 keeps model 1, while 1 to 3 pick models 23 to
        // 25; e.g. group 6 gives 6 & 3 = 2 and model 24. Fares are drawn at 0.42 scale.
        if ((entity.group & 3) != 0)
        {
            entityRoot = this.buildingModels[23 + (entity.group & 3) - 1];
        }
        scale = 0.42F;
    }

    if (entityRoot == null)
    {
        return null;
    }

    // The new World serves only as a container; attachNode turns it into a Group below.
    World entityNode = new World();
    copyWorldMeshes(entityRoot, entityNode, false, scale);

    // A fare other than the pickup fare gets marker children after its body mesh: the ring (26
    // plus placement kind) only when no time is left, then the dollar (31 plus kind).
    // refreshEntityNodes and updateFareMarkers address these children as 0, 1 and 2.
    if (entity.type == 1 && (this.gameState == null || entity.group != this.gameState.pickupIndex))
    {
        int entityIndex = entity.placement.kind;

        if (this.gameState == null || this.gameState.timeLeft <= 0)
        {
            copyWorldMeshes(this.buildingModels[26 + entityIndex], entityNode, false, 1.0F);
        }
        copyWorldMeshes(this.buildingModels[31 + entityIndex], entityNode, false, 1.0F);
    }
    else if (entity.type == 12)
    {
        copyWorldMeshes(this.buildingModels[26], entityNode, false, 1.0F);
    }

    Transformable entityTransform = attachNode(entityNode, this.world);
    // Map x and y are 16.16 cell units; shifting left by 3 multiplies by 8 world units per cell,
    // and 262144 takes off 4.0, half a cell. E.g. y of 3.5 cells gives 28 minus 4 = 24, the x a
    // tile in row 3 receives. Map y feeds world x and map x feeds world z, as for tiles.
    entityTransform.setTranslation(Engine.fixedToFloat((entity.y << 3) - 262144), Engine.fixedToFloat(this.level.map.heightAt(entity.x, entity.y) << 3), Engine.fixedToFloat((entity.x << 3) - 262144));

    return (Node) entityTransform;
}

/**
 * Reconciles two double-buffered NodeSlot arrays, acquiring tile nodes
 * for newly visible cells and releasing nodes that are no longer visible.
 */
private void syncTileBuffers(NodeSlots curList, NodeSlots preList)
{
    // Both key arrays are in descending order, so this is a merge: a key only in the current set
    // is new and gets a node, a key only in the previous set has left the view and its node is
    // released, and a shared key keeps its node. E.g. current 9, 7, 5 against previous 9, 6, 5
    // reuses 9, acquires 7, releases 6 and reuses 5.
    int i = 0;
    int j = 0;

    while (i < curList.count && j < preList.count)
    {
        if (curList.keys[i] > preList.keys[j])
        {
            curList.nodes[i] = this.acquireTileNode(curList.keys[i]);
            i++;
        }
        else if (curList.keys[i] < preList.keys[j])
        {
            if (preList.nodes[j] != null)
            {
                this.releaseTileNode(preList.nodes[j], preList.keys[j]);
            }
            j++;
        }
        else
        {
            curList.nodes[i] = preList.nodes[j];
            i++;
            j++;
        }
    }
    // Current keys left over are all new.
    while (i < curList.count)
    {
        curList.nodes[i] = this.acquireTileNode(curList.keys[i]);
        i++;
    }
    // Previous keys left over have all left the view.
    while (j < preList.count)
    {
        if (preList.nodes[j] != null)
        {
            this.releaseTileNode(preList.nodes[j], preList.keys[j]);
        }
        j++;
    }
}

/**
 * Points the arrow node along the route ahead of the camera, or at a
 * nearby goal entity when one is visible.
 *
 * @return always 0
 */
private int updateArrow()
{
    RoadMap map = this.level.map;
    // Adding 32768 (half a cell) to the camera's column (fx) and row (fy) moves the point to a
    // cell centre; the cell index is column plus row times 128.
    int fx = this.cameraX + 32768;
    int fy = this.cameraZ + 32768;
    int prevX = fx;
    int prevY = fy;
    int run = 0;
    int cell = (fx >> 16) + ((fy >> 16) << 7);
    int dx = 0;
    int dy = 0;
    // The walk stops 4.0 cells (262144) along the route.
    int limit = 262144;
    int cost = 0;
    int n = 0;
    // Read before visibility changes, so the heading is smoothed only when the arrow was already
    // showing last frame.
    boolean arrowWasShown = this.arrowNode.isRenderingEnabled();

    // The arrow shows only in mode 2 and when the camera cell's distance is not 32767.
    if (map.getDistance(cell & 127, cell >> 7) == 32767 || this.gameState.mode != 2)
    {
        this.arrowNode.setRenderingEnable(false);
    }
    else
    {
        this.arrowNode.setRenderingEnable(true);
    }

    // follow the route for up to 4 cells
    do
    {
        int prevCell = cell;
        cell = map.nextStepTowardSource(cell);

        // The first step measures the true distance from the camera to the next cell's centre and
        // keeps that offset in dx and dy. Later steps cost 1.0 when the index changes by 1 or 128,
        // or about 1.414 otherwise.
        if (++n == 1)
        {
            dy = prevY - ((cell >> 7) << 16) - 32768;
            dx = prevX - ((cell & 127) << 16) - 32768;
            cost = Engine.fixedSqrt(Engine.fixedMul(dx, dx) + Engine.fixedMul(dy, dy));
        }
        else if (cell != prevCell - 1 && cell != prevCell + 1 && cell != prevCell + 128 && cell != prevCell - 128)
        {
            cost = 92682; // diagonal step, ~ 1.414 * 65536
        }
        else
        {
            cost = 65536;
        }
        // When this step would cross the limit, the point rest/cost of the way along it is
        // interpolated, and dx, dy become the camera minus that point. E.g. costs 1.0, 1.414 and
        // 1.414 give run 3.828; a further 1.0 step overshoots, so the point lies 0.172 of the way
        // into it. If the loop ends without crossing, dx and dy keep the first step's offset.
        if (run + cost > limit)
        {
            int qy = ((cell >> 7) << 16) + 32768 - prevY;
            int rest = limit - run;
            int qx = Engine.fixedDiv(Engine.fixedMul(rest, ((cell & 127) << 16) + 32768 - prevX), cost) + prevX;
            qy = Engine.fixedDiv(Engine.fixedMul(rest, qy), cost) + prevY;

            dx = fx - qx;
            dy = fy - qy;
            break;
        }
        run += cost;
        prevX = ((cell & 127) << 16) + 32768;
        prevY = ((cell >> 7) << 16) + 32768;
    }
    while (run < limit && n < 10);

    int goalZ = 0;
    boolean foundGoal = false;
    MapAgent agent = this.level.getAwakeHead();

    // Takes the first awake type-2 agent whose node is attached and drawn. When isOutside reports
    // true for the car position and 4096, dx and dy become the car minus that agent instead of the
    // route offset.
    while (agent != null)
    {
        if (agent.type != 2 || agent.lockSlot < 0 || !this.entityNodes[agent.lockSlot].isRenderingEnabled())
        {
            agent = this.level.getNext(agent);
        }
        else
        {
            if (agent.isOutside(this.level.vehicle.getCarZ(), this.level.vehicle.getCarX(), 4096))
            {
                dx = this.level.vehicle.getCarZ() - agent.x;
                dy = this.level.vehicle.getCarX() - agent.y;
            }
            goalZ = agent.z;
            foundGoal = true;
            break;
        }
    }

    // update orientation
    int rot = Engine.fixedMul(Engine.atan2Fixed(dy, dx), 3754936);

    // Smooths from the previous heading in cameraHeading; an arrow that was hidden last frame
    // snaps to the new heading.
    if (arrowWasShown)
    {
        rot = this.game.lerpAngle(this.cameraHeading, rot, 32768000, false);
    }
    this.cameraHeading = rot;
    this.arrowNode.setOrientation(Engine.fixedToFloat(rot), 0, 1, 0);

    // Upper bound for tilting toward a goal: the game's camera pitch less 655360.
    int pitch = this.game.cameraPitch - 655360;

    // Aiming down at a goal is only tried when it lies within 2.0 cells (131072) on both axes.
    if (!foundGoal || Math.abs(dy) >= 131072 || Math.abs(dx) >= 131072)
    {
        foundGoal = false;
    }
    else
    {
        float[] worldTr = new float[3];
        this.arrowNode.getTranslation(worldTr);

        // World height divided by 8 puts the arrow's y in the same units as the agent's z, since
        // agents are drawn at z shifted left by 3.
        int arrowHeight = (Engine.floatToFixed(worldTr[1]) >> 3);
        // 23592960 is twice the 180-degree constant used below, i.e. 360 degrees. The tilt is that
        // minus the elevation angle to the goal, and it is applied only when it lies strictly
        // between 0 and the pitch bound.
        rot = 23592960 - Engine.fixedMul(Engine.atan2Fixed(Math.abs(goalZ - arrowHeight), Engine.fixedSqrt(Engine.fixedMul(dx, dx) + Engine.fixedMul(dy, dy))), 3754936);
        if (rot >= pitch || rot <= 0)
        {
            foundGoal = false;
        }
        else
        {
            this.arrowNode.postRotate(Engine.fixedToFloat(rot), 1, 0, 0);
        }
    }

    // tilt the arrow by the camera pitch when it does not point at a goal
    if (!foundGoal)
    {
        // Without a goal, the arrow is tilted by the pitch about the axis perpendicular to both
        // the camera offset and world up.
        Vector3 yAxis = new Vector3(0, 1 << 16, 0);

        rot = pitch;
        Vector3 axis = new Vector3();
        axis.cross(this.game.cameraOffset, yAxis);
        axis.normalize();
        this.arrowNode.preRotate(Engine.fixedToFloat(rot), Engine.fixedToFloat(axis.x), Engine.fixedToFloat(axis.y), Engine.fixedToFloat(axis.z));
    }

    return 0;
}

/**
 * Removes the nodes of entities that went to sleep and attaches (or
 * creates) the nodes of entities that woke up.
 */
private void refreshEntityNodes()
{
    int iCell;
    int cell;
    MapAgent entity;

    // Returns at once unless consumeChanged reports a change.
    if (!this.level.consumeChanged())
    {
        return;
    }

    int iWake = this.level.consumeActivations();
    int iRest = this.level.consumeDeactivations();

    // Only the first iRest sleeping and the first iWake awake entities are visited, so those
    // counts are taken to cover the heads of the two lists. A lockSlot of -1 marks an entity whose
    // node is detached.
    entity = this.level.getSleepHead();

    while (entity != null && iRest > 0)
    {
        cell = entity.lockSlot;
        if (cell >= 0)
        {
            this.world.removeChild(this.entityNodes[cell]);
        }
        entity.lockSlot = -1;
        entity = this.level.getNext(entity);
        iRest--;
    }
    entity = this.level.getAwakeHead();
    while (entity != null && iWake > 0)
    {
        // An entity's group doubles as its slot in entityNodes; the node is built on first
        // activation and only re-attached afterwards.
        if (entity.lockSlot < 0)
        {
            iCell = entity.group;
            entity.lockSlot = iCell;
            if (this.entityNodes[iCell] == null)
            {
                this.entityNodes[iCell] = this.createEntityNode(entity);
            }
            else
            {
                attachNode(this.entityNodes[iCell], this.world);
                // A re-attached fare has its children set as in updateFareMarkers: the body
                // always, child 2 unless it is the pickup fare, and child 1 only when no time is
                // left and it is not the pickup fare.
                if (entity.type == 1)
                {
                    ((Group) this.entityNodes[iCell]).getChild(0).setRenderingEnable(true);
                    ((Group) this.entityNodes[iCell]).getChild(2).setRenderingEnable(entity.group != this.gameState.pickupIndex);
                    ((Group) this.entityNodes[iCell]).getChild(1).setRenderingEnable((this.gameState.timeLeft <= 0 && entity.group != this.gameState.pickupIndex));
                }
            }
        }
        entity = this.level.getNext(entity);
        iWake--;
    }
}


/**
 * Updates the marker children of all attached fare entity nodes
 * based on the pickup state.
 */
private void updateFareMarkers()
{
    // render calls this only when timeLeft crosses between positive and not, since marker
    // visibility depends on that sign.
    int cell;
    MapAgent agent = this.level.getAwakeHead();
    while (agent != null)
    {
        if (agent.type == 1)
        {
            cell = agent.lockSlot;
            if (cell >= 0)
            {
                ((Group) this.entityNodes[cell]).getChild(0).setRenderingEnable(true);
                ((Group) this.entityNodes[cell]).getChild(2).setRenderingEnable(agent.group != this.gameState.pickupIndex);
                ((Group) this.entityNodes[cell]).getChild(1).setRenderingEnable(this.gameState.timeLeft <= 0 && agent.group != this.gameState.pickupIndex);
            }
        }

        agent = this.level.getNext(agent);
    }
}

/**
 * Performs binary search over the current visible-node set to determine
 * whether the given map cell is currently visible.
 *
 * @param cell the map cell to check
 * @return true if the cell is in the visible set
 */
private boolean containsTile(int cell)
{
    // Binary search over keys in descending order, so a smaller cell lies at a higher index and
    // raises a; an empty set returns false. a + b >> 1 parses as (a + b) >> 1. E.g. keys 50, 40,
    // 30, 20 and cell 30: mid 1 holds 40 so a becomes 1, then mid 2 holds 30 and it returns true.
    int a = 0;
    int b = 0;

    b = this.currentBuffer.count - 1;
    if (b < 0)
    {
        return false;
    }
    while (a != b)
    {
        int mid = a + b >> 1;
        if (this.currentBuffer.keys[mid] == cell)
        {
            return true;
        }
        if (cell < this.currentBuffer.keys[mid])
        {
            // When a equals mid (b is a + 1), stepping by one still narrows the range, so the loop
            // ends.
            if (a == mid)
            {
                a++;
            }
            else
            {
                a = mid;
            }
        }
        else if (b == mid)
        {
            b--;
        }
        else
        {
            b = mid;
        }
    }
    if (this.currentBuffer.keys[a] == cell)
    {
        return true;
    }
    else
    {
        return false;
    }
}

/**
 * Updates visibility, position and orientation of the awake entity nodes,
 * substituting passenger nodes for fares being picked up or waiting.
 */
private void updateEntityNodes()
{
    // Hidden first; the pickup branch below or the isActive check at the end shows it again.
    this.passengerNode.setRenderingEnable(false);
    MapAgent agent = this.level.getAwakeHead();
    while (agent != null)
    {
        // Stops at the first awake entity without a node, so entities after it in the list are not
        // updated this frame.
        if (agent.lockSlot < 0)
        {
            break;
        }
        Node node = this.entityNodes[agent.lockSlot];
        // A node is drawn only when its entity's cell is in the current visible set.
        node.setRenderingEnable(this.containsTile((agent.x >> 16) + ((agent.y >> 16) << 7)));

        boolean isSpecialNode = false;
        // In mode 3 the pickup fare's node is hidden and the rider node takes its place and pose.
        if (agent.group == this.gameState.pickupIndex && this.gameState.mode == 3)
        {
            node.setRenderingEnable(false);
            node = this.passengerNode;
            node.setRenderingEnable(true);
            isSpecialNode = true;
        }
        else if (agent.type == 1 && agent.stateWords[0] != -1)
        {
            // A fare in a waiting slot is drawn by that slot's animated node; stateWords[0] holds
            // the slot from assignPassenger and must still match waitingFares.
            int passIndex = agent.stateWords[0];
            if (passIndex >= 0 && passIndex < 2 && this.waitingFares[passIndex] == agent.group)
            {
                node.setRenderingEnable(false);
                node = this.passengerNodes[passIndex];
                isSpecialNode = true;
            }
        }

        // Pose updates only for drawn nodes whose agent has flag 256. The heading gets 180 degrees
        // added, and passenger nodes a second 180, which gives back the raw heading.
        if (node.isRenderingEnabled() && agent.hasFlag(256))
        {
            node.setTranslation(Engine.fixedToFloat((agent.y << 3) - 262144), Engine.fixedToFloat(agent.z << 3), Engine.fixedToFloat((agent.x << 3) - 262144));
            // 11796480 is 180 degrees in 16.16 fixed point
            int ra = agent.heading + 11796480;
            if (isSpecialNode)
            {
                ra += 11796480;
            }
            node.setOrientation(Engine.fixedToFloat(ra), 0, 1, 0);

            // Pitch about x and then negated roll about z are applied with preRotate on top of the
            // heading.
            node.preRotate(Engine.fixedToFloat(agent.pitch), 1, 0, 0);
            node.preRotate(-Engine.fixedToFloat(agent.roll), 0, 0, 1);

        }
        agent = this.level.getNext(agent);
    }

    if (this.gameState.isActive())
    {
        this.passengerNode.setRenderingEnable(true);
    }
}

/**
 * Renders one frame: updates the visible tiles and entities, draws the
 * 3D scene and then the HUD on top of it.
 */
public final void render(ClipGraphics g)
{
    // The swap comes first, so nextBuffer holds last frame's cells and nodes while currentBuffer
    // is refilled for this frame.
    NodeSlots inter;
    inter = currentBuffer;
    currentBuffer = nextBuffer;
    nextBuffer = inter;
    viewRadius = 393216;
    // Visibility reaches three quarters of viewDistance; e.g. 81920 gives 61440.
    level.map.castVisibility(cameraX + 32768, cameraZ + 32768, viewAngle, viewDistance - (viewDistance >> 2), viewRadius, currentBuffer);
    syncTileBuffers(currentBuffer, nextBuffer);
    boolean enable = gameState.timeLeft > 0;
    if (enable != hasPassengers)
    {
        updateFareMarkers();
    }
    hasPassengers = enable;

    // update tiles
    refreshEntityNodes();
    // Runs after refreshEntityNodes, so entities woken this frame are placed in the same frame.
    updateEntityNodes();
    updateArrow();


    // The road band scrolls with viewAngle and is drawn at three offsets one band width apart, so
    // copies cover both sides of the shifted one.
    int qx = (Engine.fixedDiv(Engine.fixedMul(roadBand.getWidth() << 16, viewAngle), 411775) >> 16);
    g.drawImage(this.roadBand, qx, horizon.getHeight());
    g.drawImage(this.roadBand, qx - roadBand.getWidth(), horizon.getHeight());
    g.drawImage(this.roadBand, qx + roadBand.getWidth(), horizon.getHeight());

    Rect flat = new Rect();
    flat.setBounds(0, this.roadBand.getHeight() + horizon.getHeight(), getScreenWidth(), getScreenHeight());
    // Everything below the band is filled grey before the 3D pass.
    g.fillRect(flat, 0xcccccc);

    if (needsProjection)
    {
        viewport.setBounds(0, horizon.getHeight(), getScreenWidth(), getScreenHeight());

        aspectRatio = (float) viewport.width / viewport.height;

        Camera camera = world.getActiveCamera();
        camera.getProjection(projection);
        // Only the field of view is replaced (55); the aspect comes from the viewport, and the
        // near and far planes are fixed at 0.25 and 64.
        projection[0] = 55;
        camera.setPerspective(projection[0],
                               aspectRatio,
                               0.25f,
                               64);

        needsProjection = false;
    }

    // render in world coordinates
    this.graphics3D.bindTarget(g.graphics, true, 0);
    this.graphics3D.setViewport(viewport.left, viewport.top, viewport.width, viewport.height);
    // initLevel turns off colour clearing on the background, so this pass draws over the band and
    // grey fill instead of erasing them.
    this.graphics3D.render(this.world);
    this.graphics3D.releaseTarget();

    // The horizon is tiled across the top after the 3D pass, so it covers anything the scene drew
    // there.
    if (this.horizon != null)
    {
        for (int xw = 0; xw < getScreenWidth(); xw += horizon.getWidth())
        {
            g.drawImage(this.horizon, xw, 0);
        }
    }
    g.drawImage(this.timerIcon, getScreenWidth() - this.timerIcon.getWidth(), 0);

    // speed gauge needle, 19 pixels long in 16.16 fixed point
    int needleLength = 1245184;
    g.drawImage(ringIcon, getScreenWidth() - ringIcon.getWidth(), getScreenHeight() - ringIcon.getHeight());

    // The needle angle falls linearly with speed: 205887 at rest down to 102943 at full speed.
    int needleAngle = 205887 - Engine.fixedMul(Engine.fixedDiv(this.level.vehicle.getSpeedScale(), this.level.vehicle.getMaxSpeedScale()), 102944);
    // The pivot is 4 pixels in from the bottom-right corner; the two extra lines, each one pixel
    // off, thicken the needle.
    int needleX = (Engine.fixedMul(Engine.cos(needleAngle), needleLength) >> 16) + getScreenWidth() - 4;
    int needleY = getScreenHeight() - (Engine.fixedMul(Engine.sin(needleAngle), needleLength) >> 16) - 4;
    g.drawLine(getScreenWidth() - 4, getScreenHeight() - 4, needleX, needleY, 0xffff0000);
    g.drawLine(getScreenWidth() - 4 - 1, getScreenHeight() - 4, needleX, needleY, 0xffff0000);
    g.drawLine(getScreenWidth() - 4, getScreenHeight() - 4 - 1, needleX, needleY, 0xffff0000);

    // draw countdown
    if (this.gameState.gameType != 2)
    {
        // maxTime is in milliseconds, and minutes appear only from 60 seconds; e.g. 75000 gives
        // "1:15" and 7000 gives "07".
        int timeLeft = (this.gameState.maxTime / 1000);
        if (timeLeft < 0)
        {
            timeLeft = 0;
        }
        String strTime = "";
        if (timeLeft >= 60)
        {
            strTime += (timeLeft / 60) + ":";
            timeLeft %= 60;
        }
        if (timeLeft < 10)
        {
            strTime += "0";
        }
        strTime += timeLeft;
        // Below 10 seconds the time is drawn red only while maxTime % 1000 is under 500, so it
        // blinks.
        if (this.gameState.maxTime >= 10000)
        {
            TextRenderer.drawText(g, strTime, 0, 0, 0xFFFF00);
        }
        else if ((this.gameState.maxTime % 1000) < 500)
        {
            TextRenderer.drawText(g, strTime, 0, 0, 0xff0000);
        }
    }

    // draw countdown
    if (this.gameState.timeLeft > 1)
    {
        // Same blinking rule for timeLeft: yellow from 5000 up, red only in the half second below
        // 500 after that.
        if (this.gameState.timeLeft >= 5000)
        {
            TextRenderer.drawText(g, Integer.toString(this.gameState.timeLeft / 1000), 2, getScreenHeight() - this.passengerFont.lineHeight, 0xFFFF00);
        }
        else if ((this.gameState.timeLeft % 1000) < 500)
        {
            TextRenderer.drawText(g, Integer.toString(this.gameState.timeLeft / 1000), 2, getScreenHeight() - this.passengerFont.lineHeight, 0xff0000);
        }
        if (this.gameState.message != null)
        {
            TextRenderer.drawText(g, this.gameState.message, 0, horizon.getHeight(), 0xFFFF00);
        }
    }
    else if (this.gameState.gameType == 2 && this.gameState.message != null)
    {
        TextRenderer.drawText(g, this.gameState.message, 0, horizon.getHeight(), 0xFFFF00);
    }

    drawNumber(g, gaugeIcon, getScreenWidth() - 34, 4, this.gameState.displayScore);
    drawNumber(g, distanceMeter, getScreenWidth() - 39, 34, this.gameState.displayFare);

    // While countdown is positive, the sprite sequence is chosen by rank and drawn centred, two
    // sprite heights above the bottom.
    if (this.gameState.countdown > 0)
    {
        this.speedometer.setSequence((byte) this.gameState.rank);
        this.speedometer.draw(g, (getScreenWidth() - this.speedometer.getWidth()) >> 1, getScreenHeight() - (this.speedometer.getHeight() << 1));
    }
    // Mode 7 shows string 150 centred on the screen.
    if (this.gameState.mode == 7)
    {
        String centerText = Engine.getString(150);
        TextRenderer.drawText(g, centerText, (getScreenWidth() - this.speedFont.measureWidth(centerText)) >> 1, getScreenHeight() >> 1, 0xFFFF00);
    }

    // debug overlay
    if (this.debugOverlay)
    {
        int row = 0;
        int rowHeight = this.speedFont.lineHeight + 2;

        TextRenderer.drawText(g, "cell (" + (this.level.vehicle.getCarZ() >> 16) + ", " + (this.level.vehicle.getCarX() >> 16) + ")", 0, 20, 0x000000);

        row = horizon.getHeight();

        // A frame time of 0 keeps the last figures and avoids dividing by zero.
        if (game.frameTime != 0)
        {
            frameTimeMs = game.frameTime;
            framesPerSecond = 1000 / game.frameTime;
        }
        TextRenderer.drawText(g, "FPS: " + framesPerSecond + "  MSPF: " + frameTimeMs, 0, row, 0x000000);
        TextRenderer.drawText(g, "TileAlloc: " + this.tileAllocs, 0, row += rowHeight, 0x000000);
    }

    drawMessages(g);
}

/**
 * Draws a region of an image: clips to the destination rectangle and
 * draws the image offset so the source region lands inside it.
 *
 * @param g graphics context
 * @param image the image to draw
 * @param srcX source x in the image
 * @param srcY source y in the image
 * @param dstX destination x on screen
 * @param dstY destination y on screen
 * @param clipW clip width
 * @param clipH clip height
 */
private static void drawClippedImage(ClipGraphics g, Image image,
        int srcX, int srcY, int dstX, int dstY, int clipW, int clipH)
{
    // Drawing the whole image offset by the source position, clipped to the destination box, shows
    // just that region; push and pop restore the caller's clip.
    Rect clip = new Rect(dstX, dstY, clipW, clipH);
    g.pushClip();
    g.applyClip(clip);
    g.drawImage(image,
            dstX - srcX,
            dstY - srcY);
    g.popClip();
}

/**
 * Renders a number from a sheet of glyphs: the glyph at x 129 is drawn as a
 * suffix, the one at x 120 as a separator, and digits are 12 pixels wide
 * starting at x 0.
 *
 * @param g graphics context
 * @param image the glyph sheet
 * @param x x position of the suffix
 * @param y y position
 * @param value the number to render
 */
private void drawNumber(ClipGraphics g, Image image, int x, int y, int value)
{
    // draw the suffix
    drawClippedImage(g, image, 129, 0, x, y, 9, 14);
    // The separator is drawn only for six-digit values, matching the digit drawn beyond it.
    if (value >= 100000)
    {
        //  draw separator
        drawClippedImage(g, image, 120, 0, x - 9 - 36, y, 9, 14);
    }

    // draw digits individually from ones upwards
    final int numberWidth = 12;
    // From the suffix position x0: ones at x0+21, tens at x0+9 and hundreds at x0-12, which leaves
    // the suffix glyph in the 9-pixel gap between hundreds and tens. Higher digits go at x0-24 and
    // x0-36, then at x0-57, past the separator at x0-45.
    x += 9 + numberWidth;
    drawClippedImage(g, image, (value % 10) * numberWidth, 0, x, y, numberWidth, 14);
    value /= 10;
    x -= numberWidth;
    drawClippedImage(g, image, (value % 10) * numberWidth, 0, x, y, numberWidth, 14);
    value /= 10;
    x -= 21;
    drawClippedImage(g, image, (value % 10) * numberWidth, 0, x, y, numberWidth, 14);
    value /= 10;
    // Ones, tens and hundreds are always drawn, so 5 shows as 0, 0, 5; higher digits stop once the
    // remaining value is 0. E.g. 1234 draws 1 at x0-24 and stops, while 100500 still draws its
    // inner zeros.
    for (int i = 0; i < 5; i++)
    {
        x -= numberWidth;
        if (i == 2)
        {
            //  leave room for the separator
            x -= 9;
        }
        if (value == 0)
        {
            break;
        }
        drawClippedImage(g, image, (value % 10) * numberWidth, 0, x, y, numberWidth, 14);
        value /= 10;
    }
}

/**
 * Brings the entity nodes in line with the map's activation changes.
 */
public final void refreshEntities()
{
    this.refreshEntityNodes();
}

	/** Switches the passenger to the given animation and restarts its clock. */
        public final void setAnimation(int anim) {
            // Resetting animTime also restarts world time, since update passes animTime to
            // world.animate.
            animTime = 0;
            animIndex = anim;
            int t;
            // Exactly one controller gets weight 1; all seven must exist, so this is only called
            // after initLevel has loaded them.
            for (t = 0; t<7; t++)  {
                if (t == anim)
                    animControllers[t].setWeight(1.0f);
                else
                    animControllers[t].setWeight(0.0f);
            }
        }

        /** Assign a passenger to a free slot */
        public final void assignPassenger(int group)
        {
            // The first slot holding -1 wins; with both taken, the fare's stateWords[0] becomes -1
            // and it keeps its static node.
            MapAgent entity = this.level.getUnit(group);
            for (int i = 0; i < 2; i++)
            {
                if (this.waitingFares[i] == -1)
                {
                    this.waitingFares[i] = group;
                    entity.stateWords[0] = i;
                    // The node gets this fare's texture before it is shown.
                    applyTexture(group, this.passengerNodes[i]);
                    this.passengerNodes[i].setRenderingEnable(true);
                    return;
                }
            }
            entity.stateWords[0] = -1;
        }

        /**
         * A value of 0 plays the slot's run animation at weight 1 and any other value stops it;
         * fares not holding a slot are ignored.
         */
        public final void setPassengerAnimWeight(int group, int value)
        {
            int slot = this.level.getUnit(group).stateWords[0];
            if (slot >= 0 && slot < 2)
            {
                if (this.waitingFares[slot] != group)
                {
                    return;
                }
                for (int j = 0; j < 1; j++)
                {
                    if (value == 0)
                    {
                        this.passengerAnimations[slot][0].setWeight(1.0f);
                    }
                    else
                    {
                        this.passengerAnimations[slot][0].setWeight(0.0f);
                    }
                }
                return;
            }
        }

        /** Release the passenger from a held slot */
        public final void releasePassenger(int group) {
            MapAgent entity = this.level.getUnit(group);
            int slot = entity.stateWords[0];
            if ((slot >= 0) && (slot < 2) && waitingFares[slot] == group) {
                    // Must run before the slot is cleared, since setPassengerAnimWeight checks
                    // that the slot still holds this group.
                    setPassengerAnimWeight(group, -1);
                    this.waitingFares[slot] = -1;
                    this.passengerNodes[slot].setRenderingEnable(false);
            }
            entity.stateWords[0] = -1;
        }

/** 
 * Advances the animation clock and the message queue, returns the
 * passenger to animation 1 when animations 2 to 5 have finished, and
 * animates the scene.
 */
public final void update(int time) throws IOException
{
    // animTime grows by the time passed to each call, in the units of the loaded keyframe
    // durations.
    animTime += time;
    updateMessages(time);

    // Animations 2 to 5 play once: when animTime reaches the loaded duration the rider returns to
    // animation 1 and gameState is told. Other animations, including 6, are not ended here.
    switch (animIndex)
    {
        case 2:
        case 3:
        case 4:
        case 5:
            if (animTime >= animLengths[animIndex])
            {
                setAnimation(1);
                gameState.onStateChange();
            }
            break;
        default:
            break;
    }
    world.animate(animTime);
} 

/**
 * Returns the main active Camera of the scene.
 */
public final Camera getActiveCamera()
{
    return world.getActiveCamera();
}

/** Moves the scene camera to the given camera and places the arrow above it. */
public final void followCamera(Camera cam, int angle) {      
    
    float[] translate = new float[4];
    camera.getTranslation(translate);
    cam.getTranslation(translate);  
    camera.setTranslation(translate[0], translate[1], translate[2]);
    // World z and x divided by 8 give the camera's column and row in 16.16 cells, the units
    // castVisibility and updateArrow use.
    cameraX = Engine.floatToFixed(translate[2]) >> 3;
    cameraZ = Engine.floatToFixed(translate[0]) >> 3;

    float[] rotation = new float[4];
    
    cam.getOrientation(rotation);
    this.camera.setOrientation(rotation[0], rotation[1], rotation[2], rotation[3]);
        
    // The angle is turned by 180 and wrapped to at most 360; e.g. 270 becomes 90.
    angle += 180;
         
    while (angle > 360)
        angle -= 360;
             
    viewAngle = Engine.fixedMul(angle << 16, 1144);
        
    cam.getTranslation(translate);  
    // The arrow sits at the camera plus four times cameraOffset, one unit higher.
    translate[0] += Engine.fixedToFloat(this.game.cameraOffset.x << 2);
    translate[1] += Engine.fixedToFloat((this.game.cameraOffset.y << 2) + 65536);        
    translate[2] += Engine.fixedToFloat(this.game.cameraOffset.z << 2);        
    
    //  position the arrow node above the camera so rotation of the arrow will be based on the actual position of the arrow in relation to the camera
    this.arrowNode.setTranslation(translate[0], translate[1], translate[2]);
    // updateArrow's setOrientation later replaces this 18-degree x tilt, while the 0.35 scale
    // stays.
    this.arrowNode.setOrientation(18, 1.0f, 0.0f, 0.0f);
    this.arrowNode.setScale(0.35f, 0.35f, 0.35f);
}

/**
 * Copies the appearance of the first mesh of one tile model to the first
 * mesh of another (e.g. sharing road texture across road tiles).
 */
private void copyAppearance(int targetIndex, int sourceIndex)
{
    // Only top-level children are searched in both models, unlike applyAppearance; a missing model
    // or mesh leaves the target unchanged. Afterwards both meshes share one Appearance object, so
    // later changes to it reach both.
    Group source = this.tileModels[sourceIndex];
    Group target = this.tileModels[targetIndex];
    Appearance appearance = null;
    if (source == null || target == null)
    {
        return;
    }
    for (int i = 0; i < source.getChildCount(); i++)
    {
        if (source.getChild(i) instanceof Mesh)
        {
            appearance = ((Mesh) source.getChild(i)).getAppearance(0);
            break;
        }
    }
    if (appearance == null)
    {
        return;
    }
    for (int i = 0; i < target.getChildCount(); i++)
    {
        if (target.getChild(i) instanceof Mesh)
        {
            ((Mesh) target.getChild(i)).setAppearance(0, appearance);
            break;
        }
    }
}

/**
 * Gives the meshes in the target group the appearance of the first mesh
 * found in the source group.
 */
private static void applyAppearance(Group target, Group source)
{
    // The source search descends through groups as in copyGroupMeshes. In the target, each Mesh at
    // the current level gets the appearance, and a Group moves the walk into it.
    Appearance appearance = null;
    for (int i = 0; i < source.getChildCount(); i++)
    {
        if (source.getChild(i) instanceof Mesh)
        {
            appearance = ((Mesh) source.getChild(i)).getAppearance(0);
            break;
        }
        else if (source.getChild(i) instanceof Group)
        {
            source = (Group) source.getChild(i);
            i = -1;
        }
    }
    if (appearance == null)
    {
        return;
    }
    for (int i = 0; i < target.getChildCount(); i++)
    {
        if (target.getChild(i) instanceof Mesh)
        {
            ((Mesh) target.getChild(i)).setAppearance(0, appearance);
        }
        else if (target.getChild(i) instanceof SkinnedMesh)
        {
            ((SkinnedMesh) target.getChild(i)).setAppearance(0, appearance);
            break;
        }
        else if (target.getChild(i) instanceof Group)
        {
            target = (Group) target.getChild(i);
            i = -1;
        }
    }
}

/**
 * Gives the riding passenger node the texture of the given fare's
 * passenger model.
 */
public final void setRiderTexture(int cell)
{
    applyTexture(cell, this.passengerNode);
}

/**
 * Applies the texture of a fare's passenger model to the skinned mesh
 * of a passenger node.
 */
private void applyTexture(int cell, Node passenger)
{
    // The static model is chosen as in createEntityNode: group & 3 of 0 uses model 1, otherwise
    // models 23 to 25.
    Appearance appearance = null;
    MapAgent agent = this.level.getUnit(cell);
    Group model;
    if ((agent.group & 3) != 0)
    {
        model = this.buildingModels[23 + (agent.group & 3) - 1];
    }
    else
    {
        model = this.buildingModels[1];
    }
    for (int i = 0; i < model.getChildCount(); i++)
    {
        if (model.getChild(i) instanceof Mesh)
        {
            appearance = ((Mesh) model.getChild(i)).getAppearance(0);
            break;
        }
        else if (model.getChild(i) instanceof Group)
        {
            model = (Group) model.getChild(i);
            i = -1;
        }
    }
    Group node2 = (Group) passenger;
    // Only texture 0 in the passenger's skinned-mesh appearance is replaced; the rest of that
    // appearance is kept.
    for (int i = 0; i < node2.getChildCount(); i++)
    {
        if (node2.getChild(i) instanceof SkinnedMesh)
        {
            Appearance apr = ((SkinnedMesh) node2.getChild(i)).getAppearance(0);
            apr.setTexture(0, appearance.getTexture(0));
            break;
        }
        else if (node2.getChild(i) instanceof Group)
        {
            node2 = (Group) node2.getChild(i);
            i = -1;
        }
    }
}

/**
 * Creates a new mesh node for the tile at the given map cell.
 */
private Node createTileNode(int cell)
{
    // Tile value layout: low 7 bits are the kind, bits 7 and 8 the quarter turns, bits 9 to 14 the
    // height in 2-unit steps; a value of 0 means no tile.
    int idx;
    if (((idx = level.map.getTile(cell)) != 0) && ((idx & 127) < 80))
    {
        Group node1 = tileModels[(idx & 127)];
        Mesh mesh = null;

        Mesh newMesh;
        Transformable newMeshTransform;
        int rotation;

        for (int i = 0; i < node1.getChildCount(); i++)
        {
            if (node1.getChild(i) instanceof Mesh)
            {
                mesh = (Mesh) node1.getChild(i);
                newMesh = new Mesh(mesh.getVertexBuffer(), mesh.getIndexBuffer(0), mesh.getAppearance(0));
                // Only track cells get perspective-correct texturing.
                if (level.map.isTrackCell(cell))
                {
                    newMesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(true);
                }
                else
                {
                    newMesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
                }
                newMeshTransform = attachNode(newMesh, world);
                // The row sets world x and the column world z, 8 units per cell; e.g. cell 385
                // (row 3, column 1) at height 1 is placed at (24, 2, 8).
                newMeshTransform.setTranslation(8 * (cell >> 7), 2 * ((idx >> 9) & 0x3F), 8 * (cell & 127));
                // Scaled to 101%, so neighbouring tiles overlap slightly.
                newMeshTransform.setScale(1.01f, 1.01f, 1.01f);

                // Quarter turns 0 to 3 give 270, 360, 90 and 180 degrees.
                rotation = (270 + 90 * ((idx >> 7) & 3));
                if (rotation > 360)
                {
                    rotation -= 360;
                }
                if (rotation != 0)
                {
                    newMeshTransform.setOrientation(rotation, 0, 1, 0);  //rotation in y axis
                }
                return (Node) newMeshTransform;
            }
        }
    }
    return null;
}

/**
 * Creates the ground mesh node placed under fence, wall and ramp tiles.
 */
private Node createGroundNode(int cell)
{
    // Guardrail, brick and fence kinds and their corners get a grass tile under them and kind 76 a
    // straight road; any other kind gets none.
    Group parent;
    int idx;
    if (((idx = level.map.getTile(cell)) != 0) && ((idx & 127) < 80))
    {
        parent = null;
        
        switch (idx & 127)
        {
            case 18: //guardrail
            case 19: //guardrail corner
            case 22: //brick
            case 23: //brick corner
            case 24: //fence
            case 25: //fence corner
                parent = tileModels[0];
                break;
            case 76: //ramp
                parent =  tileModels[2];
                break;
            default:
                return null;
        }

        Group node1 = parent;
        Mesh mesh = null;

        Mesh newMesh;
        Transformable newMeshTransform;
        int rotation;

        for (int i = 0; i < node1.getChildCount(); i++)
        {
            if (node1.getChild(i) instanceof Mesh)
            {
                mesh = (Mesh) node1.getChild(i);
                newMesh = new Mesh(mesh.getVertexBuffer(), mesh.getIndexBuffer(0), mesh.getAppearance(0));
                if (level.map.isTrackCell(cell))
                {
                    newMesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(true);
                }
                else
                {
                    newMesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
                }
                newMeshTransform = attachNode(newMesh, world);
                newMeshTransform.setTranslation(8 * (cell >> 7), 2 * ((idx >> 9) & 0x3F), 8 * (cell & 127));
                newMeshTransform.setScale(1.01f, 1.01f, 1.01f);

                rotation = (270 + 90 * ((idx >> 7) & 3));
                // The ramp's ground is turned a further 180 degrees; e.g. quarter turn 0 gives 90.
                if ((idx & 127) == 76)
                {
                    rotation -= 180;
                }
                if (rotation > 360)
                {
                    rotation -= 360;
                }
                if (rotation != 0)
                {
                    newMeshTransform.setOrientation(rotation, 0, 1, 0);  //rotation in y axis
                }
                return (Node) newMeshTransform;
            }
        }
    }
    return null;
}

/**
 * Loads the scene resources step by step; each call does one step.
 *
 * @return true once everything has been loaded
 */
public final boolean initLevel(UnitMap level) throws IOException
{
    //init level
    this.level = level; 
    // Screens wider than 300 pixels see farther.
    if (getScreenWidth() <= 300)
    {
        viewDistance = 81920;
    }
    else
    {
        viewDistance = 114688;
    }

    this.cameraHeading = 0;

    // First stage: world, background, camera, default taxi and arrow, then return.
    if (world == null)
    {
        world = new World();
        
        /*----------Scene----------*/

        Background background = new Background();
        // Colour clearing is off so render's 2D backdrop survives the 3D pass; depth is still
        // cleared.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        world.setBackground(background);

        /*----------Camera----------*/

        camera = new Camera();
        world.addChild(camera);
        world.setActiveCamera(camera);

        /*----------Taxi----------*/

        World taxi = loadWorld(taxiModelPaths[0]);

        camera.setTranslation(16.0f, 0.0f, 16.0f);
        camera.setScale(1.0f, 1.0f, 1.0f);
        camera.setOrientation(18.0f, 0.0f, 1.0f, 0);

        taxiNode = attachNode(taxi, world);

        taxiNode.setTranslation(0.0f, 0.0f, 0.0f);
        taxiNode.setOrientation(90.0f, 0.0f, 1.0f, 0.0f);

        brakeLightNode = attachNode(loadWorld(brakeLightModelPaths[0]), world);

        shadowNode = attachNode(loadWorld(shadowModelPaths[0]), world);

        /*----------Arrow----------*/       

        arrowNode = attachNode(loadWorld("/arrow.m3g"), world);

        return false;
    }
    int x;
    
    int loadedCount = 0;

    // One image or sprite per call, in this order; loadedCount becomes 1 only once all are
    // present, which lets the call go on.
    if (timerIcon == null)
    {
        timerIcon = Engine.loadImage(518, false);
    }
    else if (ringIcon == null)
    {
        ringIcon = Engine.loadImage(519, false);
    }
    else if (roadBand == null)
    {
        roadBand = Engine.loadImage(517, false);
    }
    else if (gaugeIcon == null)
    {
        gaugeIcon = Engine.loadImage(514, false);
    }
    else if (distanceMeter == null)
    {
        distanceMeter = Engine.loadImage(515, false);
    }
    else if (speedometer == null)
    {
        speedometer = Engine.loadSprite(512, -1, 513, true);
    }
    else if (horizon == null)
    {
        horizon = Engine.loadImage(516, false);
    }
    else
    {
        loadedCount = 1;
    }

    if (loadedCount == 0)
    {
        return false;
    }

    String[] modelPaths = new String[80];

    modelPaths[0] = "/Grass.m3g";
    modelPaths[1] = "/RoadPlain.m3g";
    modelPaths[2] = "/RoadStraight.m3g";
    modelPaths[3] = "/Sidewalk_Wide.m3g";
    modelPaths[4] = "/Sidewalk_Wide_90.m3g";
    modelPaths[5] = "/Sidewalk_Wide_2m.m3g";
    modelPaths[6] = "/RoadCorner.m3g";
    modelPaths[7] = "null";
    modelPaths[8] = "null";
    modelPaths[9] = "null";
    modelPaths[10] = "/RoadHill_2m.m3g";
    modelPaths[11] = "/RoadHill_2m_Mirror.m3g";
    modelPaths[12] = "/RoadRamp_2m.m3g";
    modelPaths[13] = "/RoadRamp_2m_Mirror.m3g";
    modelPaths[14] = "/RoadHill_4m.m3g";
    modelPaths[15] = "/RoadHill_4m_Mirror.m3g";
    modelPaths[16] = "/RoadRamp_4m.m3g";
    modelPaths[17] = "/RoadRamp_4m_Mirror.m3g";
    modelPaths[18] = "/GuardRail.m3g";
    modelPaths[19] = "/GuardRailCorner.m3g";
    modelPaths[20] = "/GuardRail_2m.m3g";
    modelPaths[21] = "/GuardRail_2m_Mirror.m3g";
    modelPaths[22] = "/Wall_Brick.m3g";
    modelPaths[23] = "/Wall_BrickCorner.m3g";
    modelPaths[24] = "/Fence.m3g";
    modelPaths[25] = "/FenceCorner.m3g";
    modelPaths[26] = "/Hill.m3g";
    modelPaths[27] = "null";
    modelPaths[28] = "/Path.m3g";
    modelPaths[29] = "/Cliff.m3g";
    modelPaths[30] = "/CliffStart.m3g";
    modelPaths[31] = "/CliffEnd.m3g";
    modelPaths[32] = "/Beach_Sand.m3g";
    modelPaths[33] = "/Beach_Transition.m3g";
    modelPaths[34] = "/Beach_Water.m3g";
    modelPaths[35] = "/stairs_2m.m3g";
    modelPaths[36] = "/Building06.m3g";
    modelPaths[37] = "/Building07.m3g";
    modelPaths[38] = "/Building08.m3g";
    modelPaths[39] = "/Building04.m3g";
    modelPaths[40] = "/Building10.m3g";
    modelPaths[41] = "/Building03.m3g";
    modelPaths[42] = "/Building01.m3g";
    modelPaths[43] = "/Building09.m3g";
    modelPaths[44] = "/Building05.m3g";
    modelPaths[45] = "/Building02.m3g";
    modelPaths[46] = "/Building06Corner.m3g";
    modelPaths[47] = "/Building06Side.m3g";
    modelPaths[48] = "/Building06Roof.m3g";
    modelPaths[49] = "/Building07Corner.m3g";
    modelPaths[50] = "/Building07Side.m3g";
    modelPaths[51] = "/Building07Roof.m3g";
    modelPaths[52] = "/Building08Corner.m3g";
    modelPaths[53] = "/Building08Side.m3g";
    modelPaths[54] = "/Building08Roof.m3g";
    modelPaths[55] = "/Building04Corner.m3g";
    modelPaths[56] = "/Building04Side.m3g";
    modelPaths[57] = "/Building04Roof.m3g";
    modelPaths[58] = "/Building10Corner.m3g";
    modelPaths[59] = "/Building10Side.m3g";
    modelPaths[60] = "/Building10Roof.m3g";
    modelPaths[61] = "/Building03Corner.m3g";
    modelPaths[62] = "/Building03Side.m3g";
    modelPaths[63] = "/Building03Roof.m3g";
    modelPaths[64] = "/Building01Corner.m3g";
    modelPaths[65] = "/Building01Side.m3g";
    modelPaths[66] = "/Building01Roof.m3g";
    modelPaths[67] = "/Building09Corner.m3g";
    modelPaths[68] = "/Building09Side.m3g";
    modelPaths[69] = "/Building09Roof.m3g";
    modelPaths[70] = "/Building05Corner.m3g";
    modelPaths[71] = "/Building05Side.m3g";
    modelPaths[72] = "/Building05Roof.m3g";
    modelPaths[73] = "/Building02Corner.m3g";
    modelPaths[74] = "/Building02Side.m3g";
    modelPaths[75] = "/Building02Roof.m3g";
    modelPaths[76] = "/RampTruckLow.m3g";
    modelPaths[77] = "/trolleyTracksStraight.m3g";
    modelPaths[78] = "/trolleyTracks_4m.m3g";
    modelPaths[79] = "/Road90.m3g";

    // load one tile model per call
    for (x = 0; x < 80; x++)
    {
        // Each call loads the first missing tile model and returns. Placeholder entries load as
        // null and are skipped, and they are tried again on every later call.
        if (tileModels[x] == null)
        {
            tileModels[x] = loadWorld(modelPaths[x]);
            if (tileModels[x] != null)
            {
                return false;
            }
        }
    }

    // road slopes and curves share the straight road's appearance
    copyAppearance(10, 2);
    copyAppearance(11, 2);
    copyAppearance(12, 2);
    copyAppearance(13, 2);
    copyAppearance(14, 2);
    copyAppearance(15, 2);
    copyAppearance(16, 2);
    copyAppearance(17, 2);
    copyAppearance(79, 2);

    // building parts share their building's appearance
    copyAppearance(46, 36);
    copyAppearance(47, 36);
    copyAppearance(48, 36);

    copyAppearance(49, 37);
    copyAppearance(50, 37);
    copyAppearance(51, 37);

    copyAppearance(52, 38);
    copyAppearance(53, 38);
    copyAppearance(54, 38);

    copyAppearance(55, 39);
    copyAppearance(56, 39);
    copyAppearance(57, 39);

    copyAppearance(58, 40);
    copyAppearance(59, 40);
    copyAppearance(60, 40);

    copyAppearance(61, 41);
    copyAppearance(62, 41);
    copyAppearance(63, 41);

    copyAppearance(64, 42);
    copyAppearance(65, 42);
    copyAppearance(66, 42);

    copyAppearance(67, 43);
    copyAppearance(68, 43);
    copyAppearance(69, 43);

    copyAppearance(70, 44);
    copyAppearance(71, 44);
    copyAppearance(72, 44);

    copyAppearance(73, 45);
    copyAppearance(74, 45);
    copyAppearance(75, 45);

    // Corners share the straight piece's appearance, cliff ends the cliff's, beach edges the
    // sand's, sidewalk variants the wide sidewalk's and the hill the grass's. The whole block runs
    // again on every later call, and reassigning the same appearance changes nothing.
    copyAppearance(19, 18);
    copyAppearance(21, 20);
    copyAppearance(23, 22);
    copyAppearance(25, 24);
    copyAppearance(26, 0);

    copyAppearance(30, 29);
    copyAppearance(31, 29);
    copyAppearance(33, 32);
    copyAppearance(34, 32);
    copyAppearance(4, 3);
    copyAppearance(5, 3);
    //train tracks
    copyAppearance(78, 77);

    String[] bldgModelPaths = new String[43];

    bldgModelPaths[0] = "null";
    bldgModelPaths[1] = "/pasngr_01_static.m3g";
    bldgModelPaths[2] = "/Goal.m3g";
    bldgModelPaths[3] = "null";
    bldgModelPaths[4] = "/Car01.m3g"; // Obstacles
    bldgModelPaths[5] = "/Car_Van.m3g";                   // Obstacles
    bldgModelPaths[6] = "null";
    bldgModelPaths[7] = "null";
    bldgModelPaths[8] = "null";
    bldgModelPaths[9] = "null";
    bldgModelPaths[10] = "null";
    bldgModelPaths[11] = "null";
    bldgModelPaths[12] = "/Goal_Flag.m3g";
    bldgModelPaths[13] = "null";
    bldgModelPaths[14] = "null";
    bldgModelPaths[15] = "null";
    bldgModelPaths[16] = "null";
    bldgModelPaths[17] = "null";
    bldgModelPaths[18] = "null";
    bldgModelPaths[19] = "null";
    bldgModelPaths[20] = "null";
    bldgModelPaths[21] = "null";
    bldgModelPaths[22] = "null";
    bldgModelPaths[23] = "/pasngr_02_static.m3g";
    bldgModelPaths[24] = "/pasngr_03_static.m3g";
    bldgModelPaths[25] = "/pasngr_04_static.m3g";
    bldgModelPaths[26] = "/FareMarkerRing_Red.m3g";
    bldgModelPaths[27] = "/FareMarkerRing_Orange.m3g";
    bldgModelPaths[28] = "/FareMarkerRing_Yellow.m3g";
    bldgModelPaths[29] = "/FareMarkerRing_GreenYellow.m3g";
    bldgModelPaths[30] = "/FareMarkerRing_Green.m3g";
    bldgModelPaths[31] = "/FareMarkerDollar_Red.m3g";
    bldgModelPaths[32] = "/FareMarkerDollar_Orange.m3g";
    bldgModelPaths[33] = "/FareMarkerDollar_Yellow.m3g";
    bldgModelPaths[34] = "/FareMarkerDollar_GreenLight.m3g";
    bldgModelPaths[35] = "/FareMarkerDollar_Green.m3g";
    bldgModelPaths[36] = "null";
    bldgModelPaths[37] = "null";
    bldgModelPaths[38] = "null";
    bldgModelPaths[39] = "null";
    bldgModelPaths[40] = "null";
    bldgModelPaths[41] = "null";
    bldgModelPaths[42] = "null";
       
    // Building models load one per call, like tile models; placeholders return null and never stop
    // the loop.
    loadedCount = 0;
    for (x = 0; x < 43; x++)
    {  	
        if (this.buildingModels[x] == null)
        {
            buildingModels[x] = loadWorld(bldgModelPaths[x]);	            	           
            if (this.buildingModels[x] != null)
            {
                loadedCount++;
            }
            if (loadedCount > 0)
            {
                return false;
            }
        }
    }

    // One slot per map entry, indexed by the same number passed to getUnit.
    if (this.entityNodes == null)
    {
        this.entityNodes = new Node[this.level.map.entryCount];
    }

    for (x = 0; x < this.level.map.entryCount; x++)
    {
        if (this.entityNodes[x] == null)
        {
            this.entityNodes[x] = this.createEntityNode(this.level.getUnit(x));
            if (this.entityNodes[x] != null)
            {
                // Nodes are built attached and then detached; refreshEntityNodes attaches them
                // when their entity wakes. Entries that give no node stay null and are tried again
                // on later calls.
                this.world.removeChild(this.entityNodes[x]);
                return false;
            }
        }
    }

    // build tile node cache; cell 0 temporarily holds each tile kind
    int pos;
    int saved;
    for (x = 0; x < 80; x++)
    {
        // One tile kind per call, and a count of 25 marks a kind as done. Cell 0 is borrowed with
        // value 0x200 | x, which is nonzero even for kind 0 and sets height 1, and it is restored
        // afterwards.
        if (this.tileCacheCount[x] != 25)
        {
            this.tileCacheCount[x] = 25;
            this.tileCacheHighWater[x] = 0;
            saved = this.level.map.getTile(0);
            this.level.map.setTile(0, 0x200 | x);
            for (pos = 0; pos < tileCacheSizes[x]; pos++)
            {
                // Slots fill from 24 downward, so prebuilt nodes sit at the top of the stack and
                // the lower slots stay null.
                this.tileNodeCache[x][24 - pos] = this.createTileNode(0);
                if (this.tileNodeCache[x][24 - pos] != null)
                {
                    this.world.removeChild(this.tileNodeCache[x][24 - pos]);
                    
                    // A kind with a ground piece is cached as a Group. Both children move down 2
                    // to undo the height-1 placement and lose their turns (the ramp's ground keeps
                    // 180), so the group transform set in acquireTileNode places the whole tile.
                    Node groundNode = createGroundNode(0);	// adds the ground under guardrails / etc
                    if (groundNode != null)
                    {
                        Group group = new Group();

                        this.world.removeChild(groundNode);

                        groundNode.translate(0, -2, 0);
                        this.tileNodeCache[x][24 - pos].translate(0, -2, 0);

                        float rotation = 0;
                        if (x == 76)
                        {
                            rotation = 180;
                        }
                        groundNode.setOrientation(rotation, 0, 1, 0);
                        this.tileNodeCache[x][24 - pos].setOrientation(0, 0, 1, 0);

                        group.addChild(groundNode);
                        group.addChild(this.tileNodeCache[x][24 - pos]);

                        this.tileNodeCache[x][24 - pos] = group;
                    }
                }
            }
            this.level.map.setTile(0, saved);
            return false;
        }
    }

    // Rider node, scaled like fares; its seven animations load over the next two calls.
    if (this.passengerNode == null)
    {
        this.passengerNode = attachNode(loadWorld("/passenger.m3g"), this.world);
        this.passengerNode.setScale(0.42f, 0.42f, 0.42f);
    }

    if (this.animControllers[0] == null)
    {
        this.animControllers[0] = new AnimationController();
        this.animLengths[0] = loadAnimation("/run.m3g", (Group) this.passengerNode, this.animControllers[0]);     //Run

        this.animControllers[1] = new AnimationController();
        this.animLengths[1] = loadAnimation("/ride.m3g", (Group) this.passengerNode, this.animControllers[1]);   //Ride

        this.animControllers[2] = new AnimationController();
        this.animLengths[2] = loadAnimation("/jumpIn.m3g", (Group) this.passengerNode, this.animControllers[2]); //Jump in

        return false;
    }
    else if (this.animControllers[3] == null)
    {
        this.animControllers[3] = new AnimationController();
        this.animLengths[3] = loadAnimation("/jumpIn_L.m3g", (Group) this.passengerNode, this.animControllers[3]);

        this.animControllers[4] = new AnimationController();
        this.animLengths[4] = loadAnimation("/getOut_good.m3g", (Group) this.passengerNode, this.animControllers[4]); //Get out (good)

        this.animControllers[5] = new AnimationController();
        this.animLengths[5] = loadAnimation("/getOut_bad.m3g", (Group) this.passengerNode, this.animControllers[5]);   //Get out (bad)

        this.animControllers[6] = new AnimationController();
        this.animLengths[6] = loadAnimation("/getOut_badStart.m3g", (Group) this.passengerNode, this.animControllers[6]); //Get out (start of bad)

        /* Reset animation */
        this.setAnimation(0);
        // Animation 4 is left active after the reset to 0.
        this.setAnimation(4);
        return false;
    }

    // Each waiting-slot node loads in its own call: hidden, with only the run animation at weight
    // 0, and with its slot marked free.
    for (x = 0; x < 2; x++)
    {
        if (this.passengerNodes[x] == null)
        {
            this.passengerNodes[x] = attachNode(loadWorld("/passenger.m3g"), world);
            this.passengerNodes[x].setScale(0.42f, 0.42f, 0.42f);
            this.passengerNodes[x].setRenderingEnable(false);
            this.passengerAnimations[x][0] = new AnimationController();
            this.loadAnimation("/run.m3g", (Group) this.passengerNodes[x], this.passengerAnimations[x][0]);     //Run
            this.passengerAnimations[x][0].setWeight(0.0f);

            this.waitingFares[x] = -1;
            return false;
        }
    }

    // Fonts load on the final call, the one that returns true.
    this.passengerFont = Engine.loadFont(260, -1, 262, true);
    this.speedFont = Engine.loadFont(261, -1, 262, true);

    return true;
}

/**
 * Takes a node for the tile at the given map cell from the tile cache,
 * creating one when the cached slot is empty.
 */
private Node acquireTileNode(int mapIndex)
{
    // Pops the top node of this kind's stack; an empty stack (count 0) gives no node, so the tile
    // is not drawn.
    int tileIndex;
    int tileKind = (tileIndex = this.level.map.getTile(mapIndex)) & 127;

    if (tileIndex != 0 && tileKind < 80)
    {
        if (this.tileCacheCount[tileKind] <= 0)
        {
            return null;
        }
        Node node = this.tileNodeCache[tileKind][--this.tileCacheCount[tileKind]];
        // Used count is 25 minus the stack top; e.g. a top of 20 means 5 nodes are out.
        if (this.tileCacheHighWater[tileKind] < 25 - this.tileCacheCount[tileKind])
        {
            this.tileCacheHighWater[tileKind] = 25 - this.tileCacheCount[tileKind];
        }
        // An empty slot means the prebuilt nodes have run out. createTileNode builds a new node,
        // already attached and placed, and it is stored in the slot so it can be reused after
        // release.
        if (node == null)
        {
            node = this.createTileNode(mapIndex);
            if (node != null)
            {
                this.tileNodeCache[tileKind][this.tileCacheCount[tileKind]] = node;
            }
            this.tileAllocs++;
            this.tileAllocsTotal++;
            return node;
        }
        // A cached node is attached and given this cell's position and turn, with the same layout
        // as createTileNode.
        Transformable transform = attachNode(node, this.world);
        transform.setTranslation(8 * (mapIndex >> 7), 2 * ((tileIndex >> 9) & 0x3F), 8 * (mapIndex & 127));

        int rotate = (270 + 90 * ((tileIndex >> 7) & 3));
        if (rotate > 360)
        {
            rotate -= 360;
        }
        transform.setOrientation(rotate, 0, 1, 0);
        return (Node) transform;
    }
    return null;
}

/**
 * Detaches a tile node from the scene and returns it to the tile cache.
 */
private void releaseTileNode(Node node, int mapIndex)
{
    if (node == null)
    {
        return;
    }
    // The kind is read from the map again, so a cell's tile must not change while its node is out,
    // or the node lands in another kind's stack.
    int tileIndex = this.level.map.getTile(mapIndex) & 127;
    this.world.removeChild(node);
    this.tileNodeCache[tileIndex][this.tileCacheCount[tileIndex]++] = node;
}

/**
 * Replaces the taxi, brake light and shadow models with the ones for
 * the current taxi.
 * @throws java.io.IOException
 */
public final void reloadTaxi() throws IOException
{
    if (this.taxiNode != null)
    {
        this.world.removeChild(this.taxiNode);
        this.taxiNode = null;
    }
    if (this.brakeLightNode != null)
    {
        this.world.removeChild(this.brakeLightNode);
        this.brakeLightNode = null;
    }
    if (this.shadowNode != null)
    {
        this.world.removeChild(this.shadowNode);
        this.shadowNode = null;
    }

    // difficulty picks the model set and must be 0 to 3 to index the four-entry path arrays.
    int carType = this.level.vehicle.difficulty;

    this.taxiNode = attachNode(loadWorld(taxiModelPaths[carType]), this.world);

    this.taxiNode.setTranslation(0.0f, 0.0f, 0.0f);
    this.taxiNode.setOrientation(90.0f, 0.0f, 1.0f, 0.0f);

    this.brakeLightNode = attachNode(this.loadWorld(brakeLightModelPaths[carType]), this.world);

    // The brake lights take the taxi's appearance.
    applyAppearance((Group) this.brakeLightNode, (Group) this.taxiNode);

    this.shadowNode = attachNode(this.loadWorld(shadowModelPaths[carType]), this.world);
}

/**
 * Loads the animation tracks of a file, binds them to the controller and
 * to the target's nodes whose user ids are stored in the tracks.
 *
 * @return the duration of the first track's keyframe sequence
 */
private int loadAnimation(String path, Group target, AnimationController ctrl) throws IOException
{
    Object3D[] objects;

    if ((objects = loadObjects(path)) == null)
    {
        System.out.println("ERROR:  Load of " + path + " FAILED -------------------");
        return 0;
    }
    for (int i = 0; i < objects.length; i++)
    {
        if (objects[i] instanceof AnimationTrack)
        {
            AnimationTrack track = (AnimationTrack) objects[i];

            track.setController(ctrl);

            // A track's target comes from its user object: a Hashtable whose entry under key
            // 134217727 is a byte array. Its first four bytes, made unsigned, form a little-endian
            // user id; e.g. bytes 5, 1, 0, 0 give 5 + 256 = 261, and target.find(261) receives the
            // track.
            Hashtable ht = (Hashtable) track.getUserObject();
            byte[] guid = (byte[]) ht.get(new Integer(134217727));
            int n1 = guid[0];  if (n1 < 0) { n1 += 256; }
            int n2 = guid[1];  if (n2 < 0) { n2 += 256; }
            int n3 = guid[2];  if (n3 < 0) { n3 += 256; }
            int n4 = guid[3];  if (n4 < 0) { n4 += 256; }
            int id = n1 | (n2 << 8) | (n3 << 16) | (n4 << 24);
            Object3D node = target.find(id);
            node.addAnimationTrack(track);
        }
    }
    // The length comes from objects[0], so the file's first object must be an AnimationTrack.
    return ((AnimationTrack) objects[0]).getKeyframeSequence().getDuration();
}

private static Object3D[] loadObjects(String path) throws IOException
{
    // A garbage collection is requested before each load.
    System.gc();
    return Loader.load(path);
}

private World loadWorld(String path) throws IOException
{
    Object3D[] objects;
    World loaded = null;

    // Every placeholder is the same "null" literal, and Java interns string literals, so the
    // reference comparison matches them.
    if (path == "null")
    {
        return null;
    }
    try
    {
        objects = loadObjects(path);
        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i] instanceof World)
            {
                loaded = (World) objects[i];
                break;
            }
        }
    }
    catch (IOException ex)
    {
        System.out.println("WARNING:  Load of " + path + " failed!");
        throw ex;
    }
    return loaded;
}

/**
 * Adds a node to the target group; a World is replaced by a Group holding
 * its children except cameras and lights.
 */
private static Node attachNode(Node node, Group target)
{
    // M3G does not allow a World under another Group, so its children move into a new Group that
    // carries its user id. Each child is removed first because a node may have only one parent,
    // and cameras and lights are dropped.
    if (node instanceof World)
    {
        World world = (World) node;
        Group group = new Group();
        group.setUserID(world.getUserID());
        while (world.getChildCount() > 0)
        {
            Node grandChild = world.getChild(0);
            world.removeChild(grandChild);
            if (!(grandChild instanceof Camera || grandChild instanceof Light))
            {
                group.addChild(grandChild);
            }
        }
        target.addChild(group);
        return group;
    }
    else
    {
        target.addChild(node);
        return node;
    }
}

/**
 * Visible-cell sets swapped by render; syncTileBuffers and containsTile rely on their descending
 * key order.
 */
private NodeSlots[] tileBuffers;
private NodeSlots currentBuffer;
private NodeSlots nextBuffer;
/**
 * Entity nodes indexed by group; an entry is null until its node is built.
 */
private Node[] entityNodes;

private int viewDistance;

// internal queue for text messages
public final void showMessage(String msg, int duration, int line)
{
    int id = -1;

    if (line == 0)
    {
        int min = 0;
        // pick the slot closest to expiring
        for (int i = 0; i < 3; i++)
        {
            if (this.messageTimers[i] < min || id == -1)
            {
                id = i;
                min = this.messageTimers[i];
            }
        }
    }
    else
    {
        id = 2 + line;
    }
    if (id == -1)
    {
        return;
    }
    // setup parameter block
    this.messageTimers[id] = duration;
    this.messageTexts[id] = msg;

    // update layout according to slot type
    id <<= 2;
    if (line == 0)
    {
        // Each slot holds four 16.16 values: x, y, x speed and y speed. Shifting by 15 halves, so
        // x is (screen width minus text width) / 2; e.g. 176 and 60 give 58.
        this.messagePositions[id] = (getScreenWidth() << 15) - (this.speedFont.measureWidth(msg) << 15);
        this.messagePositions[id + 1] = (getScreenHeight() << 15) - (this.speedFont.lineHeight << 15);
        // drift velocity
        this.messagePositions[id + 2] = -Engine.randomInt(8000) + 4000;
        // Floating text rises by 7000 per time unit; e.g. a dt of 50 moves it up about 5.3 pixels.
        this.messagePositions[id + 3] = -7000;
    }
    else
    {
        this.messagePositions[id] = (getScreenWidth() << 15) - (this.speedFont.measureWidth(msg) << 15);
        if (line == 1)
        {
            this.messagePositions[id + 1] = (getScreenHeight() - (this.speedFont.lineHeight << 1)) << 16;
        }
        else
        {
            this.messagePositions[id + 1] = (getScreenHeight() - this.speedFont.lineHeight) << 16;
        }
        this.messagePositions[id + 1] -= this.speedFont.lineHeight << 15;
        this.messagePositions[id + 2] = 0;
        this.messagePositions[id + 3] = 0;
    }
}
// update messages in queue
private void updateMessages(int dt)
{
    int m;
    // Moves each live slot by its speed times dt and counts its timer down; expired slots stay
    // where they are until reused.
    for (int i = 0; i < 5; i++)
    {
        if (this.messageTimers[i] > 0)
        {
            // update variables
            m = i << 2;
            this.messagePositions[m] += this.messagePositions[m + 2] * dt;
            this.messagePositions[m + 1] += this.messagePositions[m + 3] * dt;
            this.messageTimers[i] -= dt;
        }
    }
}
// draw messages in queue
private void drawMessages(ClipGraphics g)
{
    // Positions are 16.16, so shifting right by 16 gives pixels.
    for (int i = 0; i < 5; i++)
    {
        if (this.messageTimers[i] > 0 && this.messageTexts[i] != null)
        {
            TextRenderer.drawText(g, this.messageTexts[i], this.messagePositions[i << 2] >> 16, this.messagePositions[(i << 2) + 1] >> 16, 0xFFFF00);
        }
    }
}

// messages queue
private String[] messageTexts = new String[5];
/**
 * Four values per slot, for five slots.
 */
private int[] messagePositions = new int[20];
/**
 * Time left per slot; a slot is moved and drawn only while this is positive.
 */
private int[] messageTimers = new int[5];
}

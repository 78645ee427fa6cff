import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A live object of the scene. position and lastPosition are {x, y, z} in 16.16 world units,
 * angles are 16.16 radians, times are ms unless noted.
 */
public final class Actor {
    // Instance flags: 8 dead, 0x80 attacking, 2097152 deflects shots; record flags are ORed in.
    public GameItem type;
    public int id;
    public int flags;
    public int[] position = new int[3];
    public int[] lastPosition = new int[3];
    public int angle;
    public short facing;
    public int energy;
    public int state;
    public int stateTimer;
    public int action = -1;
    public int actionTime;
    public int queuedAction = -1;
    public int hitTimer;
    public int stunTimer;
    public int shieldTime;
    public int flashTime;
    // 0 when settled; non-zero while a move or path runs.
    public int moveMode;
    public int[] moveTarget = new int[3];
    public int[][] path;
    public int pathProgress;
    public int pathLength;
    public Actor carrier;
    public int carrierMode;
    public int carrierTime;
    public int lift;
    public int liftSpeed;
    public int renderFlags;
    public byte focusWeight;
    public int layer;
    // Non-zero while the scene drives the actor: its record rules are not run.
    public int mode;
    public int tag;
    public int[] gridCell = new int[2];
    public byte scriptId;
    public byte triggerValue;
    public Actor zone;
    public int[][] area;
    public Vector rules = new Vector();
    public int animTime;

    public Actor(GameItem type, int id) {
        this.type = type;
        this.id = id;
        flags = type.initFlags;
        energy = type.maxEnergy;
        layer = type.layer;
        focusWeight = type.focusWeight;
        setState(type.startState);
    }

    public final void setPosition(int[] p) {
        for (int i = 0; i < 3; i++) {
            position[i] = lastPosition[i] = moveTarget[i] = p[i];
        }
    }

    /** Mode 0 copies the world position, mode 1 gives the screen point. */
    public final void getPosition(int[] out, int mode) {
        if (1 == mode) {
            out[0] = BattleScene.screenXOf(position);
            out[1] = BattleScene.screenYOf(position);
            out[2] = 0;
        } else {
            System.arraycopy(position, 0, out, 0, 3);
        }
    }

    public final void translate(int dx, int dy) {
        position[0] += dx;
        position[1] += dy;
        lastPosition[0] += dx;
        lastPosition[1] += dy;
        moveTarget[0] += dx;
        moveTarget[1] += dy;
        if (null != path) {
            for (int k = 0; k < path.length; k++) {
                path[k][0] += dx;
                path[k][1] += dy;
            }
        }
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(int mask, boolean on) {
        flags = on ? flags | mask : flags & ~mask;
    }

    /** Tests bit n of the definition flags. */
    public final boolean hasTrait(int n) {
        return (type.flags & 1 << n) != 0;
    }

    public final void setHeading(int a) {
        angle = a;
        // 51472 is an eighth of a turn; facing is the nearest of 8 directions.
        facing = (short) (((a + 25736) / 51472 % 8 + 8) % 8);
    }

    public final void faceTowards(int[] p) {
        if (p[0] != position[0] || p[1] != position[1]) {
            setHeading(BaseScreen.direction(p[0] - position[0], p[1] - position[1]));
        }
    }

    // States come from the definition's table; a state beyond it has no frames and no end.
    public final void setState(int s) {
        state = s;
        stateTimer = stateDuration(s);
        animTime = 0;
    }

    public final int getState() {
        return state;
    }

    public final boolean hasState(int s) {
        return state == s;
    }

    public final int stateDuration(int s) {
        return s >= 0 && s < type.stateTime.length ? type.stateTime[s] : 0;
    }

    public final int getEventId(int s) {
        return s >= 0 && s < type.stateEvent.length ? type.stateEvent[s] : -1;
    }

    public final void setAction(int a) {
        action = a;
        actionTime = a >= 0 && a < GameItem.actionTime.length ? GameItem.actionTime[a] : 0;
        queuedAction = -1;
        animTime = 0;
    }

    /** Starts the action now, or after the running one when busy. */
    public final void queueAction(int a) {
        if (isBusy()) {
            queuedAction = a;
        } else {
            setAction(a);
        }
    }

    public final boolean isBusy() {
        return actionTime > 0 || stunTimer > 0;
    }

    public final int effectFor(int a) {
        return a >= 0 && a < GameItem.actionEffect.length ? GameItem.actionEffect[a] : -1;
    }

    /**
     * Adds to energy within 0..maxEnergy; a shield blocks losses. With canDie, reaching 0 marks the
     * actor dead (flag 8), puts it in state 5 and fires that state's event.
     */
    public final void addEnergy(int amount, boolean canDie) {
        if (amount < 0 && shieldTime > 0 || hasFlag(8)) {
            return;
        }
        energy = Math.max(0, Math.min(type.maxEnergy, energy + amount));
        if (0 == energy && canDie) {
            flags |= 8;
            setState(5);
            BattleScene.instance.scheduleCommand(getEventId(5), -1, 0, id, 0);
        }
    }

    public final void reactToHit() {
        flashTime = 300;
        if (type.hitSound >= 0) {
            BaseScreen.playSound(type.hitSound);
        }
    }

    /** Holds the actor still for a number of updates. */
    public final void stun(int updates) {
        stunTimer = Math.max(stunTimer, updates);
    }

    public final void moveTo(int x, int y) {
        moveTarget[0] = x;
        moveTarget[1] = y;
        path = null;
        if (0 == moveMode) {
            moveMode = 1;
        }
    }

    /** Follows another actor: mode 0 sticks to it, any other mode chases it; time -1 is endless. */
    public final void setTarget(Actor target, int mode, int time) {
        carrier = target;
        carrierMode = mode;
        carrierTime = time;
    }

    public final boolean isStopped() {
        return 0 == moveMode;
    }

    /** Path nodes are {x, y, z, flag, distance from node 0}; this fills in the distances. */
    public final void initPath() {
        int d = 0;
        path[0][4] = 0;
        for (int k = 1; k < path.length; k++) {
            d += length(path[k][0] - path[k - 1][0], path[k][1] - path[k - 1][1]);
            path[k][4] = d;
        }
        pathLength = d;
        pathProgress = 0;
    }

    public final void startPath() {
        pathProgress = 0;
        moveMode = 2;
    }

    public final int pathHeading(int node) {
        int k = Math.min(node, path.length - 2);
        return BaseScreen.direction(path[k + 1][0] - path[k][0], path[k + 1][1] - path[k][1]);
    }

    /** The flag of the node starting the segment at progress p, or -1 past the end. */
    public final int pathState(int p) {
        if (p >= pathLength) {
            return -1;
        }
        return path[segmentAt(p)][3];
    }

    private int segmentAt(int p) {
        int k = 0;
        while (k < path.length - 2 && path[k + 1][4] <= p) {
            k++;
        }
        return k;
    }

    public final void fireAt(int[] target, int weapon) {
        faceTowards(target);
        fireProjectile(weapon, target, -1, 0);
    }

    /** Shoots effect row type.weapon + weapon toward target; only actor onlyHit may be hit (-1 any). */
    public final void fireProjectile(int weapon, int[] target, int onlyHit, int height) {
        if (type.weapon < 0) {
            return;
        }
        int dx = target[0] - position[0];
        int dy = target[1] - position[1];
        BattleScene.instance.addEffectFull(type.weapon + weapon, position, BaseScreen.direction(dx, dy),
                length(dx, dy), height, id, onlyHit, 0, -1, layer, 0);
    }

    /** Shape 0 is a circle of radius sizeX, shapes 1 and 2 a box of half sizes sizeX, sizeY. */
    public final boolean collides(int x, int y, int r) {
        int dx = x - position[0];
        int dy = y - position[1];
        if (0 == type.shape) {
            return length(dx, dy) < type.sizeX + r;
        }
        return Math.abs(dx) < type.sizeX + r && Math.abs(dy) < type.sizeY + r;
    }

    // Shapes are flat, so z is not tested.
    public final boolean containsPoint(int x, int y, int z) {
        return collides(x, y, 0);
    }

    public final boolean intersects(Actor o) {
        if (0 != type.shape && 0 != o.type.shape) {
            return Math.abs(o.position[0] - position[0]) < type.sizeX + o.type.sizeX
                    && Math.abs(o.position[1] - position[1]) < type.sizeY + o.type.sizeY;
        }
        return collides(o.position[0], o.position[1], 0 == o.type.shape ? o.type.sizeX : Math.max(o.type.sizeX, o.type.sizeY));
    }

    /**
     * Tests the segment from to end; on a hit the nearest segment point goes to hit and, when not
     * null, this actor's position to centre.
     */
    public final boolean intersects(int[] from, int[] end, int[] hit, int[] centre) {
        long sx = end[0] - from[0];
        long sy = end[1] - from[1];
        long ss = sx * sx + sy * sy;
        long t = 0 == ss ? 0 : ((position[0] - from[0]) * sx + (position[1] - from[1]) * sy) * 65536L / ss;
        t = Math.max(0, Math.min(65536, t));
        int x = from[0] + (int) (sx * t >> 16);
        int y = from[1] + (int) (sy * t >> 16);
        if (!collides(x, y, 0)) {
            return false;
        }
        if (null != hit) {
            hit[0] = x;
            hit[1] = y;
            hit[2] = from[2] + (int) ((end[2] - from[2]) * t >> 16);
        }
        if (null != centre) {
            System.arraycopy(position, 0, centre, 0, 3);
        }
        return true;
    }

    /** 0 when the map leaves the line from to end clear; mask selects the map cells that block. */
    public final int traceLine(int[] from, int[] end, int[] hit, int exclude, int mask) {
        return null == BattleScene.instance.findSpriteAt(from, end, hit, null, exclude, 0, 0, mask, false, true) ? 0 : 1;
    }

    /** The centre of the first area rectangle, or the position without an area. */
    public final int[] getCenter() {
        if (null == area || 0 == area.length) {
            return position;
        }
        int[] r = area[0];
        return new int[]{r[0] + r[2] / 2, r[1] + r[3] / 2, 0};
    }

    /**
     * Commands: 0 setState(param), 1 setAction(param) (waits while busy), 2 moveTo(param, arg)
     * in whole units, 3 setFlag(param, arg != 0), 4 addEnergy(param, arg != 0), 5 follow actor
     * param in mode arg, 6 zone = actor param, 7 fire weapon arg at actor param, 8 remove, 9
     * stun(param). Returns false when the command must be retried.
     */
    public final boolean handleCommand(int command, int param, int arg) {
        BattleScene scene = BattleScene.instance;
        switch (command) {
            case 0:
                setState(param);
                break;
            case 1:
                if (isBusy()) {
                    return false;
                }
                setAction(param);
                break;
            case 2:
                moveTo(param << 16, arg << 16);
                break;
            case 3:
                setFlag(param, arg != 0);
                break;
            case 4:
                addEnergy(param, arg != 0);
                break;
            case 5:
                setTarget(scene.findActorById(param), arg, -1);
                break;
            case 6:
                zone = scene.findActorById(param);
                break;
            case 7: {
                Actor a = scene.findActorById(param);
                // A target of the pilot (trait 10) fires only on its turn, and starts its delay.
                if (hasTrait(10) && (hitTimer > 0 || !scene.isReadyToFire(this))) {
                    break;
                }
                if (null != a) {
                    if (hasTrait(10)) {
                        scene.setHitDelay(this);
                    }
                    fireAt(a.position, arg);
                }
                break;
            }
            case 8:
                // Rules run inside the scene's actor loop, which must not lose an actor: the
                // removal waits for the next scheduled-command pass.
                scene.scheduleCommand(0, -1, 0, id, 0);
                break;
            case 9:
                stun(param);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rule condition: byte test, int value. Tests: 0 energy <= value, 1 player within value
     * (16.16), 2 state == value. The actions read after it run once each time it becomes true.
     */
    public final void readCondition(DataInputStream di) throws IOException {
        rules.addElement(new int[]{0, di.readByte(), di.readInt(), 0});
    }

    /** Rule action: byte command, short param, short arg, run through handleCommand. */
    public final void readAction(DataInputStream di) throws IOException {
        rules.addElement(new int[]{1, di.readByte(), di.readShort(), di.readShort()});
    }

    /** Area: byte count, then per rectangle int x, int y, int w, int h (16.16). */
    public final void readArea(DataInputStream di) throws IOException {
        area = new int[di.readUnsignedByte()][4];
        for (int i = 0; i < area.length; i++) {
            for (int k = 0; k < 4; k++) {
                area[i][k] = di.readInt();
            }
        }
    }

    public final void update(int delta) {
        System.arraycopy(position, 0, lastPosition, 0, 3);
        animTime += delta;
        flashTime = Math.max(0, flashTime - delta);
        shieldTime = Math.max(0, shieldTime - delta);
        if (stateTimer > 0) {
            stateTimer = Math.max(0, stateTimer - delta);
            if (0 == stateTimer && state >= 0 && state < type.stateNext.length && type.stateNext[state] >= 0) {
                setState(type.stateNext[state]);
            }
        }
        if (stunTimer > 0) {
            stunTimer--;
            return;
        }
        if (actionTime > 0) {
            actionTime = Math.max(0, actionTime - delta);
            if (0 == actionTime) {
                action = -1;
                flags &= ~0x80;
                if (queuedAction >= 0) {
                    setAction(queuedAction);
                }
            }
        }
        if (null != carrier) {
            if (carrier.hasFlag(8) || 0 == carrierTime) {
                carrier = null;
            } else {
                carrierTime = carrierTime > 0 ? Math.max(0, carrierTime - delta) : carrierTime;
                if (0 == carrierMode) {
                    position[0] = carrier.position[0];
                    position[1] = carrier.position[1];
                } else {
                    moveTo(carrier.position[0], carrier.position[1]);
                }
            }
        }
        if (0 != moveMode) {
            move((int) ((long) type.speed * delta / 1000));
        }
        if (0 == mode && !hasFlag(8)) {
            runRules();
        }
    }

    private void move(int step) {
        if (null != path) {
            pathProgress = Math.min(pathLength, pathProgress + step);
            int k = segmentAt(pathProgress);
            int[] a = path[k];
            int[] b = path[k + 1];
            int span = b[4] - a[4];
            long t = 0 == span ? 65536 : (long) (pathProgress - a[4]) * 65536 / span;
            for (int i = 0; i < 3; i++) {
                position[i] = a[i] + (int) ((b[i] - a[i]) * t >> 16);
            }
            setHeading(pathHeading(k));
            if (pathProgress >= pathLength) {
                moveMode = 0;
            }
            return;
        }
        int dx = moveTarget[0] - position[0];
        int dy = moveTarget[1] - position[1];
        int d = length(dx, dy);
        if (d <= step) {
            position[0] = moveTarget[0];
            position[1] = moveTarget[1];
            moveMode = 0;
            return;
        }
        setHeading(BaseScreen.direction(dx, dy));
        position[0] += (int) ((long) dx * step / d);
        position[1] += (int) ((long) dy * step / d);
    }

    private void runRules() {
        boolean on = false;
        for (int i = 0; i < rules.size(); i++) {
            int[] r = (int[]) rules.elementAt(i);
            if (0 == r[0]) {
                boolean now = test(r[1], r[2]);
                // Runs on the update the condition turns true.
                on = now && 0 == r[3];
                r[3] = now ? 1 : 0;
            } else if (on) {
                handleCommand(r[1], r[2], r[3]);
            }
        }
    }

    private boolean test(int test, int value) {
        Actor p = BattleScene.instance.player;
        switch (test) {
            case 0:
                return energy <= value;
            case 1:
                return null != p && p != this && length(p.position[0] - position[0], p.position[1] - position[1]) <= value;
            case 2:
                return state == value;
            default:
                return false;
        }
    }

    /** Draws the current action's frames, else the state's, when layer is the actor's layer. */
    public final void paint(Graphics g, byte layer) {
        if (layer != this.layer || 0 != (renderFlags & 0x40) || flashTime / 50 % 2 == 1) {
            return;
        }
        int frame;
        int frames;
        int dirs = 1;
        if (action >= 0 && actionTime > 0) {
            frame = GameItem.actionFrame[action];
            frames = GameItem.actionFrames[action];
        } else if (state >= 0 && state < type.stateFrame.length) {
            frame = type.stateFrame[state];
            frames = type.stateFrames[state];
            dirs = type.stateDirs[state];
        } else {
            return;
        }
        if (frame < 0) {
            return;
        }
        frame += (dirs > 1 ? facing % dirs * frames : 0) + (frames > 1 ? animTime / 100 % frames : 0);
        // Sorted by the ground point, so a lifted actor keeps its depth.
        BattleScene.drawDepth = BattleScene.toScreenY(position[0], position[1], 0);
        BattleScene.queueDraw(g, frame, BattleScene.screenXOf(position), BattleScene.screenYOf(position));
    }

    private static int length(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An actor definition from /bin.all, indexed by type. Positions, sizes and speeds are 16.16 world
 * units; offsets are whole units.
 */
public final class GameItem {
    // flags bits: 1 record has a trigger, 2 record has entries, 8 tracked by the scene,
    // 0x20 always active, 0x40 targetable, 0x80 vulnerable, 0x100 unit, 0x200 player.
    public int type;
    public int flags;
    public int initFlags;
    public int kind;
    public int team;
    public int layer;
    public byte focusWeight;
    public int startState;
    public int speed;
    public int maxEnergy;
    public int shape;
    public int sizeX;
    public int sizeY;
    public int offsetX;
    public int offsetY;
    public int sinkRate;
    public int hitSound;
    public int weapon;
    public short[] stateFrame;
    public byte[] stateFrames;
    public byte[] stateDirs;
    public short[] stateTime;
    public byte[] stateNext;
    public short[] stateEvent;

    public static short[] actionFrame;
    public static byte[] actionFrames;
    public static short[] actionTime;
    public static short[] actionEffect;

    /**
     * short type, int flags, int initFlags, byte kind, byte team, byte layer, byte focusWeight,
     * byte startState, int speed, short maxEnergy, byte shape, int sizeX, int sizeY,
     * short offsetX, short offsetY, int sinkRate, byte hitSound (-1 none), short weapon (-1 none),
     * byte stateCount, then per state: short frame, byte frames, byte dirs, short time (ms, 0 for
     * no end), byte next (-1 none), short event (-1 none).
     */
    public final void read(DataInputStream di) throws IOException {
        type = di.readShort();
        flags = di.readInt();
        initFlags = di.readInt();
        kind = di.readByte();
        team = di.readByte();
        layer = di.readByte();
        focusWeight = di.readByte();
        startState = di.readByte();
        speed = di.readInt();
        maxEnergy = di.readShort();
        shape = di.readByte();
        sizeX = di.readInt();
        sizeY = di.readInt();
        offsetX = di.readShort();
        offsetY = di.readShort();
        sinkRate = di.readInt();
        hitSound = di.readByte();
        weapon = di.readShort();
        int n = di.readUnsignedByte();
        stateFrame = new short[n];
        stateFrames = new byte[n];
        stateDirs = new byte[n];
        stateTime = new short[n];
        stateNext = new byte[n];
        stateEvent = new short[n];
        for (int i = 0; i < n; i++) {
            stateFrame[i] = di.readShort();
            stateFrames[i] = di.readByte();
            stateDirs[i] = di.readByte();
            stateTime[i] = di.readShort();
            stateNext[i] = di.readByte();
            stateEvent[i] = di.readShort();
        }
    }

    /**
     * The action table all items share: byte count, then per action: short frame, byte frames,
     * short time (ms), short effect (-1 none).
     */
    public static final void readShared(DataInputStream di) throws IOException {
        int n = di.readUnsignedByte();
        actionFrame = new short[n];
        actionFrames = new byte[n];
        actionTime = new short[n];
        actionEffect = new short[n];
        for (int i = 0; i < n; i++) {
            actionFrame[i] = di.readShort();
            actionFrames[i] = di.readByte();
            actionTime[i] = di.readShort();
            actionEffect[i] = di.readShort();
        }
    }

    public final boolean isTargetable() {
        return (flags & 0x40) != 0;
    }

    public final boolean isVulnerable() {
        return (flags & 0x80) != 0;
    }

    public final boolean isUnit() {
        return (flags & 0x100) != 0;
    }

    public final boolean isPlayer() {
        return (flags & 0x200) != 0;
    }
}

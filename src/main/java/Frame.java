import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/** Effect job descriptor: a sprite sequence played once at a world position on one layer. */
public final class Frame {
    public int layer;
    public int[] sprites;
    public int[] durations;

    public final void load(DataInputStream stream) throws IOException {
        // byte layer, unsigned byte n, then n times: short sprite id, short duration in ms.
        layer = stream.readByte();
        int n = stream.readUnsignedByte();
        sprites = new int[n];
        durations = new int[n];
        for (int k = 0; k < n; k++) {
            sprites[k] = stream.readShort();
            durations[k] = stream.readShort();
        }
    }

    /** Places the job at startPos[0..2]; an int[] followPos is a position the job then follows. */
    public final void start(Palette job, int[] startPos, Object followPos) {
        System.arraycopy(startPos, 0, job.pos, 0, 3);
        job.target = followPos instanceof int[] ? (int[]) followPos : null;
        job.step = 0;
        job.time = 0;
    }

    /** Advances the job by delta ms; false once its last sprite has run its time. */
    public final boolean update(Palette job, int delta) {
        if (null != job.target) {
            System.arraycopy(job.target, 0, job.pos, 0, 3);
        }
        job.time += delta;
        while (job.step < sprites.length && job.time >= durations[job.step]) {
            job.time -= durations[job.step];
            job.step++;
        }
        return job.step < sprites.length;
    }

    public final void paint(Palette job, Graphics g, byte layer) {
        if (layer == this.layer && job.step < sprites.length) {
            BattleScene.queueDraw(g, sprites[job.step], BattleScene.screenXOf(job.pos), BattleScene.screenYOf(job.pos));
        }
    }
}

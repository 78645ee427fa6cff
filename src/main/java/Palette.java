/** One effect job slot: free while frame is null, otherwise the running descriptor and its state. */
public final class Palette {
    public Frame frame;
    /** World position the effect is drawn at. */
    public int[] pos = new int[3];
    /** Position the effect follows while it runs, or null. */
    public int[] target;
    public int step;
    public int time;

    public final void reset() {
        frame = null;
        target = null;
        step = 0;
        time = 0;
    }
}

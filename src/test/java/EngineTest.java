/*
 * Checks BaseScreen's static 16.16 fixed-point helpers, where 65536 stands for 1.0, and its
 * rectangles held as corner pairs, by direct calls with no emulator; polar hands its answer back
 * through the shared static fields resultX and resultY.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's 16.16 fixed-point maths and rectangles, which movement, aiming and hits rest on. */
public class EngineTest {
    static final int ONE = 65536;

    @Test
    public void fixedPointArithmeticKeepsSixteenFractionBits() {
        // 3.0 times 0.5 gives 1.5. sqrt truncates, since 144 ≤ 150 < 169 gives 12. floorDiv rounds
        // toward minus infinity, so -3/2 is -2 where Java's / gives -1.
        assertEquals(3 * ONE / 2, BaseScreen.fixedMul(3 * ONE, ONE / 2));
        assertEquals(-ONE / 4, BaseScreen.fixedDiv(-ONE, 4 * ONE));
        assertEquals(5 * ONE, BaseScreen.distance(3 * ONE, 4 * ONE));
        assertEquals(12, BaseScreen.sqrt(150));
        assertEquals(-2, BaseScreen.floorDiv(-3, 2));
        assertEquals(1, BaseScreen.floorDiv(3, 2));
    }

    @Test
    public void anglesAndPolarAgreeWithTheDirectionOfAVector() {
        int quarter = (int) (Math.PI / 2 * ONE);
        assertEquals(ONE, BaseScreen.sin(quarter), 2);
        assertEquals(quarter, BaseScreen.direction(0, ONE), 2);
        BaseScreen.polar(BaseScreen.direction(-ONE, 0), 2 * ONE);
        // The direction of (-1, 0) is π, so a length of 2 lands at (-2, 0), within 8 units of
        // 1/65536.
        assertEquals(-2 * ONE, BaseScreen.resultX, 8);
        assertEquals(0, BaseScreen.resultY, 8);
    }

    @Test
    public void rectanglesIntersectOnlyWhenTheyOverlapAndUnionGrows() {
        int[] a = {0, 0, 10, 10};
        int[] out = new int[4];
        assertTrue(BaseScreen.intersect(a, new int[] {5, 5, 20, 20}, out));
        assertArrayEquals(new int[] {5, 5, 10, 10}, out);
        // Rectangles that only touch along x = 10 do not overlap, and a null out is accepted when
        // only the answer is needed.
        assertFalse(BaseScreen.intersect(a, new int[] {10, 0, 20, 10}, null));
        int[] u = {0, 0, 0, 0};
        BaseScreen.unionRect(u, new int[] {2, 3, 4, 5});
        BaseScreen.unionRect(u, new int[] {-1, 4, 1, 9});
        assertArrayEquals(new int[] {-1, 3, 4, 9}, u);
    }
}

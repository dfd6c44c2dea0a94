/*
 * Tests DrawView inside AEdit, using the helpers from AEditTest: storeImage, loaded, canvas,
 * stroke, shown and two. They cover the undo and redo return codes and how a new stroke or clear()
 * drops history. They check view-to-bitmap point mapping at each quarter turn and zoom. They check
 * which transforms restoreBase keeps and how pinch gestures change isTransformed.
 */
package app.image;

import static jp.co.dorrario.android.app.quick.activity.AEditTest.canvas;
import static jp.co.dorrario.android.app.quick.activity.AEditTest.loaded;
import static jp.co.dorrario.android.app.quick.activity.AEditTest.shown;
import static jp.co.dorrario.android.app.quick.activity.AEditTest.storeImage;
import static jp.co.dorrario.android.app.quick.activity.AEditTest.stroke;
import static jp.co.dorrario.android.app.quick.activity.AEditTest.two;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.dorrario.android.app.quick.activity.AEdit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViewTest {
    private DrawView view;

    @Before
    public void setUp() throws Exception {
        storeImage(RuntimeEnvironment.getApplication());
        view = canvas(loaded(Robolectric.buildActivity(AEdit.class)));
        // Resetting the transform lets stroke coordinates land on the expected bitmap rows.
        view.resetTransform();
    }

    private void lines(int... rows) {
        for (int y : rows) {
            // A horizontal stroke through x 50, 150 and 250 on row y.
            stroke(view, 50, y, 150, y, 250, y);
        }
    }

    @Test
    public void undoAndRedoAnswerTheirCodesAndANewStrokeDropsTheUndone() {
        assertEquals(20, view.undo());
        assertEquals(40, view.redo());
        lines(20, 140);
        // With two strokes, undo gives 10 while one stroke is left, then 21 for the last one, then
        // 20 when nothing is left. Redo gives 30 while more remain, then 40 for the last one. 40
        // is also what an empty redo gives.
        assertEquals(10, view.undo());
        assertEquals(21, view.undo());
        assertEquals(20, view.undo());
        assertEquals(30, view.redo());
        assertEquals(40, view.redo());

        // a stroke after undo drops the undone strokes
        lines(60, 100);
        view.undo();
        view.undo();
        lines(140);
        // Four strokes, two undone (100 and 60), then 140 again. That leaves 20, 140 and 140, with
        // nothing to redo, so rows 60 and 100 stay white.
        assertEquals(3, view.getListSize());
        assertEquals(0, view.getUndoneCount());
        assertEquals(40, view.redo());
        assertEquals(Color.WHITE, shown(view, 150, 60));
        assertEquals(Color.WHITE, shown(view, 150, 100));
        assertTrue(Color.WHITE != shown(view, 150, 20) && Color.WHITE != shown(view, 150, 140));

        // clearing drops the whole history, undone strokes included: nothing is left to redo
        view.undo();
        view.clear();
        assertEquals(40, view.redo());
        assertEquals(20, view.undo());
    }

    @Test
    public void pointsMapBackThroughRotationAndZoom() {
        // map takes degrees, view x, view y and scale. At scale 2 the point (100,50) maps to
        // (50,25) at 90°. A +20 view x offset becomes −10 in bitmap y at 90°, −10 in x at 180° and
        // +10 in y at 270°. At 0°, coordinates are simply divided by the scale.
        DrawView.PointMapper m = view.new PointMapper(100, 50);
        float[][] cases = {
                // degrees, view x, y, scale -> bitmap x, y
                {90, 100, 50, 2, 50, 25}, {90, 120, 50, 2, 50, 15}, {180, 120, 50, 2, 40, 25},
                {270, 120, 50, 2, 50, 35}, {0, 40, 10, 2, 20, 5}, {0, 40, 10, 0.5f, 80, 20}};
        for (float[] c : cases) {
            m.map(c[0], c[1], c[2], c[3]);
            assertEquals(c[4], m.mappedX, 0);
            assertEquals(c[5], m.mappedY, 0);
        }
    }

    @Test
    public void restoreBaseKeepsOnlyAQuarterTurnAndPinchingInRestoresIt() {
        view.setMoveZoom(1.2f);
        view.rotate90();
        // restoreBase keeps the quarter turn but drops the 1.2 zoom. Turning left undoes the
        // quarter turn, so nothing remains.
        view.restoreBase();
        assertTrue(view.isTransformed());
        view.rotateLeft();
        assertFalse(view.isTransformed());

        // a free (locked) two-finger turn is undone
        view.setLockRotate(true);
        // The finger pair turns from (0,0)–(100,10) to (0,0)–(100,40).
        pinch(0, 100, 10, 0, 100, 40);
        assertTrue(view.isTransformed());
        view.restoreBase();
        assertFalse(view.isTransformed());

        // zooming out below the fitted scale snaps back when a finger lifts
        pinch(0, 200, 0, 50, 150, 0);
        assertFalse(view.isTransformed());
    }

    /** Two fingers from (x0,0)-(x1,y1) to (x2,0)-(x3,y3), pointer 1 down and up. */
    private void pinch(float x0, float x1, float y1, float x2, float x3, float y3) {
        // Move mode is switched on before every gesture.
        view.setTouchMove(true);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 0, 0));
        // 0x100 puts pointer index 1 into the action's pointer-index bits, so the event is about
        // the second finger.
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 0x100, x0, 0, x1, y1));
        view.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, x0, 0, x1, y1));
        view.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, x2, 0, x3, y3));
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 0x100, x2, 0, x3, y3));
    }
}

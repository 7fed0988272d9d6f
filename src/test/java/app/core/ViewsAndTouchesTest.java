/*
 * Runs Robolectric checks, with native graphics, on the ViewUtils queries against a real
 * activity's view tree and on screen geometry as the shadowed display turns. They also cover the
 * Reflect helpers on hidden members and how ViewMonitor wraps windows and forwards touches. setUp
 * rebuilds the static state before each test, and fill lays out a fixed tree whose sizes the
 * assertions rely on. idle runs pending main-looper work so that layouts, adapters and window
 * callbacks take effect before anything is measured. Positions come from getLocationOnScreen, so
 * they include the offsets of the decor and action bar.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsAndTouchesTest {
    private LinearLayout root, row;
    private Button b1, b2;
    private TextView t;
    private ListView list;

    @Before
    public void setUp() {
        // The three static singletons are cleared before start so that start and getInstance work
        // on fresh state, not on state left by an earlier test.
        AppSettings.instance = null;
        ViewMonitor.instance = null;
        DeviceInfo.sharedState = null;
        AppseeCore.LOG_LEVEL = 1;
        AppseeCore.start(RuntimeEnvironment.getApplication(), "key");
    }

    // Content below the action bar: a row of Button, Button, TextView (80x50 each), then a 240x150 list
    private Activity fill(Activity a, int items) {
        root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        row = new LinearLayout(a);
        b1 = new Button(a);
        b2 = new Button(a);
        t = new TextView(a);
        // Each child is 80 wide in the 240-wide row, so they sit at x 0–80, 80–160 and 160–240
        // within it.
        for (View v : new View[] {b1, b2, t}) row.addView(v, new LinearLayout.LayoutParams(80, 50));
        list = new ListView(a);
        setItems(items);
        root.addView(row, new LinearLayout.LayoutParams(240, 50));
        root.addView(list, new LinearLayout.LayoutParams(240, 150));
        // fill returns only after idle so the tree is measured and laid out; without it, widths
        // and screen locations would still be zero.
        a.setContentView(root);
        idle();
        return a;
    }

    /**
     * A new adapter needs an idle before the list lays out its rows; callers after fill run idle
     * themselves.
     */
    private void setItems(int n) {
        list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1,
                Collections.nCopies(n, "x")));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Screen-coordinate centre: the view's on-screen top-left plus half its laid-out width and
     * height.
     */
    private static Point center(View v) {
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        return new Point(l[0] + v.getWidth() / 2, l[1] + v.getHeight() / 2);
    }

    private static MotionEvent down(int x, int y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void viewQueriesAnswerOnRealTree() {
        Activity a = fill(Robolectric.buildActivity(Activity.class).setup().get(), 30);
        View decor = a.getWindow().getDecorView();
        row.setClickable(true);
        Point pb = center(b2), pt = center(t);
        assertSame(b2, ViewUtils.findViewAt(decor, pb.x, pb.y));
        // With row clickable, findTopViewAt stops at the clickable row over t, while findViewAt
        // goes down to t itself; a point off screen finds nothing.
        assertSame(row, ViewUtils.findTopViewAt(decor, pt.x, pt.y, false));
        assertSame(t, ViewUtils.findViewAt(decor, pt.x, pt.y));
        assertNull(ViewUtils.findViewAt(decor, -5, 2000));
        // The event is read relative to root: x 200 lies in the third 80-wide slot (160–240) and y
        // 25 inside the 50-high row, so t is found.
        assertSame(t, ViewUtils.findViewAtEvent(down(200, 25), root));

        List<Object> buttons = ViewUtils.toTypeList(Button.class);
        // Visual indexes count from 1 among views of the listed types, so b2, the second Button,
        // is 2; t is a TextView, not among them, and gives -1.
        assertEquals(2, ViewUtils.getVisualIndex(b2, decor, buttons));
        assertEquals(-1, ViewUtils.getVisualIndex(t, decor, buttons));
        assertEquals("2", ViewUtils.getTargetIndex(b2, false, buttons));
        assertEquals("3", ViewUtils.getViewDescription(b2));
        assertEquals("", ViewUtils.getViewDescription(list.getChildAt(1)));
        assertEquals("", ViewUtils.describeView(b1));
        assertEquals(">>>>", ViewUtils.dumpViewTree(row, ">", false));
        ViewUtils.logViewTree(row, true, true);

        // Buttons come back in tree order, b1 before b2; a type list may also name a class by its
        // fully qualified name as a String.
        assertEquals(Arrays.asList(b1, b2), ViewUtils.findViewsOfClass(decor, Button.class));
        assertEquals(Collections.singletonList(t),
                ViewUtils.findViewsOfTypes(row, Collections.<Object>singletonList("android.widget.TextView")));
        assertTrue(ViewUtils.containsViewOfClass(decor, ListView.class));
        assertFalse(ViewUtils.containsViewOfClass(row, ListView.class));
        // findClickableAncestor returns the view itself when it is clickable (b1), otherwise the
        // nearest clickable parent (row for t), and null when none up the tree is, as for root.
        assertSame(row, ViewUtils.findClickableAncestor(t));
        assertSame(b1, ViewUtils.findClickableAncestor(b1));
        assertNull(ViewUtils.findClickableAncestor(root));
        // findChildContaining answers with the direct child of the first argument on the path down
        // to the view, and null when the view is outside it.
        assertSame(row, ViewUtils.findChildContaining(root, t));
        assertNull(ViewUtils.findChildContaining(row, list));
        assertTrue(ViewUtils.isDescendantOf(t, root));
        assertFalse(ViewUtils.isDescendantOf(list, row));

        // The list is 150 high, so its centre minus 75 is its top edge on screen; top + 60 falls
        // in its second row, position 1.
        int top = center(list).y - 75;
        assertTrue(ViewUtils.isAtTop(list));
        assertFalse(ViewUtils.isAtBottom(list));
        assertTrue(ViewUtils.canScroll(list));
        assertEquals(1, ViewUtils.positionAtY(list, top + 60));
        // With only two rows everything fits: the list is at both ends and cannot scroll, a point
        // just inside the top is row 0, and a point 120 down is below the last row, giving -1.
        setItems(2);
        idle();
        assertTrue(ViewUtils.isAtTop(list));
        assertTrue(ViewUtils.isAtBottom(list));
        assertFalse(ViewUtils.canScroll(list));
        assertEquals(0, ViewUtils.positionAtY(list, top + 1));
        assertEquals(-1, ViewUtils.positionAtY(list, top + 120));
        // Four rows are enough that isAtBottom is false again.
        setItems(4);
        idle();
        assertFalse(ViewUtils.isAtBottom(list));

        Bitmap bm = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A BitmapDrawable gives back its own bitmap instance. A ColorDrawable with empty bounds
        // gives null, but once it has 4x3 bounds it is drawn into a new 4x3 bitmap, red all the
        // way to the far corner (3, 2).
        assertSame(bm, ViewUtils.drawableToBitmap(new BitmapDrawable(a.getResources(), bm)));
        ColorDrawable red = new ColorDrawable(Color.RED);
        assertNull(ViewUtils.drawableToBitmap(red));
        red.setBounds(0, 0, 4, 3);
        Bitmap drawn = ViewUtils.drawableToBitmap(red);
        assertEquals(4, drawn.getWidth());
        assertEquals(3, drawn.getHeight());
        assertEquals(Color.RED, drawn.getPixel(3, 2));

        WebView big = new WebView(a), small = new WebView(a);
        root.addView(big);
        root.addView(small);
        // Robolectric's WebView hands its frame to a provider that keeps none: set the sizes
        big.setRight(320);
        big.setBottom(470);
        small.setRight(10);
        small.setBottom(10);
        // big matches the 320x470 screen rect seen in screenGeometryFollowsDisplay and counts as
        // largely visible; a 10x10 view does not.
        assertTrue(ViewUtils.isWebViewLargelyVisible(big));
        assertFalse(ViewUtils.isWebViewLargelyVisible(small));
    }

    @Test
    public void visualIndexKeepsTreeOrderAmongViewsSharingAPosition() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(a);
        List<Button> buttons = new ArrayList<>();
        // 32 buttons at three lefts, 0, 10, 20, in turn: enough for the sort to merge runs of equal positions
        for (int i = 0; i < 32; i++) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(20, 20);
            // i % 3 * 10 gives lefts 0, 10, 20 in turn, so 11 buttons sit at 0 (i = 0, 3, …, 30),
            // 11 at 10 and 10 at 20.
            lp.leftMargin = i % 3 * 10;
            buttons.add(new Button(a));
            frame.addView(buttons.get(i), lp);
        }
        a.setContentView(frame);
        idle();
        List<Object> types = ViewUtils.toTypeList(Button.class);
        // the 11 buttons at left 0 come first, then those at left 10 in their order in the tree
        assertEquals(1, ViewUtils.getVisualIndex(buttons.get(0), frame, types));
        // buttons.get(4) is the second button at left 10, after buttons.get(1), so its index is 11
        // + 2 = 13.
        assertEquals(13, ViewUtils.getVisualIndex(buttons.get(4), frame, types));
    }

    @Test
    public void screenGeometryFollowsDisplay() throws Exception {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The real size of 400x500 differs from the 320x470 screen rect, so each result below
        // shows which of the two a method uses.
        display.setRealWidth(400);
        display.setRealHeight(500);
        WindowInterceptor w = ViewMonitor.getInstance().windows.get(0);
        assertEquals(new Rect(0, 0, 320, 470), ViewUtils.getScreenRect());
        assertEquals(new Rect(0, 0, 320, 470), ViewUtils.getVisibleBounds(w));
        // FLAG_LAYOUT_NO_LIMITS makes getVisibleBounds report the full real size; in multi-window
        // mode it goes back to the screen rect even with the flag still set.
        c.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        assertEquals(new Rect(0, 0, 400, 500), ViewUtils.getVisibleBounds(w));
        shadowOf(c.get()).setInMultiWindowMode(true);
        assertEquals(new Rect(0, 0, 320, 470), ViewUtils.getVisibleBounds(w));

        Rect r = new Rect(10, 20, 30, 60);
        Point p = new Point(10, 20);
        ImageSize[] sizes = {new ImageSize(300, 400), new ImageSize(320, 470)};
        // At rotation 0, rotateRect and rotatePoint return their argument itself, and a rect of
        // zero width gives null.
        assertSame(r, ViewUtils.rotateRect(r));
        assertSame(p, ViewUtils.rotatePoint(p));
        assertNull(ViewUtils.rotateRect(new Rect(5, 5, 5, 9)));
        // rectFromSizes picks the 300x400 size and places it at the origin while the rotation is 0
        // or 90.
        assertEquals(new Rect(0, 0, 300, 400), ViewUtils.rectFromSizes(sizes));
        display.setRotation(Surface.ROTATION_90);
        // At 90° (x, y) maps to (400 − y, x) using the real width of 400: the point (10, 20)
        // becomes (380, 10), and the rect gets left 400 − 60 = 340 and right 400 − 20 = 380.
        assertEquals(new Rect(340, 10, 380, 30), ViewUtils.rotateRect(r));
        assertEquals(new Point(380, 10), ViewUtils.rotatePoint(p));
        assertEquals(new Rect(0, 0, 300, 400), ViewUtils.rectFromSizes(sizes));
        display.setRotation(Surface.ROTATION_180);
        // At 180° both axes flip against 400x500: (10, 20) becomes (400 − 10, 500 − 20) = (390,
        // 480).
        assertEquals(new Rect(370, 440, 390, 480), ViewUtils.rotateRect(r));
        assertEquals(new Point(390, 480), ViewUtils.rotatePoint(p));
        // At 180° the 300x400 rect moves to the far corner of the 320x470 screen, at 320 − 300 =
        // 20 and 470 − 400 = 70; the visible bounds likewise start at 400 − 320 = 80 and 500 − 470
        // = 30.
        assertEquals(new Rect(20, 70, 320, 470), ViewUtils.rectFromSizes(sizes));
        assertEquals(new Rect(80, 30, 400, 500), ViewUtils.getVisibleBounds(w));
        display.setRotation(Surface.ROTATION_270);
        // At 270° (x, y) maps to (y, 500 − x): (10, 20) becomes (20, 490).
        assertEquals(new Rect(20, 470, 60, 490), ViewUtils.rotateRect(r));
        assertEquals(new Point(20, 490), ViewUtils.rotatePoint(p));
        // With the sw600dp qualifier, rotation 90 also gives the shifted rect that only rotation
        // 180 gave before.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        display.setRotation(Surface.ROTATION_90);
        assertEquals(new Rect(20, 70, 320, 470), ViewUtils.rectFromSizes(sizes));
    }

    @Test
    public void reflectiveProbesFallBackOnHiddenNames() throws Exception {
        Button b = new Button(RuntimeEnvironment.getApplication());
        b.setText("go");
        // Reflect reads a field the class does not expose, by its name, and calls a method with
        // null args. An empty name fails with LookupException for fields but with
        // NoSuchMethodException for methods.
        assertSame(RuntimeEnvironment.getApplication(), Reflect.getFieldValue(b, "mContext"));
        assertEquals("go", Reflect.invokeMethod(b, "getText", (Object[]) null).toString());
        assertThrows(LookupException.class, () -> Reflect.getFieldValue(b, ""));
        assertThrows(NoSuchMethodException.class, () -> Reflect.invokeMethod(b, "", (Object[]) null));

        b.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.RED), null, null));
        b.setPressed(true);
        // A pressed button with a RippleDrawable background still reports no active ripple, and it
        // is not nested scrolling.
        assertFalse(ViewUtils.hasActiveRipple(b));
        assertFalse(ViewUtils.isNestedScrolling(b));
        assertNull(ViewUtils.getMenuItem(null));
        // getMenuItem gives null for null but throws NoSuchMethodException on a Button, and
        // getViewField throws LookupException.
        assertThrows(NoSuchMethodException.class, () -> ViewUtils.getMenuItem(b));
        assertThrows(LookupException.class, () -> ViewUtils.getViewField(b));
    }

    @Test
    public void resumedWindowIsWrappedOnceAndFound() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        Activity a = fill(c.get(), 2);
        ViewMonitor monitor = ViewMonitor.getInstance();
        // Once setup has run, the monitor has wrapped the activity's window. No touch listener was
        // set on the decor beforehand, so no earlier interceptor is kept.
        assertEquals(1, monitor.windows.size());
        WindowInterceptor w = monitor.windows.get(0);
        assertSame(a.getWindow(), w.getWindow());
        assertSame(a.getWindow().getDecorView(), w.getAnchorView());
        assertNull(WindowInterceptor.getTouchInterceptor(w));
        // Pausing and resuming does not wrap the same window a second time, though the poll count
        // reaches 2.
        c.pause().resume();
        assertEquals(1, monitor.windows.size());
        assertEquals(2, monitor.getPollCount());
        assertSame(w, monitor.findWindowForView(t));
        // A view never attached to a window has no window to find.
        assertNull(monitor.findWindowForView(new View(a)));

        ActivityController<Activity> c2 = Robolectric.buildActivity(Activity.class).setup();
        TextView tb = new TextView(c2.get());
        c2.get().setContentView(tb);
        c2.windowFocusChanged(true);
        // After a second activity comes up, its window is wrapped too.
        assertEquals(2, monitor.windows.size());
        // After stop, a third activity's window is not added, even once the looper has run.
        monitor.stop();
        ActivityController<Activity> c3 = Robolectric.buildActivity(Activity.class).setup();
        TextView tc = new TextView(c3.get());
        c3.get().setContentView(tc);
        idle();
        assertEquals(2, monitor.windows.size());

        b1.setVisibility(View.GONE);
        // b1, now GONE, is left out of the grouping. t falls under its activity window's
        // base-application type, and tc, whose window was never wrapped, falls under
        // ViewUtils.defaultWindowType.
        Map<Integer, List<View>> byType = ViewUtils.groupViewsByWindowType(new Object[] {tc, b1, t});
        assertEquals(2, byType.size());
        assertEquals(Collections.singletonList(t), byType.get(WindowManager.LayoutParams.TYPE_BASE_APPLICATION));
        assertEquals(Collections.singletonList(tc), byType.get(ViewUtils.defaultWindowType));
        List<View> order = new ArrayList<>();
        // For the input tc, tb, t, collectViewsByFocus returns weak references in the order t, tb,
        // tc; given no views, it returns null rather than an empty list.
        for (WeakReference<View> ref : ViewUtils.collectViewsByFocus(new Object[] {tc, tb, t})) order.add(ref.get());
        assertEquals(Arrays.asList(t, tb, tc), order);
        assertNull(ViewUtils.collectViewsByFocus(new Object[0]));
    }

    @Test
    public void touchReachesInterceptorAndEarlierListener() {
        // The activity is only created, so the listener below is on the decor before resume lets
        // the monitor wrap the window.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
        fill(c.get(), 2);
        List<MotionEvent> got = new ArrayList<>();
        boolean[] answer = {true};
        // ArrayList.add always returns true, so the listener records every event and answers with
        // answer[0].
        View.OnTouchListener earlier = (v, e) -> got.add(e) && answer[0];
        View decor = c.get().getWindow().getDecorView();
        decor.setOnTouchListener(earlier);
        c.start().resume().visible();
        idle();
        WindowInterceptor w = ViewMonitor.getInstance().windows.get(0);
        // The listener set before wrapping is kept as the window's touch interceptor.
        assertSame(earlier, WindowInterceptor.getTouchInterceptor(w));

        Point pt = center(t);
        MotionEvent in = down(pt.x, pt.y);
        // The dispatch returns the earlier listener's true, records t as the last touched view,
        // and passes the event on to that listener.
        assertTrue(decor.dispatchTouchEvent(in));
        assertSame(t, w.lastTouchedView);
        assertEquals(Collections.singletonList(in), got);

        answer[0] = false;
        MotionEvent out = down(-5, 2000);
        // Called directly with an off-screen event, the forwarder returns the listener's false and
        // clears lastTouchedView since nothing is under the point. It still hands the event to the
        // listener.
        assertFalse(new TouchForwarder(w).onTouch(decor, out));
        assertNull(w.lastTouchedView);
        assertEquals(Arrays.asList(in, out), got);
    }
}

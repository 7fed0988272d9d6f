/*
 * Static helpers for inspecting a live Android view hierarchy: hit-testing screen points to the
 * topmost view, finding ancestors or descendants by type or predicate, computing visible
 * rectangles in screen or window coordinates, adjusting them for display rotation, and reading
 * internal view state through reflection. The class initializer builds type lists (clickable,
 * scrollable, button-like, special) from fixed classes plus classes loaded by name per category.
 * Most queries funnel through collectMatchingViews, matchesAnyType and getScreenVisibleRect. The
 * static buffers screenLocation, windowLocation and tempRect are overwritten on every call that
 * uses them, so results built on them are only valid until the next such call.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ViewUtils {
    /**
     * Window type given to views with no known window; collectViewsByFocus always puts views of
     * this type in the focused group, whatever their actual focus.
     */
    public static int defaultWindowType = 10000;
    /**
     * Scratch array overwritten by every getScreenVisibleRect call with the root view's screen
     * location.
     */
    public static final int[] screenLocation = new int[2];
    /**
     * Scratch array overwritten by every getWindowVisibleRect call.
     */
    public static final int[] windowLocation = new int[2];
    /**
     * Shared scratch rectangle filled by getVisibleBounds and isWebViewLargelyVisible; a Rect
     * returned by getVisibleBounds can be this very instance, so its contents change on the next
     * call.
     */
    public static final Rect tempRect = new Rect();
    /**
     * Refilled by each collectViewsByFocus call; its entries are then appended to unfocusedViews.
     */
    public static final ArrayList<WeakReference<View>> focusedViews = new ArrayList<>();
    public static final ArrayList<WeakReference<View>> unfocusedViews = new ArrayList<>();
    /**
     * Live read-only wrapper over unfocusedViews; collectViewsByFocus returns it, so callers see
     * the contents of the most recent call, not a snapshot.
     */
    public static final List<WeakReference<View>> readOnlyViews = Collections.unmodifiableList(unfocusedViews);
    /**
     * Predicate instances handed to findFirstMatching by the findFirstAnimating, findFirstRippled,
     * findFirstFlagged and findFirstNestedScroll helpers.
     */
    public static ViewPredicate animatingFilter = new ViewPredicate() {
        @Override
        public boolean acceptView(View view) {
            return isViewAnimating(view);
        }
    };
    public static ViewPredicate rippleFilter = new ViewPredicate() {
        @Override
        public boolean acceptView(View view) {
            return isRippleActive(view);
        }
    };
    public static ViewPredicate flaggedFilter = new ViewPredicate() {
        @Override
        public boolean acceptView(View view) {
            return isTagged(view);
        }
    };
    public static ViewPredicate nestedScrollFilter = new ViewPredicate() {
        @Override
        public boolean acceptView(View view) {
            return matchesNestedScrolling(view);
        }
    };
    /**
     * Each type list may hold Class entries, which match subclasses too, or String entries, which
     * match an exact class name ignoring case; see matchesAnyType.
     */
    public static List<Object> clickableTypes;
    public static List<Object> scrollableTypes;
    public static List<Object> buttonTypes;
    /**
     * Filled once by initTypeCategories; each value holds only the classes that could be loaded,
     * so a list may be empty but every category that initTypeCategories puts is present.
     */
    public static HashMap<ViewTypes, List<Object>> typesByCategory;
    public static List<Object> specialTypes;

    static {
        try {
            clickableTypes = new ArrayList<>();
            scrollableTypes = new ArrayList<>();
            buttonTypes = new ArrayList<>();
            typesByCategory = new HashMap<>();
            specialTypes = new ArrayList<>();
            scrollableTypes.add(AbsListView.class);
            scrollableTypes.add(ScrollView.class);
            clickableTypes.add(AbsListView.class);
            clickableTypes.add(SeekBar.class);
            clickableTypes.add(Button.class);
            clickableTypes.add(ImageButton.class);
            clickableTypes.add(EditText.class);
            clickableTypes.add(TabWidget.class);
            // Must run before the addAll calls below, which read categories from typesByCategory;
            // a category missing from the map would yield null and make addAll throw.
            initTypeCategories();
            clickableTypes.addAll(typesByCategory.get(ViewTypes.SPECIAL_BUTTON));
            clickableTypes.addAll(typesByCategory.get(ViewTypes.SPECIAL_CONTROL));
            clickableTypes.addAll(typesByCategory.get(ViewTypes.CLICKABLE_CONTAINER));
            clickableTypes.addAll(typesByCategory.get(ViewTypes.BUTTON));
            clickableTypes.addAll(typesByCategory.get(ViewTypes.ICON_BUTTON));
            clickableTypes.addAll(typesByCategory.get(ViewTypes.ACTION_BUTTON));
            clickableTypes.addAll(typesByCategory.get(ViewTypes.MENU_ITEM));
            clickableTypes.addAll(typesByCategory.get(ViewTypes.COUNTED_CONTROL));
            buttonTypes.add(Button.class);
            buttonTypes.add(ImageButton.class);
            buttonTypes.addAll(typesByCategory.get(ViewTypes.SPECIAL_BUTTON));
            buttonTypes.addAll(typesByCategory.get(ViewTypes.ICON_BUTTON));
            buttonTypes.addAll(typesByCategory.get(ViewTypes.ACTION_BUTTON));
            buttonTypes.addAll(typesByCategory.get(ViewTypes.BUTTON));
            buttonTypes.addAll(typesByCategory.get(ViewTypes.MENU_ITEM));
            specialTypes.addAll(typesByCategory.get(ViewTypes.SPECIAL_BUTTON));
            specialTypes.addAll(typesByCategory.get(ViewTypes.SPECIAL_CONTROL));
        } catch(Exception e) {
            // Any failure here is only logged, leaving the type lists filled up to the failing
            // step.
            ErrorLog.logException(e, ViewTracker.decodeString(""));
        }
    }

    /**
     * Compares by reference and returns the position among direct children only; -1 for a null
     * argument or a view that is not a direct child.
     */
    public static int indexOfChild(ViewGroup root, View searchTarget) {
        if(root == null || searchTarget == null) return -1;
        for(int i = 0; i < root.getChildCount(); i++) {
            if(root.getChildAt(i) == searchTarget) return i;
        }
        return -1;
    }

    /**
     * A non-bitmap drawable is first replaced by getCurrent, so a state or level list yields the
     * drawable it currently shows. A BitmapDrawable returns its own bitmap; anything else is drawn
     * into a new ARGB_8888 bitmap sized to its bounds, and zero-sized bounds give null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if(drawable == null) return null;
        if(!(drawable instanceof BitmapDrawable))
            drawable = drawable.getCurrent();
        if(drawable == null) return null;
        Rect bounds = drawable.getBounds();
        boolean isBitmap = drawable instanceof BitmapDrawable;
        if(!isBitmap && bounds.width() > 0 && bounds.height() > 0) {
            int width = bounds.width();
            int height = bounds.height();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if(width != bounds.width() || height != bounds.height()) {
                float xScale = (float) width / (float) bounds.width();
                float yScale = (float) height / (float) bounds.height();
                canvas.scale(xScale, yScale);
            }
            drawable.draw(canvas);
            return bitmap;
        } else if(isBitmap) return ((BitmapDrawable) drawable).getBitmap();
        return null;
    }

    /**
     * Returns the adapter position of the row at window coordinate y, or INVALID_POSITION when no
     * row is found or anything throws.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static int positionAtY(AbsListView listView, int y) {
        try {
            Rect listBounds = getWindowVisibleRect(listView);
            // Converts y from window coordinates to coordinates relative to the list's visible
            // top, the space child getTop and getBottom use.
            y = y - listBounds.top;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Before API 28 the answer comes from a one-argument list method invoked
                // reflectively with the converted y.
                Object result = Reflect.invokeMethodWithParamCount(listView
                        , NamedTagSet.decodeString("")
                        , 1, y);
                return (int) result;
            }

            int count = listView.getChildCount();

            if(count > 0) {
                final int numColumns;
                if(listView instanceof GridView) {
                    numColumns = ((GridView) listView).getNumColumns();
                } else {
                    numColumns = 1;
                }

                if(listView.isStackFromBottom()) {
                    // Stepping by numColumns visits only the first child of each grid row, so a
                    // grid returns the first position of the matched row.
                    for(int i = count - 1; i >= 0; i -= numColumns) {
                        View v = listView.getChildAt(i);
                        // Bottom-up scan: the first row whose top is at or above y wins.
                        if(y >= v.getTop()) {
                            return listView.getFirstVisiblePosition() + i;
                        }
                    }
                } else {
                    for(int i = 0; i < count; i += numColumns) {
                        View v = listView.getChildAt(i);
                        // Top-down scan: with child bottoms 100, 200, 300 and y = 150 the second
                        // child matches, giving firstVisiblePosition + 1.
                        if(y <= v.getBottom()) {
                            return listView.getFirstVisiblePosition() + i;
                        }
                    }
                }
            }
        } catch(Exception e) {
            ErrorLog.logException(e
                    , ViewTracker.decodeString("")
                    , listView.getClass().getName());
        }

        return AbsListView.INVALID_POSITION;
    }

    /**
     * Maps a point for the current display rotation using the screen size DeviceInfo reports.
     * Example with a 1080 by 1920 screen at ROTATION_90: (100, 200) becomes (1080 - 200, 100) =
     * (880, 100). Unknown orientations return the point unchanged.
     */
    public static Point rotatePoint(Point location) {
        ImageSize screenSize = DeviceInfo.getSharedState().getScreenSize(true);
        Orientation currentOrientation = DeviceInfo.getSharedState().getOrientation();

        if(currentOrientation == Orientation.ROTATION_0) {
            return location;
        } else if(currentOrientation == Orientation.ROTATION_180) {
            return new Point(screenSize.getWidth() - location.x, screenSize.getHeight() - location.y);
        } else if(currentOrientation == Orientation.ROTATION_90) {
            return new Point(screenSize.getWidth() - location.y, location.x);
        } else if(currentOrientation == Orientation.ROTATION_270) {
            return new Point(location.y, screenSize.getHeight() - location.x);
        }

        return location;
    }

    /**
     * getGlobalVisibleRect yields the clipped visible area relative to the root view; offsetting
     * by the root's screen location turns it into absolute screen coordinates. A null view gives
     * an empty rectangle.
     */
    public static Rect getScreenVisibleRect(View target) {
        Rect visibleRect = new Rect();
        if(target == null) return visibleRect;
        target.getGlobalVisibleRect(visibleRect);
        target.getRootView().getLocationOnScreen(screenLocation);
        visibleRect.offset(screenLocation[0], screenLocation[1]);
        return visibleRect;
    }

    /**
     * Screen bounds derived from DeviceInfo's display sizes via the orientation-aware
     * rectFromSizes.
     */
    public static Rect getScreenRect() {
        return rectFromSizes(DeviceInfo.getSharedState().getDisplaySizes(true));
    }

    /**
     * Maps a rectangle for the current rotation, returning null for null or empty input. Example
     * with a 1080 by 1920 screen at ROTATION_90: (100, 200, 300, 400) becomes (1080 - 400, 100,
     * 1080 - 200, 300) = (680, 100, 880, 300). ROTATION_0 and unknown orientations return the same
     * instance.
     */
    public static Rect rotateRect(Rect rect) {
        if(rect == null || rect.width() < 1 || rect.height() < 1) {
            return null;
        }

        ImageSize screenSize = DeviceInfo.getSharedState().getScreenSize(true);
        Orientation currentOrientation = DeviceInfo.getSharedState().getOrientation();

        if(currentOrientation == Orientation.ROTATION_0) {
            return rect;
        } else if(currentOrientation == Orientation.ROTATION_180) {
            return new Rect(screenSize.getWidth() - rect.right
                    , screenSize.getHeight() - rect.bottom
                    , screenSize.getWidth() - rect.left
                    , screenSize.getHeight() - rect.top);
        } else if(currentOrientation == Orientation.ROTATION_90) {
            return new Rect(screenSize.getWidth() - rect.bottom
                    , rect.left, screenSize.getWidth() - rect.top
                    , rect.right);
        } else if(currentOrientation == Orientation.ROTATION_270) {
            return new Rect(rect.top
                    , screenSize.getHeight() - rect.right
                    , rect.bottom
                    , screenSize.getHeight() - rect.left);
        }

        return rect;
    }

    /**
     * Computes the usable bounds of an intercepted window, depending on multi-window mode, the
     * window's no-limits flag and whether its anchor hides the navigation bar.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Rect getVisibleBounds(WindowInterceptor winInterceptor) throws IllegalAccessException, NoSuchFieldException {
        Window win = winInterceptor.getWindow();
        View anchorView = winInterceptor.getAnchorView();

        Rect visibleRect = null;
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the decor insets, so the usable-size
        // calculation below does not apply.
        boolean hasNoLimitsFlag = (win != null
                && win.getAttributes() != null
                && (win.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);

        boolean isHidingNavigation = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && anchorView != null) {
            isHidingNavigation = (anchorView.getSystemUiVisibility()
                    & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }

        // Outside multi-window mode the result comes from device-wide sizes: the usable display
        // area normally, or the full real screen when the window ignores insets or hides
        // navigation.
        if(!ViewMonitor.getInstance().isInMultiWindow()) {
            if(!hasNoLimitsFlag && !isHidingNavigation) {
                ImageSize[] resolution = DeviceInfo.getSharedState().getUsableDisplaySizes();
                return rectFromSizes(resolution);
            }
            ImageSize screenSize = DeviceInfo.getSharedState().getRealScreenSize();
            return new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight());
        }

        if(!hasNoLimitsFlag) {
            // In multi-window mode without no-limits, the anchor's visible display frame bounds
            // the window; it is written into the shared tempRect.
            anchorView.getWindowVisibleDisplayFrame(tempRect);
            visibleRect = tempRect;
        } else {
            visibleRect = getScreenVisibleRect(anchorView);
        }

        return rotateRect(visibleRect);
    }

    /**
     * Uses resolution[0] as the size of the rectangle and resolution[1] as the size it is placed
     * within, positioned by orientation. Example at ROTATION_180 with [0] = 1080 by 1800 and [1] =
     * 1080 by 1920: (0, 120, 1080, 1920). ROTATION_90 and ROTATION_270 swap their placement on
     * tablets. Expects an array of at least two entries.
     */
    public static Rect rectFromSizes(ImageSize[] resolution) {
        ImageSize smaller = resolution[0];
        ImageSize greater = resolution[1];
        Orientation orientation = DeviceInfo.getSharedState().getOrientation();

        switch(orientation) {
            case ROTATION_0:
                return new Rect(0, 0, smaller.getWidth(), smaller.getHeight());
            case ROTATION_180:
                return new Rect(greater.getWidth() - smaller.getWidth()
                        , greater.getHeight() - smaller.getHeight()
                        , greater.getWidth()
                        , greater.getHeight());
            case ROTATION_90:
                if(DeviceInfo.isTabletDevice()) {
                    return new Rect(greater.getWidth() - smaller.getWidth()
                            , greater.getHeight() - smaller.getHeight()
                            , greater.getWidth()
                            , greater.getHeight());
                }
                return new Rect(0, 0, smaller.getWidth(), smaller.getHeight());
            case ROTATION_270:
                if(DeviceInfo.isTabletDevice()) {
                    return new Rect(0, 0, smaller.getWidth(), smaller.getHeight());
                }
                return new Rect(0, greater.getHeight() - smaller.getHeight()
                        , greater.getWidth()
                        , greater.getHeight());
            default:
                return new Rect(0, 0, smaller.getWidth(), smaller.getHeight());
        }
    }

    /**
     * Invokes a zero-argument method on the given view through reflection and casts its result;
     * reflection failures propagate to the caller.
     */
    public static MenuItem getMenuItem(View actionBar) throws IllegalAccessException
            , NoSuchMethodException
            , InvocationTargetException {
        if(actionBar == null) return null;
        return (MenuItem) Reflect.invokeMethod(
                actionBar
                , ViewTracker.decodeString("")
                , null);
    }

    /**
     * The event coordinates are relative to the parent view; adding the parent's visible screen
     * offset converts them to the screen coordinates findViewAt tests against.
     */
    public static View findViewAtEvent(MotionEvent event, View parent) {
        short absX = (short) event.getX(event.getActionIndex());
        short absY = (short) event.getY(event.getActionIndex());

        Rect parentLocation = getScreenVisibleRect(parent);
        absX += parentLocation.left;
        absY += parentLocation.top;

        return findViewAt(parent, absX, absY);
    }

    /**
     * Walks all the way up and returns the outermost AbsListView or ScrollView containing the
     * view, the view itself included, or null.
     */
    public static View findScrollableAncestor(View view) {
        return findOutermostAncestorOfTypes(view, scrollableTypes, null);
    }

    /**
     * Returns a 1-based index of the first matching view, in location order, that is currentView
     * or one of its ancestors, or -1 when none is. Views are ordered by visible left edge, ties
     * broken by top edge, so with lefts 0, 0, 50 and tops 10, 40, 10 the order is (0,10), (0,40),
     * (50,10).
     */
    public static int getVisualIndex(View currentView, View root, List<Object> typesToSearch) {
        List<View> allViewsByType = findViewsOfTypes(root, typesToSearch);

        // Our goal is to find out which index this view has if we define by location, left to right, top to bottom
        Collections.sort(allViewsByType, new Comparator<View>() {
            @Override
            public int compare(View o1, View o2) {
                Rect loc1 = getScreenVisibleRect(o1);
                Rect loc2 = getScreenVisibleRect(o2);
                if(loc1.left == loc2.left) {
                    return Integer.compare(loc1.top, loc2.top);
                } else return Integer.compare(loc1.left, loc2.left);
            }
        });

        // Loop all of them with a normal for loop so we get the index
        for(int i = 0; i < allViewsByType.size(); i++) {
            View current = allViewsByType.get(i);

            if(currentView == current || isDescendantOf(currentView, current)) {
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * When no custom rules are configured, the topmost enabled clickable view at the point is
     * preferred and then narrowed to its topmost visible descendant; otherwise, or if nothing
     * clickable is hit, the topmost visible view of any kind is returned.
     */
    public static View findViewAt(View root, int x, int y) {
        if(!AppSettings.getInstance().getHasCustomRules()) {
            // First try to only return clickable views
            View view = findTopViewAt(root, x, y, false);

            if(view != null) {
                // Verify that no view over it is blocking it
                return findTopViewAt(view, x, y, true);
            }
        }
        // Clickability based search found nothing, return anything visible

        return findTopViewAt(root, x, y, true);
    }

    /**
     * Counts matching views, root included, whose isShown is true; size is not checked.
     */
    public static int countVisibleOfClass(View root, Class<?> clazz) {
        List<View> views = findViewsOfClass(root, clazz);
        int count = 0;

        if(views == null || views.isEmpty()) return 0;

        for(View view : views) {
            if(view.isShown()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Unlike countVisibleOfClass, a shown view also needs a non-zero width and height to count.
     */
    public static boolean hasVisibleOfClass(View root, Class<?> clazz) {
        List<View> views = findViewsOfClass(root, clazz);

        if(views == null || views.isEmpty()) return false;

        for(View view : views) {
            if(view.isShown()
                    && view.getWidth() > 0
                    && view.getHeight() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Depth-first, stopping at the first instance found; the root itself counts.
     */
    public static boolean containsViewOfClass(View root, Class<?> clazz) {
        if(root == null) return false;

        if(clazz.isInstance(root)) return true;

        if(root instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) root;

            for(int i = 0; i < parent.getChildCount(); i++) {
                if(containsViewOfClass(parent.getChildAt(i), clazz)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first ImageView in pre-order, root included, that is shown and has a non-zero
     * size.
     */
    public static ImageView findVisibleImageView(View rootView) {
        List<ImageView> allImageViews = findViewsOfClass(rootView
                , ImageView.class);

        if(allImageViews.isEmpty()) return null;

        for(ImageView view : allImageViews) {
            if(view.isShown()
                    && view.getWidth() > 0
                    && view.getHeight() > 0) {
                return view;
            }
        }

        return null;
    }

    /**
     * True when no other view of this class in the whole root tree shares the view's id.
     */
    public static boolean isUniqueOfClass(View view
            , Class<?> clazz) {
        return isUniqueIdInRoot(view, toTypeList(clazz));
    }

    /**
     * The first TextView in pre-order that is shown, has a non-zero size and non-blank text
     * supplies the result.
     */
    public static String findFirstNonEmptyText(View rootView) {
        List<TextView> allTextViews = findViewsOfClass(rootView
                , TextView.class);

        if(allTextViews.isEmpty()) return null;

        for(TextView textView : allTextViews) {
            if(!TextUtils2.isBlank(textView.getText()) && textView.isShown()
                    && textView.getWidth() > 0
                    && textView.getHeight() > 0) {
                return textView.getText().toString();
            }
        }

        return null;
    }

    public static boolean isRippleActive(View source) {
        return hasActiveRipple(source);
    }

    /**
     * Only views in the COUNTED_CONTROL category are checked: a zero-argument method is invoked
     * reflectively and any non-zero int result means true. Reflection failures or a non-int result
     * give false.
     */
    public static boolean hasNonZeroTag(View source) {
        if(source == null) return false;
        if(!matchesCategory(ViewTypes.COUNTED_CONTROL, source)) return false;

        try {
            Object result = Reflect.invokeMethodWithParamCount(source
                    , NamedTagSet.decodeString("")
                    , 0);
            return ((int) result) != 0;
        } catch(Exception e) {
            // Not meant for debug logging
            return false;
        }
    }

    /**
     * Searches from the view's root for views of the given types and fails on any other view with
     * an equal id, so two views that both lack an id also count as a clash. The view itself need
     * not be one of the types.
     */
    public static boolean isUniqueIdInRoot(View view
            , List<Object> typesToSearch) {
        if(view == null) return false;
        List<View> allViews = findViewsOfTypes(view.getRootView(), typesToSearch);

        for(View other : allViews) {
            if(!view.equals(other) && other != null && view.getId() == other.getId()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Read-only wrapper; later changes to buttonTypes show through it.
     */
    public static List<Object> getButtonTypes() {
        return Collections.unmodifiableList(buttonTypes);
    }

    public static boolean isTagged(View source) {
        return hasNonZeroTag(source);
    }

    /**
     * Reads a field declared in View on the given view, then a field of that object, and returns
     * true only for Boolean.TRUE. Below API 14, on a missing holder object, or when reflection
     * fails (logged), the result is false.
     */
    public static boolean isNestedScrolling(View source) {
        if(source == null) return false;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return false;

        try {
            Object fieldValue = Reflect.getFieldValueDeclaredIn(source
                    , View.class, ViewTracker.decodeString(""));

            if(fieldValue != null) {
                return Boolean.TRUE.equals(Reflect
                        .getFieldValue(fieldValue, NamedTagSet.decodeString("")));
            }
        } catch(Exception e) {
            ErrorLog.logException(e, ViewTracker.decodeString(""));
        }

        return false;
    }

    /**
     * Returns the first list entry that is shown and has a non-zero size, or null for a null,
     * empty or fully hidden list.
     */
    public static <T extends View> T findFirstVisible(List<T> allTargetsOfSameType) {
        if(allTargetsOfSameType == null || allTargetsOfSameType.isEmpty()) return null;

        for(T view : allTargetsOfSameType) {
            if(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                return view;
            }
        }

        return null;
    }

    /**
     * False only when the list is both at its top and its bottom, meaning all content already
     * fits; a null or empty list therefore cannot scroll.
     */
    public static boolean canScroll(AbsListView listView) {
        boolean atTop = isAtTop(listView);
        boolean atBottom = isAtBottom(listView);

        if(atTop && atBottom) {
            return false;
        }

        return true;
    }

    public static boolean matchesNestedScrolling(View source) {
        return isNestedScrolling(source);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isTopAt(View targetView
            , int absX, int absY) {
        View possibleTop = findViewAt(targetView.getRootView(), absX, absY);

        // With nothing found the final comparison yields false, since the target is not null.
        if(possibleTop == null) {
            // No view found?
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && possibleTop.getAlpha() < 1.0f) {
            // A translucent view on top does not hide the target

            return true;
        }

        return possibleTop == targetView;
    }

    /**
     * Probes one pixel inside each visible corner, so a view partly covered still passes if any
     * corner is exposed. Views under 2 pixels wide or tall always return false.
     */
    public static boolean isAnyCornerOnTop(View targetView) {
        Rect bounds = getScreenVisibleRect(targetView);

        if(targetView.getWidth() >= 2 && targetView.getHeight() >= 2) {
            return isTopAt(targetView, bounds.left + 1, bounds.top + 1)
                    || isTopAt(targetView, bounds.right - 1, bounds.top + 1)
                    || isTopAt(targetView, bounds.left + 1, bounds.bottom - 1)
                    || isTopAt(targetView, bounds.right - 1, bounds.bottom - 1);
        }

        return false;
    }

    public static List<View> getSpecialViews(View rootView) {
        return findViewsOfTypes(rootView, specialTypes);
    }

    /**
     * Builds the full tree dump even when neither output is requested; only writeToFile appends it
     * to the file cache.
     */
    public static void logViewTree(View view
            , boolean writeToFile
            , boolean writeToLog) {
        String result = dumpViewTree(view, "", writeToLog);
        if(writeToFile) FileCache.appendLog(result);
    }

    /**
     * Describes a view by its location index among button-like views, refined by the list row or
     * container that holds it.
     */
    public static String getViewDescription(View view) {
        return getTargetIndex(view, true, buttonTypes);
    }

    /**
     * Pre-order dump: each view gets one line, and children get the indent extended by one decoded
     * unit per level. When writeToLog is set, each view's line is logged before its separator and
     * children are appended.
     */
    public static String dumpViewTree(View view
            , String indent
            , boolean writeToLog) {
        if(view == null) {
            return "";
        }

        StringBuilder ret = new StringBuilder(indent
                + describeView(view));

        if(writeToLog) Log.d("", ret.toString());
        ret.append(ViewTracker.decodeString(""));

        if(view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for(int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                String childDump = dumpViewTree(child
                        , indent + NamedTagSet.decodeString("")
                        , writeToLog);

                ret.append(childDump);
            }
        }

        return ret.toString();
    }

    public static boolean isOfSpecialType(View view) {
        return matchesAnyType(specialTypes, view);
    }

    /**
     * Keeps the width and height of the clipped visible area but places them at the view's own
     * top-left in window coordinates. For a view at window (0, 500) whose top 100 pixels are
     * clipped, with 300 pixels still visible, the result is (0, 500) to (width, 800), not the
     * clipped region's own position.
     */
    public static Rect getWindowVisibleRect(View view) {
        Rect windowRect = new Rect();
        if(view == null) return windowRect;
        view.getGlobalVisibleRect(windowRect);
        view.getLocationInWindow(windowLocation);

        // Offset correctly at root level

        windowRect.set(windowLocation[0]
                , windowLocation[1]
                , windowLocation[0] + windowRect.width()
                , windowLocation[1] + windowRect.height());

        return windowRect;
    }

    /**
     * Without anchor search the result is just the view's visual index among typesToSearch in the
     * whole root tree.
     */
    public static String getTargetIndex(View view
            , boolean searchForRelatedAnchorType
            , List<Object> typesToSearch) {
        if(!searchForRelatedAnchorType) {
            return String.valueOf(getVisualIndex(view, view.getRootView(), typesToSearch));
        }

        // Containers, clickable containers and scrollable types act as anchors; they are added to
        // the search so that an anchor holding the view can also match in getVisualIndex.
        List<Object> anchorTypesToSearch = new ArrayList<>(2);
        anchorTypesToSearch.addAll(typesByCategory.get(ViewTypes.CONTAINER));
        anchorTypesToSearch.addAll(typesByCategory.get(ViewTypes.CLICKABLE_CONTAINER));
        anchorTypesToSearch.addAll(scrollableTypes);

        List<Object> searchTypes = new ArrayList<>(typesToSearch);
        searchTypes.addAll(anchorTypesToSearch); // Search for the types we care about

        String result = String.valueOf(getVisualIndex(view
                , view.getRootView()
                , searchTypes));

        // Finds the nearest AbsListView ancestor, the view itself included, to index relative to a
        // list row.
        AbsListView commonScrollableParent = (AbsListView) findAncestorOfClass(view
                , AbsListView.class);

        if(commonScrollableParent != null) {
            // Inside a list, index relative to the list item that holds the view

            AppseeLogger.logDebug(1, NamedTagSet.decodeString(""));
            // The direct list child holding the view; its index among typesToSearch is combined
            // with the root-level index using a decoded format.
            View containerChild = findChildContaining(commonScrollableParent, view);

            if(containerChild != null) {
                int containerVisualIndex = ViewUtils
                        .getVisualIndex(view, containerChild, typesToSearch);
                result = String.format(Locale.US
                        , ViewTracker.decodeString("")
                        , result, containerVisualIndex);
            }
        } else {
            // Every anchor type with a matching ancestor reformats the current result again, so
            // several matching containers nest their indexes in the order of anchorTypesToSearch.
            for(Object type : anchorTypesToSearch) {
                Class<?> c = (Class<?>) type;
                View container = findAncestorOfClass(view, c);

                if(container != null) {
                    AppseeLogger.logFormatted(1
                            , NamedTagSet.decodeString("")
                            , c.getName());

                    // Found based on which we can try to calculate its position

                    int containerVisualIndex = ViewUtils
                            .getVisualIndex(view, container, typesToSearch);
                    result = String.format(Locale.US
                            , ViewTracker.decodeString("")
                            , result, containerVisualIndex);
                }
            }

            return result;
        }

        return result;
    }

    /**
     * Detects an active ripple on a RippleDrawable background through its internal fields from API
     * 21 on; any other background, an older API or any reflection failure gives false.
     */
    public static boolean hasActiveRipple(View source) {
        if(source == null) {
            return false;
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        Drawable background = source.getBackground();

        if(background == null || !(background instanceof RippleDrawable)) {
            return false;
        }

        try {
            boolean isPressed = false;
            Object fieldValue;

            // A non-null value in the first field, or Boolean.TRUE in the second, marks the ripple
            // as pressed without checking its animations.
            fieldValue = Reflect.getFieldValue(background, ViewTracker.decodeString(""));

            if(fieldValue != null) {
                isPressed = true;
            } else {
                fieldValue = Reflect.getFieldValue(background, NamedTagSet.decodeString(""));
                if(Boolean.TRUE.equals(fieldValue)) {
                    isPressed = true;
                }
            }

            if(!isPressed) {
                // A null count means the expected internal field is absent; the
                // IllegalStateException thrown here is caught below and turns into false.
                Object countValue = Reflect.getFieldValue(background
                        , ViewTracker.decodeString(""));

                if(countValue == null) {
                    String message = NamedTagSet.decodeString("");
                    AppseeLogger.logDebug(2, ViewTracker.decodeString(""));
                    throw new IllegalStateException(message);
                }

                int size = (int) countValue;

                // Before API 23 a positive count alone means an active ripple.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return size > 0;
                } else {
                    if(size <= 0) {
                        isPressed = false;
                    } else {
                        Object[] states = (Object[]) Reflect.getFieldValue(background
                                , ViewTracker.decodeString(""));

                        if(states == null) {
                            String message = NamedTagSet.decodeString("");
                            AppseeLogger.logDebug(2, ViewTracker.decodeString(""));
                            throw new IllegalStateException(message);
                        }

                        // From API 23 on, only the first count entries of the state array are
                        // checked; the first one whose zero-argument boolean method returns false
                        // counts as active, and if all return true the result is false.
                        for(int i = 0; i < size; i++) {
                            boolean isStateInactive = (boolean) Reflect.invokeMethod(states[i]
                                    , ViewTracker.decodeString("")
                                    , null);

                            if(!isStateInactive) {
                                // Consider as active
                                return true;
                            }
                        }
                    }
                }
            }

            return isPressed;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Reads a field from the view by reflection; the field name depends on whether the API is 24
     * or higher and on the view's exact class name.
     */
    public static Object getViewField(View view) throws IllegalAccessException
            , NoSuchFieldException {
        return Reflect.getFieldValue(view
                , Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && view
                        .getClass()
                        .getName()
                        .equals("") ? ViewTracker.decodeString("") : NamedTagSet.decodeString(""));
    }

    /**
     * Matches against the loaded classes of one category from typesByCategory.
     */
    public static boolean matchesCategory(ViewTypes category, View view) {
        return matchesAnyType(typesByCategory.get(category), view);
    }

    /**
     * Orders views as window layers: groups them by window type, walks types in ascending numeric
     * order, and places views of unfocused non-default windows before all views of focused or
     * default-type windows. Example: an unfocused type-2 view and a focused type-1 view come out
     * as [type 2, type 1]. Returns the shared readOnlyViews, or null for null or empty input.
     */
    public static List<WeakReference<View>> collectViewsByFocus(Object[] resultViews) {
        if(resultViews == null || resultViews.length == 0) {
            return null;
        }

        // Both lists are reused, so the contents from the previous call are discarded here.
        unfocusedViews.clear();
        focusedViews.clear();

        // We need to sort them by window type as those will act as "layers"

        HashMap<Integer, List<View>> windowTypesMap = groupViewsByWindowType(resultViews);

        Integer[] windowTypes = windowTypesMap.keySet().toArray(new Integer[0]);
        Arrays.sort(windowTypes);

        // First go from those lower down in the stack

        for(Integer windowType : windowTypes) {
            List<View> viewsOfType = windowTypesMap.get(windowType);

            for(View view : viewsOfType) {
                boolean windowIsFocused = view.hasWindowFocus();
                WeakReference<View> viewRef = new WeakReference<>(view);

                if(!windowIsFocused
                        && !windowType.equals(defaultWindowType)) {
                    unfocusedViews.add(viewRef);
                } else {
                    focusedViews.add(viewRef);
                }
            }
        }

        // Appending the focused group last leaves it at the end of the combined order.
        unfocusedViews.addAll(focusedViews);
        return readOnlyViews;
    }

    /**
     * Visible means the drawable reports isVisible and its bounds have positive width and height.
     */
    public static boolean isDrawableVisible(Drawable drawable) {
        if(drawable == null) {
            return false;
        }

        if(drawable.isVisible() && drawable.getBounds().width() > 0 && drawable.getBounds().height() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Compares the web view's full size, not its clipped area. Example: a 1080 by 1920 frame is
     * 2,073,600 pixels; with a share of 0.5 the web view needs at least 1,036,800.
     */
    public static boolean isWebViewLargelyVisible(WebView webView) {
        if(webView == null || !webView.isShown()) return false;

        // Compares the web view's area to the configured share of the visible display frame
        webView.getRootView().getWindowVisibleDisplayFrame(tempRect);
        double webViewArea = webView.getWidth() * webView.getHeight();
        double screenArea = tempRect.width() * tempRect.height();

        return webViewArea >= screenArea * AppSettings.getInstance().getWebViewShare();
    }

    /**
     * Returns the deepest shown view whose screen-visible rectangle contains the point. A view
     * outside the point prunes its whole subtree.
     */
    public static View findTopViewAt(View root
            , int x
            , int y
            , boolean allowNonClickable) {
        if(root == null || !root.isShown()) {
            return null;
        }

        Rect r = getScreenVisibleRect(root);

        if(containsPoint(r, x, y)) {
            if(root instanceof ViewGroup) {
                // Check all children from top to bottom
                ViewGroup parent = (ViewGroup) root;

                // Children are tried from last to first because later children draw over earlier
                // ones.
                for(int i = parent.getChildCount() - 1; i >= 0; i--) {
                    View result = findTopViewAt(parent.getChildAt(i)
                            , x, y, allowNonClickable);

                    if(result != null) {
                        return result;
                    }
                }
            }
            // When clickability is required and neither this view nor any child qualifies, null
            // lets the caller go on to earlier siblings even though the point lies inside this
            // view.
            if(!allowNonClickable && (!root.isEnabled() || !root.isClickable())) {
                return null;
            }

            return root;
        } else {
            // No need to go further if parent not on point

            return null;
        }
    }

    /**
     * Recurses upward carrying the latest match, so the match highest in the hierarchy wins;
     * defaultView is returned when no view on the path matches.
     */
    public static View findOutermostAncestorOfTypes(View root
            , List<Object> typesToSearch
            , View defaultView) {
        if(root == null) {
            return defaultView;
        }

        View finalResult = defaultView;

        if(matchesAnyType(typesToSearch, root)) {
            finalResult = root;
        }

        ViewParent parent = root.getParent();

        if(parent != null && parent instanceof View) {
            return findOutermostAncestorOfTypes((View) parent
                    , typesToSearch
                    , finalResult);
        }

        return finalResult;
    }

    /**
     * Returns the nearest match on the path from the view upward, the view itself included, or
     * null.
     */
    public static View findAncestorOfTypes(View root
            , List<Object> typesToSearch) {
        if(root == null) {
            return null;
        }

        if(matchesAnyType(typesToSearch, root)) {
            return root;
        }

        ViewParent parent = root.getParent();

        if(parent != null && parent instanceof View) {
            return findAncestorOfTypes((View) parent, typesToSearch);
        }

        return null;
    }

    /**
     * Returns the direct child of root that is searchTarget or contains it, or null.
     */
    public static View findChildContaining(ViewGroup root, View searchTarget) {
        if(root == null || searchTarget == null) {
            return null;
        }

        for(int i = 0; i < root.getChildCount(); i++) {
            View currentChild = root.getChildAt(i);

            if(isDescendantOf(searchTarget, currentChild)) {
                return currentChild;
            }
        }

        return null;
    }

    public static View findFirstAnimating(List<View> rootViewsByImportance) {
        return findFirstMatching(rootViewsByImportance, animatingFilter);
    }

    /**
     * Roots are tried in list order, and the first root whose shown subtree holds a match decides
     * the result, even if a later root has a match too.
     */
    public static View findFirstMatching(List<View> rootViewsByImportance, ViewPredicate predicate) {
        int rootViewCount = rootViewsByImportance.size();
        View matchingView = null;

        for(int i = 0; i < rootViewCount; i++) {
            View currentRootView = rootViewsByImportance.get(i);
            matchingView = findViewMatching(currentRootView, predicate);

            if(matchingView != null) {
                return matchingView;
            }
        }

        return null;
    }

    /**
     * True for AlertDialog instances or callbacks whose class name equals one of two decoded names
     * ignoring case; a null callback gives false.
     */
    public static boolean isDialogCallback(Window.Callback callback) {
        String className = null;

        if(callback != null) {
            className = callback.getClass().getName();
        }

        return callback instanceof AlertDialog
                || NamedTagSet.decodeString("").equalsIgnoreCase(className)
                || ViewTracker.decodeString("").equalsIgnoreCase(className);
    }

    public static View findFirstFlagged(List<View> flaggedViews) {
        return findFirstMatching(flaggedViews, flaggedFilter);
    }

    /**
     * Pre-order search that skips hidden subtrees entirely, since a view that is not shown returns
     * null before its children are checked.
     */
    public static View findViewMatching(View root, ViewPredicate predicate) {
        if(root == null || !root.isShown()) {
            return null;
        }

        if(predicate.acceptView(root)) {
            return root;
        }

        if(root instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) root;

            for(int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                View result = findViewMatching(child, predicate);

                if(result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * At top when the list is null or empty, or when position 0 is first visible and the first
     * child sits no higher than the top padding.
     */
    public static boolean isAtTop(AbsListView listView) {
        if(listView == null) return true;
        int itemCount = listView.getCount();

        if(itemCount == 0) {
            return true;
        }

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        return firstVisiblePosition == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    /**
     * Walks up to the nearest view, the source itself included, that is shown, enabled and
     * clickable, judging state rather than type.
     */
    public static View findClickableAncestor(View source) {
        if(source == null) return null;

        if(!source.isShown() || !source.isEnabled() || !source.isClickable()) {
            ViewParent parent = source.getParent();

            if(parent != null && parent instanceof View) {
                return findClickableAncestor((View) parent);
            }

            return null;
        }

        return source;
    }

    /**
     * At bottom when the list is null or empty, or when the last item is visible and the last
     * child ends within the bottom padding.
     */
    public static boolean isAtBottom(AbsListView listView) {
        if(listView == null) return true;
        int itemCount = listView.getCount();

        if(itemCount == 0) {
            return true;
        }

        int lastVisiblePosition = listView.getLastVisiblePosition();
        return lastVisiblePosition == listView.getCount() - 1
                && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    public static boolean isViewAnimating(View view) {
        return isAnimating(view);
    }

    /**
     * Builds a type list in argument order, dropping duplicate classes.
     */
    public static List<Object> toTypeList(Class<?>... classes) {
        List<Object> typeList = new ArrayList<>(classes.length);

        // Create a list so we can add to it all the types we want searched for

        for(Class<?> clazz : classes) {
            if(!typeList.contains(clazz)) {
                typeList.add(clazz);
            }
        }

        return typeList;
    }

    /**
     * Hidden views are skipped. A view whose window cannot be found gets defaultWindowType;
     * otherwise the window's layout type is the key.
     */
    public static HashMap<Integer, List<View>> groupViewsByWindowType(Object[] resultViews) {
        HashMap<Integer, List<View>> windowTypesMap = new HashMap<>();

        for(Object object : resultViews) {
            View view = (View) object;

            if(!view.isShown()) {
                continue;
            }

            // Read only what is visible

            WindowInterceptor windowWrapper = ViewMonitor
                    .getInstance()
                    .findWindowForView(view);
            Integer windowType = defaultWindowType;

            if(windowWrapper != null && windowWrapper.getWindow() != null) {
                windowType = windowWrapper.getWindow().getAttributes().type;
            }

            if(!windowTypesMap.containsKey(windowType)) {
                windowTypesMap.put(windowType, new ArrayList<>());
            }

            windowTypesMap.get(windowType).add(view);
        }

        return windowTypesMap;
    }

    /**
     * Nearest ancestor, the view itself included, whose type is in clickableTypes, regardless of
     * its enabled or clickable state.
     */
    public static View findClickableParent(View view) {
        if(view == null) return null;
        return findAncestorOfTypes(view, clickableTypes);
    }

    /**
     * Reads the standard android.R.id.message TextView from a LinearLayout dialog root; other
     * roots, a missing view or blank text give null.
     */
    public static String getDialogMessage(View dialogView) {
        if(dialogView == null || !(dialogView instanceof LinearLayout)) {
            return null;
        }

        TextView tvMessage = dialogView.findViewById(android.R.id.message);

        if(tvMessage == null || TextUtils2.isBlank(tvMessage.getText())) {
            return null;
        }

        return tvMessage.getText().toString();
    }

    /**
     * Collects the root and all descendants that are instances of the class, in pre-order; the
     * cast to the caller's element type is unchecked.
     */
    public static <T extends View> List<T> findViewsOfClass(View rootView, Class<?> clazz) {
        List<Object> classList = new ArrayList<>(1);
        List<T> finalList = new ArrayList<>();

        classList.add(clazz);
        collectMatchingViews(rootView, classList, finalList);
        return finalList;
    }

    public static <T extends View> List<T> findViewsOfTypes(View viewToSearch, List<Object> typesToSearch) {
        List<T> finalList = new ArrayList<>();
        collectMatchingViews(viewToSearch, typesToSearch, finalList);
        return finalList;
    }

    public static boolean isAnimating(View rootView) {
        if(rootView == null) return false;
        Animation anim = rootView.getAnimation();
        return anim != null && anim.hasStarted() && !anim.hasEnded();
    }

    public static View findFirstNestedScroll(List<View> rootViewsByImportance) {
        return findFirstMatching(rootViewsByImportance, nestedScrollFilter);
    }

    /**
     * Pre-order traversal that appends each matching view once; the contains check skips a view
     * already in foundViews, including entries present before the call.
     */
    public static <T> void collectMatchingViews(View rootView
            , List<Object> typesToSearch
            , List<T> foundViews) {
        if(rootView == null) return;

        if(!foundViews.contains(rootView)) {
            if(matchesAnyType(typesToSearch, rootView)) {
                foundViews.add((T) rootView);
            }
        }

        if(!(rootView instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) rootView;

        for(int i = 0; i < viewGroup.getChildCount(); i++) {
            View currentChild = viewGroup.getChildAt(i);
            collectMatchingViews(currentChild, typesToSearch, foundViews);
        }
    }

    /**
     * Maps each category to class names decoded at runtime and loads them. Names that fail to load
     * are skipped, so a category's list holds only available classes. Categories already in
     * typesByCategory are left as they are, so repeat calls change nothing.
     */
    public static void initTypeCategories() {
        HashMap<ViewTypes, String[]> classNamesByCategory = new HashMap<>();

        classNamesByCategory.put(ViewTypes.BUTTON, new String[] {
                NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
        });

        classNamesByCategory.put(ViewTypes.ACTION_BUTTON, new String[] {
                NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
        });

        classNamesByCategory.put(ViewTypes.ICON_BUTTON, new String[] {
                NamedTagSet.decodeString("")
        });

        classNamesByCategory.put(ViewTypes.CLICKABLE_CONTAINER, new String[] {
                ViewTracker.decodeString("")
        });

        classNamesByCategory.put(ViewTypes.SPECIAL_BUTTON, new String[] {
                NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
        });

        classNamesByCategory.put(ViewTypes.SPECIAL_CONTROL, new String[] {
                NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
        });

        classNamesByCategory.put(ViewTypes.CONTAINER, new String[] {
                ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
        });

        classNamesByCategory.put(ViewTypes.MENU_ITEM, new String[] {
                ViewTracker.decodeString("")
                , NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
        });

        classNamesByCategory.put(ViewTypes.COUNTED_CONTROL, new String[] {
                NamedTagSet.decodeString("")
                , ViewTracker.decodeString("")
        });

        for(ViewTypes category : classNamesByCategory.keySet()) {
            if(!typesByCategory.containsKey(category)) {
                List<Object> typeList = new ArrayList<>();
                String[] classNames = classNamesByCategory.get(category);

                for(String name : classNames) {
                    Class<?> clazz = loadClassOrDefault(name);

                    if(clazz == null || clazz == NoMatchType.class) {
                        continue;
                    }

                    typeList.add(clazz);
                }

                typesByCategory.put(category, typeList);
            }
        }
    }

    /**
     * Walks up from searchTarget, the target itself included, and returns true on reaching root;
     * reaching the top of the hierarchy gives false.
     */
    public static boolean isDescendantOf(View searchTarget, View root) {
        while(searchTarget != null) {
            if(searchTarget.equals(root)) return true;

            ViewParent possParent = searchTarget.getParent();

            if(possParent != null && possParent instanceof View) {
                searchTarget = (View) possParent;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Both edges are inclusive, so a point on the right or bottom edge counts; an empty rectangle
     * contains nothing.
     */
    public static boolean containsPoint(Rect rect, int x, int y) {
        return rect.left < rect.right
                && rect.top < rect.bottom
                && rect.left <= x && x <= rect.right
                && rect.top <= y && y <= rect.bottom;
    }

    public static boolean isButtonLike(View view) {
        return matchesAnyType(buttonTypes, view);
    }

    /**
     * One line of class name, id, hash code, screen-visible rectangle and state flags, plus
     * formatted text for TextViews; any exception during formatting gives null.
     */
    public static String describeView(View view) {
        if(view == null) {
            return "";
        }

        String text = null;

        try {
            if(view instanceof TextView) {
                text = String.format(NamedTagSet.decodeString("")
                        , ((TextView) view).getText().toString())
                        .replace(ViewTracker.decodeString(""), NamedTagSet.decodeString(""))
                        .replace(ViewTracker.decodeString(""), NamedTagSet.decodeString(""));
            }

            return String.format(
                    Locale.US
                    , ViewTracker.decodeString("")
                    , view.getClass().getName()
                    , view.getId()
                    , view.hashCode()
                    , formatRect(getScreenVisibleRect(view))
                    , view.isShown()
                    , view.isClickable()
                    , view.isEnabled()
                    , isAnimating(view)
                    , text == null ? "" : NamedTagSet.decodeString("") + text);
        } catch(Exception e) {
            return null;
        }
    }

    public static String formatRect(Rect rect) {
        return String.format(Locale.US, NamedTagSet.decodeString(""), rect.left, rect.top, rect.right, rect.bottom);
    }

    public static View findAncestorOfClass(View view
            , Class<?> clazz) {
        List<Object> classList = new ArrayList<>(1);
        classList.add(clazz);
        return findAncestorOfTypes(view, classList);
    }

    /**
     * Class.forName also initializes the loaded class. A class that is not found is logged and
     * mapped to NoMatchType, so the result is never null.
     */
    public static Class<?> loadClassOrDefault(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            AppseeLogger.logDebug(1
                    , NamedTagSet.decodeString("").concat(className));
        }

        return NoMatchType.class; // Return invalid type to avoid null pointer
    }

    /**
     * Class entries match by instanceof, including subclasses; String entries match only the exact
     * class name, ignoring case; entries of other kinds never match.
     */
    public static boolean matchesAnyType(List<Object> typesToSearch
            , View view) {
        int count = typesToSearch.size();

        for(int i = 0; i < count; i++) {
            Object typeDefinition = typesToSearch.get(i);

            if(typeDefinition instanceof Class) {
                Class<?> typeTest = (Class<?>) typeDefinition;
                if(typeTest.isInstance(view)) return true;
            } else if(typeDefinition instanceof String) {
                if(typeDefinition.toString().equalsIgnoreCase(view.getClass().getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Searches the roots in order for the first shown view with an active ripple, using
     * hasActiveRipple.
     */
    public static View findFirstRippled(List<View> rootViewsByImportance) {
        return findFirstMatching(rootViewsByImportance, rippleFilter);
    }
}

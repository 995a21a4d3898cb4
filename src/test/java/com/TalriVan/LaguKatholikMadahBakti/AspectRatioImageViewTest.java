/*
 * Checks how AspectRatioImageView measures itself. Each test builds the view from an attribute set
 * naming the matched side, both ratios and an ancestor id, gives it a 100x50 drawable, puts it in
 * a hierarchy and measures it with one side exact and the other unspecified. The assertions expect
 * the free side to follow the drawable's 2:1 shape. They expect the matched side to be capped at
 * half of a 300-pixel ancestor that carries the id. They expect no cap when no such ancestor
 * exists up to the window root.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * android.R.id.list is the id that relativeToId names in matchingView, so only an ancestor
     * given this id can cap the view.
     */
    private static final int ANCESTOR_ID = android.R.id.list;

    /**
     * setup() takes the activity through create, start and resume, so the last test's
     * setContentView attaches to a real window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view matching one side, capped at half of the ancestor with ANCESTOR_ID, showing a 100x50 drawable. */
    private AspectRatioImageView matchingView(String side) {
        // Values are given as strings, as in layout XML; ratios of 0.5 put the cap at half of the
        // ancestor's size.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, side)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.relativeToId, "@android:id/list")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The width is exact and the height unspecified, so the view is left to choose its height from
     * the matched width.
     */
    private static void measureAtWidth(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void heightFollowsTheMatchedWidth_cappedByTheAncestorWithTheId() {
        // The parent has no id, so nothing caps the view: width 200 with a 100x50 drawable gives
        // 200 * 50 / 100 = 100.
        AspectRatioImageView free = matchingView("width");
        FrameLayout plain = new FrameLayout(activity);
        plain.addView(free);
        measureAtWidth(free, 200);
        assertEquals(100, free.getMeasuredHeight());

        AspectRatioImageView capped = matchingView("width");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(ANCESTOR_ID);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        // A layout between the view and the id'd ancestor shows the search goes past the direct
        // parent.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        middle.addView(capped);
        measureAtWidth(capped, 200);
        // The width is capped at 300 * 0.5 = 150, so the height is 75.
        assertEquals(150, capped.getMeasuredWidth());
        assertEquals(75, capped.getMeasuredHeight());
    }

    @Test
    public void widthFollowsTheMatchedHeight_cappedByTheAncestorWithTheId() {
        AspectRatioImageView capped = matchingView("height");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(ANCESTOR_ID);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        ancestor.addView(capped);
        // The mirror of measureAtWidth: the height is exact and the width unspecified.
        capped.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // The height is capped at 300 * 0.5 = 150, so the width is 300.
        assertEquals(150, capped.getMeasuredHeight());
        assertEquals(300, capped.getMeasuredWidth());
    }

    @Test
    public void noAncestorWithTheIdUpToTheWindowRoot_meansNoCap() {
        AspectRatioImageView view = matchingView("width");
        FrameLayout content = new FrameLayout(activity);
        content.addView(view);
        // The content goes under the activity's window, and nothing up to its root carries
        // android.R.id.list, so the 200-wide view keeps the uncapped height of 100.
        activity.setContentView(content);
        measureAtWidth(view, 200);
        assertEquals(100, view.getMeasuredHeight());
    }
}

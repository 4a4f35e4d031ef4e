/*
 * Measures an AspectRatioImageView holding a 200 by 100 drawable under exact specs and checks
 * which side follows the 2:1 ratio for each fit value. It then checks how a referenceView
 * ancestor, scaled by widthRatio, caps the size.
 */
package com.garvevik.construction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view sizes itself to its image's aspect ratio, capped by a named ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every view built here gets a fresh 200 by 100 drawable, so each expected size below is the
     * other side doubled or halved.
     */
    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void fitsTheImageAndCapsItToItsAncestor() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build());
        view.measure(exactly(300), exactly(300));
        // With both sides fitted in a 300 square, width 300 sets height 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        // Fitting width alone ignores the exact height of 50: width 400 gives height 200.
        view.measure(exactly(400), exactly(50));
        assertEquals(200, view.getMeasuredHeight());
        view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height").build());
        // Fitting height alone, height 300 gives width 600, past the exact width of 50.
        view.measure(exactly(50), exactly(300));
        assertEquals(600, view.getMeasuredWidth());

        FrameLayout ancestor = new FrameLayout(app);
        // Its id is the one the referenceView attribute below names.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        view.setPadding(10, 10, 10, 10);
        ancestor.addView(view);
        view.measure(exactly(1000), exactly(1000));
        // a cap of 400 * 0.5 - 20 = 180 for the image, plus the padding
        assertEquals(200, view.getMeasuredWidth());
        // The height is the capped width 180 halved to 90, plus 20 of padding.
        assertEquals(110, view.getMeasuredHeight());

        // in a window, a reference that is no ancestor ends the walk at the root and caps nothing
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.referenceView, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build());
        // Here the view's parents lead up to the window root, and none of them carries the toolbar
        // id.
        activity.setContentView(view);
        view.measure(exactly(300), exactly(300));
        assertEquals(150, view.getMeasuredHeight());
    }
}

/*
 * Measures AspectRatioImageView built from Robolectric attribute sets, each showing a 100 x 50
 * bitmap and measured with an exact width and an at-most height. One case sizes the view from the
 * width and the image's 2:1 ratio alone; the other bounds it by an ancestor named through the
 * parent-id attribute and by width and height ratios of that ancestor.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Supplies the context and resources for the views and their bitmaps.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view made from XML attributes, showing a 100 x 50 image. */
    private AspectRatioImageView view(AttributeSet attributes) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * The height spec is only an upper limit, so the view chooses its own height below it.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void heightFollowsTheWidthAtTheImagesRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioScale, "1").build());
        // 300 wide at the image's 2:1 ratio gives 150 high, well under the 1000 limit.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorNamedByParentIdBoundsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor's size comes only from its layout params; it is never measured or laid out.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // The view's direct parent is not the named ancestor, so the lookup has to go past the
        // immediate parent.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioScale, "3")
                .addAttribute(R.attr.aspectRatioParentId, "@android:id/content")
                .addAttribute(R.attr.aspectRatioWidthRatio, "0.5")
                .addAttribute(R.attr.aspectRatioHeightRatio, "0.5")
                .build());
        parent.addView(view);
        // Half of the 400 x 400 ancestor bounds the box to 200 x 200, so 100 x 50 scales twice
        measure(view, 1000, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}

/*
 * Robolectric tests check three things. AspectRatioImageView must size itself from its drawable's
 * intrinsic ratio under each adjust flag and under an ancestor's height cap. DetachingRecyclerView
 * must clear its adapter once it leaves the window. The Glide module declared in the manifest must
 * set the decode format. The static helpers build fixed-size drawables, apply measure specs and
 * create views carrying an adjust attribute. Each test builds its own views, so no state passes
 * between tests.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    /**
     * A ShapeDrawable with set intrinsic sizes gives the view a known aspect ratio without
     * decoding any image.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    /**
     * The adjust value is passed as flag text such as "width|height" through a built attribute
     * set, as it would appear in layout XML.
     */
    private static AspectRatioImageView view(String adjust) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
    }

    @Test
    public void screenArtworkKeepsItsRatioUnderTheAncestorCap() {
        FrameLayout screen = new FrameLayout(RuntimeEnvironment.getApplication());
        LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio_screen, screen);
        AspectRatioImageView artwork = screen.findViewById(R.id.artwork);
        artwork.setImageDrawable(drawable(100, 200));
        // The ancestor's height is known from the second pass on: 0.4 of 1000 caps the height.
        measure(screen, 400, MeasureSpec.EXACTLY, 1000, MeasureSpec.EXACTLY);
        // View.measure skips remeasuring when the specs match the previous pass, so forcing a
        // layout request makes the artwork measure again now that the ancestor has a measured
        // height.
        artwork.requestLayout();
        measure(screen, 400, MeasureSpec.EXACTLY, 1000, MeasureSpec.EXACTLY);
        // The 100x200 drawable is twice as tall as wide, so a height capped at 400 yields a width
        // of 400 * 100 / 200 = 200.
        assertEquals(200, artwork.getMeasuredWidth());
        assertEquals(400, artwork.getMeasuredHeight());
    }

    @Test
    public void aTargetAncestorThatIsNotThereLeavesTheSizeUncapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.targetParent, "@id/screen").addAttribute(R.attr.heightRatio, "0.5").build();
        AspectRatioImageView artwork = new AspectRatioImageView(activity, attrs);
        artwork.setImageDrawable(drawable(200, 100));
        activity.setContentView(artwork);
        measure(artwork, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        // The 200x100 drawable's 2:1 ratio at the full 300 width gives 300 / 2 = 150.
        assertEquals(150, artwork.getMeasuredHeight());
    }

    @Test
    public void adjustsBothWaysOrOneWay() {
        AspectRatioImageView both = view("width|height");
        both.setImageDrawable(drawable(200, 100));
        measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        // With both sides AT_MOST 300, the wider side takes the full 300 and the height follows
        // the 2:1 ratio to 150.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = view("width");
        width.setImageDrawable(drawable(200, 100));
        // Only the height adapts here: the exact 300 width gives 150 by the drawable's ratio, well
        // under the 1000 bound.
        measure(width, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height");
        height.setImageDrawable(drawable(200, 100));
        // Only the width adapts here: the exact 50 height gives 50 * 2 = 100 by the 2:1 ratio.
        measure(height, 1000, MeasureSpec.AT_MOST, 50, MeasureSpec.EXACTLY);
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // The root is the content view of a set-up activity, so adding the list attaches it to the
        // window, and removing it detaches it.
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndPrefersArgb8888() throws Exception {
        GlideModule configuration = null;
        // ManifestParser reads the GlideModule entries declared as meta-data in the app manifest.
        // The loop keeps the last GlideConfiguration it finds.
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            if (module instanceof GlideConfiguration) {
                configuration = module;
            }
        }
        assertTrue(configuration != null);
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        configuration.applyOptions(RuntimeEnvironment.getApplication(), builder);
        // GlideBuilder offers no getter for the chosen format, so the test reads the private field
        // by reflection and depends on the library keeping that field name.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}

/*
 * Tests three view pieces: the SlidingPanel fade animation, which hides the panel once it ends;
 * DetachingRecyclerView, which drops its adapter when removed from its window; and the app's Glide
 * configuration, which sets the decode format.
 */
package com.mivorio.dev230101.app214460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void slidingPanelTakesItsDurationAndGoesGoneWhenItsAnimationEnds() {
        Activity activity = Robolectric.buildActivity(Audio20790.class).get();
        activity.setTheme(R.style.AppTheme);
        View screen = LayoutInflater.from(activity).inflate(R.layout.audio_main, null);
        SlidingPanel panel = screen.findViewById(R.id.player_panel);
        // The animation is private to the panel, so it is read by reflection and driven by hand
        // instead of through frames.
        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");

        Transformation transformation = new Transformation();
        // After start(), the first getTransformation call takes its time, 1000, as the start. At
        // 249 ms the panel is still visible, and by 251 ms the end has set it GONE.
        fade.start();
        fade.getTransformation(1000, transformation);
        fade.getTransformation(1000 + 249, transformation);
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1000 + 251, transformation);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Null arguments are enough here, because the test only checks whether the adapter is
        // attached.
        list.setAdapter(new TrackAdapter(activity, null, null, null));
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsAndAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is opened by reflection. PREFER_ARGB_8888 shows the
        // configuration was found and applied when Glide was built.
        java.lang.reflect.Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}

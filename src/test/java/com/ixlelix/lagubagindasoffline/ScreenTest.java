/*
 * Checks, under Robolectric, what the song screen shows right after it opens and how
 * AspectRatioImageView sizes itself from its XML attributes. The screen test uses Start to
 * register the bound services before the activity is built, then to run the services it started.
 * Each size case builds a fresh view tree in measure and compares the result through assertSize.
 * texts gathers the text of every TextView below a view for the list check.
 */
package com.ixlelix.lagubagindasoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    @Test
    public void screenOpensWithTheBundledTracks()
    {
        // Registration has to come before setup(), which takes the activity through create, start
        // and resume; a bindService made then finds only services that are already registered.
        Start.hostBoundServices(RuntimeEnvironment.getApplication());
        ActivityController<Audio498501> screen = Robolectric.buildActivity(Audio498501.class).setup();
        Audio498501 activity = screen.get();
        // Delivers the intents of the services started during setup and idles the main looper, so
        // what they post back reaches the screen before the checks.
        Start.runStartedServices(RuntimeEnvironment.getApplication());

        assertEquals("Songs", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // containsAll ignores row order and any other texts in the rows; the message lists every
        // text found, so a failure shows what the rows held.
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("Morning Rain", "River Song", "Night Lights", "Evening Wind", "Radio Lagu")));
        // With no track chosen yet, the player area is expected to show these idle values.
        assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // isShown is true only if this view and all its ancestors are visible, which is stricter
        // than a visibility check on the view alone.
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        screen.pause().stop().destroy();
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsAttributes()
    {
        // A 200x100 drawable in 300 wide and 300 high.
        assertSize(300, 150, measure("width", null, MeasureSpec.EXACTLY, MeasureSpec.AT_MOST));
        // With the height exact at 300, the expected width is 300 × 200 / 100 = 600, above the 300
        // that AT_MOST allows, so this case is not expected to be clipped to the width spec.
        assertSize(600, 300, measure("height", null, MeasureSpec.AT_MOST, MeasureSpec.EXACTLY));
        // Both flags under two AT_MOST limits: the width fills 300 and the height follows as 300 ×
        // 100 / 200 = 150.
        assertSize(300, 150, measure("width|height", null, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST));
        // The reference ancestor, 400 wide, caps the width at half of it.
        assertSize(300, 100, measure("width", "0.5", MeasureSpec.EXACTLY, MeasureSpec.AT_MOST));
        // No flag: a plain ImageView.
        assertSize(200, 100, measure(null, null, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST));
    }

    /**
     * Only the image view is measured. The ancestor is never measured or laid out, so the 400 it
     * offers exists only in its layout params.
     */
    private static int[] measure(String adjust, String widthRatio, int widthMode, int heightMode)
    {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (adjust != null)
            builder.addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null)
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/recycler");
        AttributeSet attrs = builder.build();

        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // Gives the ancestor the id that referenceView names, so the lookup up the tree can find
        // it.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        parent.addView(view);

        // Both specs carry 300; only the modes differ between the cases.
        view.measure(MeasureSpec.makeMeasureSpec(300, widthMode), MeasureSpec.makeMeasureSpec(300, heightMode));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static void assertSize(int width, int height, int[] measured)
    {
        // Comparing "WxH" strings makes a failure report both sizes at once.
        assertEquals(width + "x" + height, measured[0] + "x" + measured[1]);
    }

    /**
     * Depth-first in child order, with no visibility check. A TextView subclass counts as text and
     * its children are not visited; other leaf views add nothing.
     */
    static List<String> texts(View view)
    {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView)
            result.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }
}

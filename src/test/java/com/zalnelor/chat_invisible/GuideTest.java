/*
 * One test: the first-run guide hides the content until it is tapped, and once dismissed it stays
 * gone for a later MainActivity.
 */
package com.zalnelor.chat_invisible;

import static org.junit.Assert.*;

import android.view.View;

import com.zalnelor.chat_invisible.addons.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Test
    public void guideShowsUntilTappedThenNeverAgain() {
        // login2 is set before launch, the state in which the guide is expected to show.
        Preferences.saveBool(RuntimeEnvironment.getApplication(), "login2", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View guide = main.findViewById(R.id.main_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.GONE, main.content.getVisibility());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(View.VISIBLE, main.content.getVisibility());

        // A new activity over the same preferences shows no guide.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.main_guide).getVisibility());
    }
}

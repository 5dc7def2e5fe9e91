/*
 * Checks, after app start under Robolectric, that a CrashlyticsTree is planted in Timber and that
 * the info screen's version text begins with its fixed prefix.
 */
package com.zalbemex.crystal;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zalbemex.crystal.views.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appPlantsItsLogTreeAndInfoShowsTheVersion() {
        assertTrue(Timber.forest().stream().anyMatch(tree -> tree instanceof CrashlyticsTree));

        InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
        TextView version = info.findViewById(R.id.version_textview);
        // startsWith leaves whatever follows the final "v" unchecked.
        assertTrue(version.getText().toString().startsWith("Crystal v1.0 built for Sketch 69\nusb api v"));
    }
}

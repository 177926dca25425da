/*
 * Checks under Robolectric that the application built from the manifest is a TApplication and has
 * its base context and package manager attached.
 */
package com.obterex.townkins.global;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TApplicationTest {

    @Test
    public void applicationStartsFromTheManifestWithItsBaseContext() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric instantiates the application class the manifest declares, so this fails if
        // the manifest names another class.
        assertTrue(app instanceof TApplication);
        // A null base context would mean the application was never attached to a context.
        assertNotNull(app.getBaseContext());
        assertNotNull(app.getPackageManager());
    }
}

/*
 * Feeds ElraRexManagedInstallResultReceiver a failed install result for version code 172, then
 * checks that the receiver records that code and a back-off time still in the future in the
 * ElraRexConfig preferences.
 */
package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElraRexManagedInstallResultReceiverTest {

    @Test
    public void instalacaoQueFalhouFicaRegistrada() {
        Application app = RuntimeEnvironment.getApplication();
        Intent resultado = new Intent("com.elrarex.app.MANAGED_INSTALL_RESULT")
                .putExtra("lp_target_version_code", 172)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT);

        // onReceive is called directly with the application context, so no broadcast routing takes
        // part.
        new ElraRexManagedInstallResultReceiver().onReceive(app, resultado);

        // These are the keys ElraRexUpdateClient reads before installing that code again.
        SharedPreferences prefs = app.getSharedPreferences("ElraRexConfig", Context.MODE_PRIVATE);
        assertEquals(172, prefs.getInt("ota_install_fail_version_code", 0));
        // Only checks that the block ends after now; its length is not fixed by this test.
        assertTrue(prefs.getLong("ota_install_fail_until_ms", 0L) > System.currentTimeMillis());
    }
}

/*
 * Drives WatchdogService the way MainActivity leaves it. Static markers for visibility, heartbeat
 * and voluntary exit are set, and then the service is created and started. With the player gone
 * and no voluntary exit, it must relaunch SplashActivity with skip_abertura after simulated
 * minutes on the main looper; after a voluntary exit it must not. GuardianJobService must start
 * the watchdog with its check extra and leave a guardian job pending, and starting the watchdog
 * alone must schedule that job.
 */
package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WatchdogServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** As MainActivity leaves it: a fresh beat, then the player goes away. */
    private void iniciarComoMainActivity(boolean saidaVoluntaria) {
        // Order matters: the beat is taken while visible, then visibility drops before the service
        // starts.
        WatchdogService.marcarAplicativoVisivel(app, true);
        WatchdogService.updateHeartbeat(app);
        WatchdogService.marcarAplicativoVisivel(app, false);
        WatchdogService.marcarSaidaVoluntaria(app, saidaVoluntaria);
        // flags 0 and startId 1 are passed to onStartCommand.
        Robolectric.buildService(WatchdogService.class, new Intent(app, WatchdogService.class))
                .create().startCommand(0, 1);
    }

    @Test
    public void heartbeatParadoTrazOPlayerDeVolta() {
        iniciarComoMainActivity(false);
        // Right after start, nothing has been launched yet.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Playback goes on behind the other app's screen and beats at each item: the player is still away.
        for (int minuto = 0; minuto < 4; minuto++) {
            // Each minute of main-looper time runs the service's delayed work while the beat is
            // refreshed, four minutes in all.
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            WatchdogService.updateHeartbeat(app);
        }

        // getNextStartedActivity removes the intent it returns from the queue.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("skip_abertura", false));
    }

    @Test
    public void saidaVoluntariaNaoTrazOPlayerDeVolta() {
        iniciarComoMainActivity(true);

        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The guardian job starts the watchdog's check and schedules its next run. */
    @Test
    public void guardiaoChecaOWatchdogEReagenda() {
        GuardianJobService guardiao = Robolectric.buildService(GuardianJobService.class).create().get();

        // Called with null job parameters.
        guardiao.onStartJob(null);

        Intent watchdog = shadowOf(app).getNextStartedService();
        assertEquals(WatchdogService.class.getName(), watchdog.getComponent().getClassName());
        assertTrue(watchdog.getBooleanExtra("elrarex_guardian_check", false));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // get(0) expects at least one pending job.
        assertEquals(GuardianJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void agendaOGuardiao() {
        iniciarComoMainActivity(false);

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(GuardianJobService.class.getName(), job.getService().getClassName());
    }
}

/*
 * Keeps a self-renewing one-shot job that starts WatchdogService, with a check extra, every two to
 * four minutes. agendar schedules the job under a fixed ID, and each run calls agendar again, so
 * the chain continues as long as each scheduling succeeds.
 */
package com.elrarex.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Confirma periodicamente que o WatchdogService continua em execução.
 */
public final class GuardianJobService extends JobService {
    private static final String TAG = "ElraRexGuardian";
    /**
     * A fixed ID makes each schedule call replace any pending job of this service instead of
     * adding another.
     */
    private static final int JOB_ID = 73_010;
    private static final long MIN_LATENCY_MS = 2 * 60_000L;
    private static final long DEADLINE_MS = 4 * 60_000L;

    public static void agendar(Context context) {
        if (context == null) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            // The job runs no sooner than 2 and no later than 4 minutes after scheduling, and is
            // persisted across reboots.
            JobInfo job = new JobInfo.Builder(
                    JOB_ID,
                    new ComponentName(context, GuardianJobService.class)
            )
                    .setMinimumLatency(MIN_LATENCY_MS)
                    .setOverrideDeadline(DEADLINE_MS)
                    .setPersisted(true)
                    .build();
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                Log.w(TAG, "Guardião não pôde ser agendado.");
            }
        } catch (Exception e) {
            Log.w(TAG, "Falha ao agendar guardião: " + e.getMessage());
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Rescheduling sits in finally, so the next check is queued even when starting the
        // watchdog throws.
        try {
            Intent watchdog = new Intent(this, WatchdogService.class);
            watchdog.putExtra("elrarex_guardian_check", true);
            // On API 26 and later the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(watchdog);
            } else {
                startService(watchdog);
            }
            Log.d(TAG, "Guardião: Watchdog confirmado.");
        } catch (Exception e) {
            Log.w(TAG, "Guardião não conseguiu iniciar o Watchdog: " + e.getMessage());
        } finally {
            // Reagenda a próxima verificação.
            agendar(this);
        }
        // Returning false tells the scheduler the work is already done, so jobFinished is never
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning false asks the system not to retry a stopped job; the next run relies on
        // agendar.
        return false;
    }
}

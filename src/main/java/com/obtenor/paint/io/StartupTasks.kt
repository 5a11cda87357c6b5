package com.obtenor.paint.io

import android.content.Context
import com.obtenor.draw.NoteConstants
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ProStateTracker
import com.obtenor.paint.utils.Utils

/**
 * Start-up checks: records when the app was first started and reports the pro state and the
 * trial days for the side menu. It reads the purchase state (ProStateTracker) and never sets it:
 * a trial only shows days, it unlocks nothing.
 */
object StartupTasks {
    /** Length of the trial in days, counted from the first start. */
    const val TRIAL_DAYS = 7
    private const val FIRST_START_KEY = "first_start_time"
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Records the first start time once. */
    @JvmStatic
    fun execute(context: Context) {
        val prefs = context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        if (prefs.getLong(FIRST_START_KEY, 0L) == 0L) {
            prefs.edit().putLong(FIRST_START_KEY, Utils.currentTime()).apply()
        }
    }

    @JvmStatic
    fun checkActivity(context: Context) {
        execute(context)
    }

    /** Stores the pro state of the panel's account as the start-up state. */
    @JvmStatic
    fun checkManager(manager: PanelManager) {
        ProStateTracker.state = check(manager)
    }

    /** 1 when the account is confirmed pro, otherwise 0. */
    @JvmStatic
    fun check(manager: PanelManager): Int {
        return if (ProStateTracker.isUnlocked(manager)) 1 else 0
    }

    /** Days of the trial left (0 when it is over). */
    @JvmStatic
    fun getRemainingTrialDays(context: Context): Int {
        val prefs = context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        var first = prefs.getLong(FIRST_START_KEY, 0L)
        if (first == 0L) {
            execute(context)
            first = prefs.getLong(FIRST_START_KEY, Utils.currentTime())
        }
        val used = ((Utils.currentTime() - first).coerceAtLeast(0L) / DAY_MS).toInt()
        return (TRIAL_DAYS - used).coerceAtLeast(0)
    }

    @JvmStatic
    fun getTrialDays(context: Context): Int = getRemainingTrialDays(context)

    @JvmStatic
    fun remainingDays(context: Context): Int = getRemainingTrialDays(context)
}

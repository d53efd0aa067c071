package io.torvoza.app

import android.os.SystemClock

/**
 * Elapsed realtime is monotonic, so wall-clock changes never skew measured response times.
 */
private val responseTimer: () -> Long = SystemClock::elapsedRealtime

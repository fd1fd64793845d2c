/*
 * Plays short UI sound cues through one shared SoundPool and drops a request when sound is
 * unwanted. The constructor starts loading every Cue, and the load-complete listener records which
 * sample ids are ready. play then checks the enabled flag, the ringer mode, a per-cue 400 ms
 * repeat gap and whether the sample has loaded before starting playback. release frees the pool,
 * after which no sound plays.
 */
package com.example.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock
import com.example.R

/**
 * Small in-app audio-effect player (popup / notify / deposit / withdraw / error).
 *
 * Gating rules (all must hold to play a sound):
 *  - [enabled] is true.
 *  - The device ringer mode is NORMAL — so sounds are muted in silent / vibrate
 *    mode without having to request Do-Not-Disturb access.
 *  - A per-sound cooldown isn't active (a rapid burst of plays of the same cue
 *    collapses to one sound instead of a stack of overlapping ones).
 *
 * Backed by [SoundPool] (low-latency, pre-decoded). Sound files live in res/raw.
 */
class SoundFx(context: Context) {
  /**
   * Each cue's volume is applied to both the left and right channels when it is played.
   */
  enum class Cue(val resId: Int, val volume: Float) {
    POPUP(R.raw.sfx_popup, 0.7f),
    NOTIFY(R.raw.sfx_notify, 0.6f),
    DEPOSIT(R.raw.sfx_deposit, 0.75f),
    WITHDRAW(R.raw.sfx_withdraw, 0.75f),
    ERROR(R.raw.sfx_error, 0.55f),
  }

  private val appContext = context.applicationContext
  private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
  /**
   * A cue is missing from this map when its load call threw, and play then returns early for it.
   */
  private val soundIds = HashMap<Cue, Int>()
  // SoundPool.load() is asynchronous; record which ids have actually loaded and
  // ignore play() calls for the rest.
  private val loaded = HashSet<Int>()
  /**
   * Holds elapsedRealtime timestamps, so the repeat gap is unaffected by wall-clock changes.
   */
  private val lastPlayedAt = HashMap<Cue, Long>()

  @Volatile var enabled = true

  /**
   * At most three streams play at once. A load status of 0 means success, and only successful
   * samples are added to loaded.
   */
  private val pool: SoundPool = SoundPool.Builder()
    .setMaxStreams(3)
    .setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    .build()
    .also { sp ->
      sp.setOnLoadCompleteListener { _, sampleId, status ->
        if (status == 0) synchronized(loaded) { loaded.add(sampleId) }
      }
    }
  init {
    Cue.entries.forEach { cue ->
      try { soundIds[cue] = pool.load(appContext, cue.resId, 1) } catch (e: Exception) { }
    }
  }

  /** Plays [cue] if the toggle is on, the ringer isn't silent/vibrate, and the
   * per-cue cooldown has elapsed. No-op otherwise (the caller can unconditionally
   * call this from every success/error path). */
  fun play(cue: Cue) {
    if (!enabled || !ringerAllowsSound()) return
    val now = SystemClock.elapsedRealtime()
    val last = lastPlayedAt[cue] ?: 0L
    // A cue that has never been played counts as played at time 0. If it was played at 1000 ms, a
    // call at 1300 is dropped and a call at 1450 plays.
    if (now - last < MIN_REPEAT_GAP_MS) return
    val id = soundIds[cue] ?: return
    val hasLoaded = synchronized(loaded) { id in loaded }
    if (!hasLoaded) return
    // The timestamp is stored only after the loaded check, so a call made before loading finishes
    // does not start a cooldown.
    lastPlayedAt[cue] = now
    try {
      // The arguments are priority 1, loop 0 (play once) and rate 1f (normal speed).
      pool.play(id, cue.volume, cue.volume, 1, 0, 1f)
    } catch (e: Exception) {
      // Failing to play a UI sound isn't worth crashing over.
    }
  }

  /** Releases the underlying SoundPool. */
  fun release() {
    try {
      pool.release()
    } catch (e: Exception) { }
  }

  private fun ringerAllowsSound(): Boolean {
    // RINGER_MODE_NORMAL == audible. SILENT (no vibration) and VIBRATE both
    // intentionally suppress these short UI cues.
    return audioManager == null || audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
  }

  private companion object {
    // Minimum gap between two plays of the same cue.
    const val MIN_REPEAT_GAP_MS = 400L
  }
}

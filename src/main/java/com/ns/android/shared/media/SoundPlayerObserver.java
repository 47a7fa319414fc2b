/*
 * An RxJava observer that gives audible and haptic feedback: each item it receives starts a short
 * vibration and plays one sound clip. The constructor builds a SoundPool in the way the running
 * API level supports, starts loading the clip, and looks up the vibrator service. onCompleted
 * releases the pool through destroy(). onError does nothing, so after an error the pool stays held
 * until destroy() is called directly.
 */
package com.ns.android.shared.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.slf4j.LoggerFactory;

import rx.Observer;

public class SoundPlayerObserver implements Observer<Object> {

   private static final int MAX_STREAMS = 5;

   private final int mVibrationDuration;
   private final int mSoundId;
   @Nullable
   private SoundPool mSoundPool;
   @Nullable
   private Vibrator mVibrator;

   public SoundPlayerObserver(@NonNull Context context, int soundResourceId) {
       // The default vibration length is 125, which Vibrator.vibrate reads as milliseconds.
       this(context, soundResourceId, 125);
   }

   public SoundPlayerObserver(@NonNull Context context, int soundResourceId, int vibrationDuration) {
       SoundPool soundPool;
       // From Lollipop on, the pool is built with audio attributes. Older versions use the
       // deprecated constructor, which takes a stream type instead.
       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
           AudioAttributes audioAttrib = new AudioAttributes.Builder()
                   .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                   .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                   .build();
           soundPool = new SoundPool.Builder().setAudioAttributes(audioAttrib).setMaxStreams(MAX_STREAMS).build();
       } else {
           soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_VOICE_CALL, 0);
       }
       mVibrationDuration = vibrationDuration;
       // SoundPool.load returns the id at once while decoding continues in the background, so an
       // onNext that arrives very early may play nothing.
       mSoundId = soundPool.load(context, soundResourceId, 1);
       mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
       mSoundPool = soundPool;
   }

   /**
    * Nulling both fields turns later onNext calls into no-ops, and a second call to destroy() does
    * nothing.
    */
   public void destroy() {
       if (mSoundPool != null) {
           mSoundPool.release();
           mSoundPool = null;
       }
       mVibrator = null;
   }

   @Override
   public void onCompleted() {
       destroy();
   }

   @Override
   public void onError(Throwable e) {
   }

   @Override
   public void onNext(Object o) {
       LoggerFactory.getLogger(SoundPlayerObserver.class).debug("onNext = " + o);
       if (mVibrator != null) {
           mVibrator.vibrate(mVibrationDuration);
       }
       if (mSoundPool != null) {
           // The arguments are full left and right volume, priority 1, loop 0 (play once) and
           // normal rate 1.0.
           mSoundPool.play(mSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
       }
   }

}

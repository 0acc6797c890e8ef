/*
 * Robolectric tests that drive the VLTone activity through touches on main_image, placed as
 * fractions of the view's width and height, and check what it plays, shows and starts. The
 * activity's SoundPool is backed by ShadowStreamSoundPool, whose playback records and stopped
 * stream ids carry most assertions about keys, rhythms and samples. The setup order matters: demo
 * media info and the MediaPlayer create listener are registered before the activity is built, and
 * only then is the pool pulled out by reflection. Dialogs and toasts are read back through
 * Robolectric's latest-dialog and latest-toast shadows.
 */
package com.calrania.vltone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives VLTone as the phone does: the launcher starts it, and touches land on main_image at the
 * fractions of its size that getKey, getButton and getSlider compute.
 */
@RunWith (RobolectricTestRunner.class)
@Config (shadows = VLToneTest.ShadowStreamSoundPool.class)
public class VLToneTest
{
   /** Robolectric's SoundPool, with what the device also does: a new stream id per play, and stops. */
   @Implements (SoundPool.class)
   public static class ShadowStreamSoundPool extends ShadowSoundPool
   {
      // Stream ids passed to stop, in call order, so tests can assert which stream stopped first.
      final List<Integer> stopped = new ArrayList<>();
      // Play counter; the first play returns id 1, the next 2, and so on, letting tests name
      // streams by play order.
      int                 streams = 0;

      @Override
      @Implementation
      protected int _play (int soundId, float left, float right, int priority, int loop, float rate)
      {
         // The super call keeps the playback record that getResourcePlaybacks reads; only its
         // returned id is replaced.
         super._play (soundId, left, right, priority, loop, rate);
         return ++streams;
      }

      // Stop only records the id, so assertions see exactly which streams the activity stopped.
      @Implementation
      protected void stop (int streamId)
      {
         stopped.add (streamId);
      }
   }

   // Demo length in milliseconds, registered as the demo's duration so the demo test can idle just
   // past it and let playback complete.
   private static final int DEMO_LENGTH = 1000;

   private ActivityController<VLTone> controller;
   private VLTone                     activity;
   private View                       image;
   private ShadowStreamSoundPool      pool;
   // Every MediaPlayer in creation order, filled by the create listener; index 0 is the first demo
   // player.
   private final List<MediaPlayer>    players = new ArrayList<>();

   @Before
   public void start () throws Exception
   {
      // The host's media: the demo's data source and length, as the device would read them.
      ShadowMediaPlayer.addMediaInfo (DataSource.toDataSource ("android.resource://com.calrania.vltone.android/" + R.raw.demo),
                                      new ShadowMediaPlayer.MediaInfo (DEMO_LENGTH, 0));
      // Registered before the activity is built so any player created from then on is captured.
      ShadowMediaPlayer.setCreateListener ((player, shadow) -> players.add (player));

      // setup drives the activity through creation to a visible, laid-out state, which gives the
      // image a nonzero size for touch positions.
      controller =  Robolectric.buildActivity (VLTone.class).setup();
      activity   =  controller.get();
      image      =  activity.findViewById (R.id.main_image);
      // The pool is held in a private field; Shadow.extract returns the ShadowStreamSoundPool
      // because the class-level Config installs it.
      Field field =  VLTone.class.getDeclaredField ("mSoundPool");
      field.setAccessible (true);
      pool       =  Shadow.extract (field.get (activity));
   }

   private void touch (int action, float x, float y)
   {
      // Fractions become pixels, so x = 0.4 on a view 500 wide lands at 200; down and event times
      // and meta state are all 0.
      MotionEvent event =  MotionEvent.obtain (0, 0, action, x * image.getWidth(), y * image.getHeight(), 0);
      image.dispatchTouchEvent (event);
      // The event goes back to MotionEvent's pool once dispatched.
      event.recycle();
   }

   private void tap (float x, float y)
   {
      touch (MotionEvent.ACTION_DOWN, x, y);
      touch (MotionEvent.ACTION_UP, x, y);
   }

   /** Plays key 5, the white key at rate 1.0, and lets it go. */
   private void playKey ()
   {
      tap (0.4f, 0.85f);
   }

   private List<Float> rates (int resource)
   {
      // Rates of each playback of one resource, in play order, so get (1) is the second play.
      List<Float> rates =  new ArrayList<>();
      for (ShadowSoundPool.Playback playback : pool.getResourcePlaybacks (resource))
      {
         rates.add (playback.rate);
      }
      return rates;
   }

   private AlertDialog dialog ()
   {
      // Returns null when no dialog has been shown, which touchesOffTheControlsDoNothing checks
      // directly.
      return (AlertDialog) ShadowAlertDialog.getLatestDialog();
   }

   private List<CharSequence> items ()
   {
      return Arrays.asList (shadowOf (dialog()).getItems());
   }

   private void choose (String item)
   {
      shadowOf (dialog()).clickOnItem (items().indexOf (item));
   }

   private String toast ()
   {
      return ShadowToast.getTextOfLatestToast();
   }

   @Test
   public void startShowsTheInstrumentAndListensToIt ()
   {
      // The launcher's intent for the package must resolve to VLTone, and the activity itself must
      // be the image's touch listener.
      Intent launch =  activity.getPackageManager().getLaunchIntentForPackage (activity.getPackageName());
      assertEquals (VLTone.class.getName(), launch.getComponent().getClassName());
      assertTrue (image instanceof ImageView);
      assertTrue (((ImageView) image).getDrawable() != null);
      assertSame (activity, shadowOf (image).getOnTouchListener());
      assertTrue (image.getWidth() > 0 && image.getHeight() > 0);
   }

   @Test
   public void keyboardPlaysSlidesAndStops ()
   {
      touch (MotionEvent.ACTION_DOWN, 0.4f, 0.85f);
      // A press on key 5 plays the piano sample for the middle octave at its recorded pitch.
      assertEquals (Arrays.asList (1.0f), rates (R.raw.piano_c2));

      // Slide to key 7, a whole tone up: the old stream stops and the new one starts.
      touch (MotionEvent.ACTION_MOVE, 0.4615f, 0.85f);
      // Stream 1 was the first key's stream.
      assertEquals (Arrays.asList (1), pool.stopped);
      // Two semitones up: rate 2^(2/12), about 1.1225.
      assertEquals (Math.pow (2, 2 / 12.0), rates (R.raw.piano_c2).get (1), 1e-6);

      // Staying on the key does not restart it; sliding off stops it, and lifting then stops nothing.
      touch (MotionEvent.ACTION_MOVE, 0.47f, 0.9f);
      touch (MotionEvent.ACTION_MOVE, 0.47f, 0.3f);
      touch (MotionEvent.ACTION_UP, 0.47f, 0.3f);
      // Still two plays: moving inside key 7 did not replay, and leaving the keyboard at y 0.3
      // stopped stream 2 without a new play.
      assertEquals (2, rates (R.raw.piano_c2).size());
      assertEquals (Arrays.asList (1, 2), pool.stopped);

      // A black key; lifting the finger stops it.
      tap (0.11f + 0.087f * 0.5f, 0.6f);
      // Four semitones below key 5: rate 2^(-4/12), about 0.7937; the lift adds stream 3 to the
      // stopped list.
      assertEquals (Math.pow (2, -4 / 12.0), rates (R.raw.piano_c2).get (2), 1e-6);
      assertEquals (Arrays.asList (1, 2, 3), pool.stopped);
   }

   @Test
   public void touchesOffTheControlsDoNothing ()
   {
      // Same row as the black key above, but 2.5 steps of 0.087 past 0.11 instead of 0.5.
      tap (0.11f + 0.087f * 2.5f, 0.6f);    // the gap between black keys
      tap (0.2f, 0.1f);                     // left of the sliders
      tap (0.2f, 0.4f);                     // left of the buttons
      tap (0.96f, 0.4f);                    // right of the buttons
      assertTrue (rates (R.raw.piano_c2).isEmpty());
      // No control answered: no dialog, no play and no stop.
      assertEquals (null, ShadowAlertDialog.getLatestDialog());
      assertTrue (pool.stopped.isEmpty());
   }

   @Test
   public void octaveSliderLoadsTheChosenOctave ()
   {
      tap (0.5f, 0.1f);
      assertEquals ("Octave", shadowOf (dialog()).getTitle());
      assertEquals (Arrays.asList ("Higher", "High", "Middle", "Low"), items());
      choose ("Low");
      assertEquals ("Octave selected: Low", toast());
      playKey();
      // The octave choice swaps the sample set rather than the rate, so key 5 still plays at 1.0,
      // now from piano_c1.
      assertEquals (Arrays.asList (1.0f), rates (R.raw.piano_c1));
   }

   @Test
   public void soundSliderLoadsEachLabelsOwnSamples ()
   {
      // Resource name prefixes in the same order as the Sound dialog's items; item i should load
      // prefix + "_c2".
      String[] samples =  {"piano", "fantasy", "violin", "flute", "guitar", "adsr61079130_english_horn",
                           "adsr70099924_synthe_sounds", "adsr35354512_patchaday_march11",
                           "adsr15668400_patchaday_march12", "adsr80111400_patchaday_march13"};
      for (int i = 0; i < samples.length; i++)
      {
         tap (0.7f, 0.1f);
         assertEquals ("Sound", shadowOf (dialog()).getTitle());
         assertEquals (10, items().size());
         CharSequence label =  items().get (i);
         shadowOf (dialog()).clickOnItem (i);
         assertEquals ("Sound selected: " + label, toast());
         playKey();
         // The sample is found by name, so each label is checked against its own resource.
         int sample =  activity.getResources().getIdentifier (samples[i] + "_c2", "raw", activity.getPackageName());
         // The label is the failure message, naming the sound that went wrong.
         assertEquals (label.toString(), Arrays.asList (1.0f), rates (sample));
      }
      assertEquals ("ADSR80111400 (Patch-a-day March 13 2009)", items().get (9));
   }

   @Test
   public void modeSliderChoices ()
   {
      tap (0.9f, 0.1f);
      assertEquals ("Mode", shadowOf (dialog()).getTitle());
      choose ("Play");
      assertEquals ("Play mode selected", toast());

      tap (0.9f, 0.1f);
      choose ("Rec");
      assertEquals ("Sorry!\nRecording mode not yet implemented", toast());

      tap (0.9f, 0.1f);
      choose ("Calc");
      Intent calc =  shadowOf (activity).getNextStartedActivity();
      // Calc launches the calculator by explicit component name.
      assertEquals (new ComponentName ("com.android.calculator2", "com.android.calculator2.Calculator"), calc.getComponent());

      assertFalse (activity.isFinishing());
      tap (0.9f, 0.1f);
      choose ("Off");
      assertTrue (activity.isFinishing());
   }

   @Test
   public void calcWithoutACalculatorSaysSorry ()
   {
      // With activity checking on, the calculator intent does not resolve, so the choice must end
      // in the sorry toast and no started intent.
      shadowOf (activity.getApplication()).checkActivities (true);
      tap (0.9f, 0.1f);
      choose ("Calc");
      assertEquals ("Sorry!\nThis version of Android lacks the used Calculator class", toast());
      assertEquals (null, shadowOf (activity).getNextStartedActivity());
   }

   @Test
   public void tempoButtonsStayInRangeAndRestartTheRhythm ()
   {
      for (int i = 0; i < 10; i++)
      {
         tap (0.48f, 0.375f);
      }
      // Ten up presses stop at 9, the upper bound.
      assertEquals ("Tempo selected: 9", toast());
      tap (0.56f, 0.375f);
      assertEquals ("Tempo selected: 8", toast());
      for (int i = 0; i < 18; i++)
      {
         tap (0.56f, 0.375f);
      }
      // From 8, eighteen down presses would reach -10, but the value stays at -9.
      assertEquals ("Tempo selected: -9", toast());

      tap (0.64f, 0.375f);
      choose ("Rock-1");
      // The rhythm sample is chosen by tempo: Rock-1 at -9 plays rock1__9.
      assertEquals (1, pool.getResourcePlaybacks (R.raw.rock1__9).size());
      tap (0.48f, 0.375f);
      assertEquals ("Tempo selected: -8", toast());
      assertEquals (Arrays.asList (1), pool.stopped);
      // One up press stops the rhythm's stream 1 and restarts at -8 from rock1__8, with loop -1 so
      // it repeats.
      assertEquals (-1, pool.getResourcePlaybacks (R.raw.rock1__8).get (0).loop);
   }

   @Test
   public void rhythmButtonChoosesLoopsAndStops ()
   {
      tap (0.64f, 0.375f);
      assertEquals ("Rhythm", shadowOf (dialog()).getTitle());
      assertEquals (Arrays.asList ("March", "Waltz", "4-Beat", "Swing", "Rock-1", "Rock-2", "Bossanova", "Samba", "Rhumba", "Beguine"),
                    items());
      choose ("Samba");
      assertEquals ("Rhythm selected: Samba", toast());
      // Samba at the starting tempo 0 plays samba_0 on endless loop.
      assertEquals (-1, pool.getResourcePlaybacks (R.raw.samba_0).get (0).loop);

      AlertDialog shown =  dialog();
      tap (0.64f, 0.375f);
      assertEquals (Arrays.asList (1), pool.stopped);
      // A press while a rhythm plays only stops it and opens no dialog.
      assertSame (shown, dialog());

      tap (0.64f, 0.375f);
      // With the rhythm stopped, the next press opens a new chooser.
      assertTrue (shown != dialog());
   }

   @Test
   public void demoButtonStartsStopsAndRestartsAfterTheEnd ()
   {
      tap (0.72f, 0.375f);
      assertEquals (1, players.size());
      ShadowMediaPlayer first =  shadowOf (players.get (0));
      assertEquals (R.raw.demo, first.getSourceResId());
      assertEquals (ShadowMediaPlayer.State.STARTED, first.getState());

      tap (0.72f, 0.375f);
      // The second press stops the demo and releases its player.
      assertEquals (ShadowMediaPlayer.State.END, first.getState());

      tap (0.72f, 0.375f);
      // Idling past the demo length lets the second player complete, which also leaves it
      // released.
      shadowOf (Looper.getMainLooper()).idleFor (Duration.ofMillis (DEMO_LENGTH + 1));
      assertEquals (ShadowMediaPlayer.State.END, shadowOf (players.get (1)).getState());

      // After the demo ended by itself, one press starts it again.
      tap (0.72f, 0.375f);
      // A third player means a fresh one is made for each start.
      assertEquals (3, players.size());
      assertEquals (ShadowMediaPlayer.State.STARTED, shadowOf (players.get (2)).getState());
   }

   @Test
   public void sampleButtonsPlayOnce ()
   {
      tap (0.80f, 0.375f);
      // Loop 0 plays a sample once.
      assertEquals (0, pool.getResourcePlaybacks (R.raw.aha).get (0).loop);
      tap (0.88f, 0.375f);
      assertEquals (0, pool.getResourcePlaybacks (R.raw.dadada).get (0).loop);
      // Pressing the second sample does not replay the first.
      assertEquals (1, pool.getResourcePlaybacks (R.raw.aha).size());
   }

   @Test
   public void pauseStopsToneAndRhythmAndReleasesTheDemo ()
   {
      tap (0.64f, 0.375f);
      choose ("March");
      tap (0.72f, 0.375f);
      touch (MotionEvent.ACTION_DOWN, 0.4f, 0.85f);

      controller.pause();
      // Pausing stops the held key's stream 2 before the rhythm's stream 1, then releases the demo
      // player.
      assertEquals (Arrays.asList (2, 1), pool.stopped);
      assertEquals (ShadowMediaPlayer.State.END, shadowOf (players.get (0)).getState());
   }
}

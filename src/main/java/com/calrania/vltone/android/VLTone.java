/*
 * Turns one full-screen image into a playable keyboard with a rhythm box, using a SoundPool that
 * holds one tone sample, one looping rhythm sample and two one-shot effects. Every touch goes
 * through onTouch, which rescales the coordinates against the view's current size. The screen is
 * split into bands from top to bottom: a slider row for dialogs, a button row and a two-row
 * keyboard. Keys change the tone's playback rate to get each semitone. Dialog choices update the
 * sound, octave and rhythm indexes and reload samples from the two resource tables. Stream ids of
 * 0 and mKeyDown of -1 mark "nothing playing" for the handlers that toggle or stop sounds.
 */
package com.calrania.vltone.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class VLTone extends Activity implements View.OnTouchListener
{
   /**
    * selectOctave builds its dialog list from these constants in the order Higher, High, Middle,
    * Low, and that order picks the column of mSound.
    */
   private static final String SLIDER_OCTAVE_LOW = "Low";
   private static final String SLIDER_OCTAVE_MIDDLE = "Middle";
   private static final String SLIDER_OCTAVE_HIGH = "High";
   private static final String SLIDER_OCTAVE_HIGHER = "Higher";
   private static final String SLIDER_OCTAVE = "Octave";
   /**
    * selectMode compares the chosen item with == against these same constants, so the dialog array
    * must hold these exact String references.
    */
   private static final String SLIDER_MODE_OFF = "Off";
   private static final String SLIDER_MODE_CALC = "Calc";
   private static final String SLIDER_MODE_REC = "Rec";
   private static final String SLIDER_MODE_PLAY = "Play";
   private static final String SLIDER_MODE = "Mode";
   private static final String BUTTON_RHYTHM_BOSSANOVA = "Bossanova";
   private static final String BUTTON_RHYTHM_RHUMBA = "Rhumba";
   private static final String BUTTON_RHYTHM_BEGUINE = "Beguine";
   private static final String BUTTON_RHYTHM_SAMBA = "Samba";
   private static final String BUTTON_RHYTHM_ROCK2 = "Rock-2";
   private static final String BUTTON_RHYTHM_ROCK1 = "Rock-1";
   private static final String BUTTON_RHYTHM_4BEAT = "4-Beat";
   private static final String BUTTON_RHYTHM_SWING = "Swing";
   private static final String BUTTON_RHYTHM_WALTZ = "Waltz";
   private static final String BUTTON_RHYTHM_MARCH = "March";
   private static final String BUTTON_RHYTHM = "Rhythm";
   
   /**
    * The order in which selectSound lists these labels must match the row order of mSound, since
    * the chosen index is used directly as the row.
    */
   private static final String SLIDER_SOUND_FLUTE = "Flute";
   private static final String SLIDER_SOUND_VIOLIN = "Violin";
   private static final String SLIDER_SOUND_FANTASY = "Fantasy";
   private static final String SLIDER_SOUND_GUITAR = "Guitar";
   private static final String SLIDER_SOUND_ADSR80111400 = "ADSR80111400 (Patch-a-day March 13 2009)";
   private static final String SLIDER_SOUND_ADSR15668400 = "ADSR15668400 (Patch-a-day March 12 2009)";
   private static final String SLIDER_SOUND_ADSR35354512 = "ADSR35354512 (Patch-a-day March 11 2009)";
   private static final String SLIDER_SOUND_ADSR70099924 = "ADSR70099924 (Synthe sounds)";
   private static final String SLIDER_SOUND_ADSR61079130 = "ADSR61079130 (English horn)";
   private static final String SLIDER_SOUND_PIANO = "Piano";
   private static final String SLIDER_SOUND = "Sound";

   /**
    * Slider row: y from 0 to 0.25 of the height, and x from 0.4 of the width in cells 0.2 wide, so
    * cells 0 to 2 fill 0.4 to 1.0.
    */
   private static final float SLIDER_Y_OFFSET = 0.0f;
   private static final float SLIDER_X_OFFSET = 0.4f;
   private static final float SLIDER_WIDTH = 0.2f;

   /**
    * Button row: y from 0.25 to 0.5 of the height, and x from 0.44 of the width in cells 0.08
    * wide, so buttons 0 to 5 fill 0.44 to 0.92.
    */
   private static final float BUTTON_Y_OFFSET = 0.25f;
   private static final float BUTTON_X_OFFSET = 0.44f;
   private static final float BUTTON_WIDTH = 0.08f;

   /**
    * White keys start at 0.07 of the width and take up y from 0.75 of the height to the bottom.
    */
   private static final float WHITE_KEY_X_OFFSET = 0.07f;
   private static final float WHITE_KEY_Y_OFFSET = 0.75f;

   /**
    * Black keys start at 0.11 of the width, half a key to the right of the white keys, and take up
    * y from 0.5 to 0.75 of the height.
    */
   private static final float BLACK_KEY_X_OFFSET = 0.11f;
   private static final float BLACK_KEY_Y_OFFSET = 0.5f;
   /**
    * Both keyboard rows use this cell width, so each black-key cell straddles two white-key cells.
    */
   private static final float KEY_WIDTH = 0.087f;  

   /**
    * Bounds of mTempoIndex, which indexes the 19 tempo columns of mRhythm; index 9 is shown to the
    * user as tempo 0.
    */
   private static final int  MIN_TEMPO = 0;
   private static final int  MAX_TEMPO = 18;

   /**
    * Created in onCreate and released in onDestroy; it allows at most 5 streams at once.
    */
   private SoundPool        mSoundPool    = null;
   private MediaPlayer      mMediaPlayer  = null;
   
   /**
    * Sample id of the current instrument and octave, swapped by the sound and octave dialogs;
    * mToneStream is the stream of the last key pressed, which stopPlay stops.
    */
   private int              mToneSound    = 0;
   private int              mToneStream   = 0;
   
   /**
    * mRhythmStream being 0 means no rhythm is playing; startStopRhythm, adjustTempo and onPause
    * all rely on this.
    */
   private int              mRhythmSound  = 0;
   private int              mRhythmStream = 0;
   
   private int              mDaSound      = 0;
   private int              mAhaSound     = 0;
      
   /**
    * View size in pixels that all hit tests divide by; onTouch refreshes it on every event.
    */
   private int              mHeight       = 0;
   private int              mWidth        = 0;
   /**
    * Semitone index of the key being held, 0 to 16, or -1 when no key is held.
    */
   private int              mKeyDown      = -1;

   /**
    * Ten rhythm styles by 19 tempo variants; each tempo is its own recording played at rate 1. The
    * column is mTempoIndex, so column 9 is tempo 0 and column i is tempo i-9, e.g. column 12 is
    * +3.
    */
   private final int        mRhythm[][]   = { { R.raw.march__9,   R.raw.march__8,   R.raw.march__7,   R.raw.march__6,
                                                R.raw.march__5,   R.raw.march__4,   R.raw.march__3,   R.raw.march__2,
                                                R.raw.march__1,   R.raw.march_0,    R.raw.march_1,    R.raw.march_2,
                                                R.raw.march_3,    R.raw.march_4,    R.raw.march_5,    R.raw.march_6,
                                                R.raw.march_7,    R.raw.march_8,    R.raw.march_9 },
                                              
                                              { R.raw.waltz__9,   R.raw.waltz__8,   R.raw.waltz__7,   R.raw.waltz__6,
                                                R.raw.waltz__5,   R.raw.waltz__4,   R.raw.waltz__3,   R.raw.waltz__2,
                                                R.raw.waltz__1,   R.raw.waltz_0,    R.raw.waltz_1,    R.raw.waltz_2,
                                                R.raw.waltz_3,    R.raw.waltz_4,    R.raw.waltz_5,    R.raw.waltz_6,
                                                R.raw.waltz_7,    R.raw.waltz_8,    R.raw.waltz_9 },
                                              
                                              { R.raw.fourbeat__9,R.raw.fourbeat__8,R.raw.fourbeat__7,R.raw.fourbeat__6,
                                                R.raw.fourbeat__5,R.raw.fourbeat__4,R.raw.fourbeat__3,R.raw.fourbeat__2,
                                                R.raw.fourbeat__1,R.raw.fourbeat_0, R.raw.fourbeat_1, R.raw.fourbeat_2,
                                                R.raw.fourbeat_3, R.raw.fourbeat_4, R.raw.fourbeat_5, R.raw.fourbeat_6,
                                                R.raw.fourbeat_7, R.raw.fourbeat_8, R.raw.fourbeat_9 },
      
                                              { R.raw.swing__9,   R.raw.swing__8,   R.raw.swing__7,   R.raw.swing__6,
                                                R.raw.swing__5,   R.raw.swing__4,   R.raw.swing__3,   R.raw.swing__2,
                                                R.raw.swing__1,   R.raw.swing_0,    R.raw.swing_1,    R.raw.swing_2,
                                                R.raw.swing_3,    R.raw.swing_4,    R.raw.swing_5,    R.raw.swing_6,
                                                R.raw.swing_7,    R.raw.swing_8,    R.raw.swing_9 },
      
                                              { R.raw.rock1__9,   R.raw.rock1__8,   R.raw.rock1__7,   R.raw.rock1__6,
                                                R.raw.rock1__5,   R.raw.rock1__4,   R.raw.rock1__3,   R.raw.rock1__2,
                                                R.raw.rock1__1,   R.raw.rock1_0,    R.raw.rock1_1,    R.raw.rock1_2,
                                                R.raw.rock1_3,    R.raw.rock1_4,    R.raw.rock1_5,    R.raw.rock1_6,
                                                R.raw.rock1_7,    R.raw.rock1_8,    R.raw.rock1_9 },
      
                                              { R.raw.rock2__9,   R.raw.rock2__8,   R.raw.rock2__7,   R.raw.rock2__6,
                                                R.raw.rock2__5,   R.raw.rock2__4,   R.raw.rock2__3,   R.raw.rock2__2,
                                                R.raw.rock2__1,   R.raw.rock2_0,    R.raw.rock2_1,    R.raw.rock2_2,
                                                R.raw.rock2_3,    R.raw.rock2_4,    R.raw.rock2_5,    R.raw.rock2_6,
                                                R.raw.rock2_7,    R.raw.rock2_8,    R.raw.rock2_9 },
      
                                              { R.raw.bossanova__9,R.raw.bossanova__8,R.raw.bossanova__7,R.raw.bossanova__6,
                                                R.raw.bossanova__5,R.raw.bossanova__4,R.raw.bossanova__3,R.raw.bossanova__2,
                                                R.raw.bossanova__1,R.raw.bossanova_0, R.raw.bossanova_1, R.raw.bossanova_2,
                                                R.raw.bossanova_3, R.raw.bossanova_4, R.raw.bossanova_5, R.raw.bossanova_6,
                                                R.raw.bossanova_7, R.raw.bossanova_8, R.raw.bossanova_9 },
      
                                              { R.raw.samba__9,   R.raw.samba__8,   R.raw.samba__7,   R.raw.samba__6,
                                                R.raw.samba__5,   R.raw.samba__4,   R.raw.samba__3,   R.raw.samba__2,
                                                R.raw.samba__1,   R.raw.samba_0,    R.raw.samba_1,    R.raw.samba_2,
                                                R.raw.samba_3,    R.raw.samba_4,    R.raw.samba_5,    R.raw.samba_6,
                                                R.raw.samba_7,    R.raw.samba_8,    R.raw.samba_9 },
      
                                              { R.raw.rhumba__9,  R.raw.rhumba__8,  R.raw.rhumba__7,  R.raw.rhumba__6,
                                                R.raw.rhumba__5,  R.raw.rhumba__4,  R.raw.rhumba__3,  R.raw.rhumba__2,
                                                R.raw.rhumba__1,  R.raw.rhumba_0,   R.raw.rhumba_1,   R.raw.rhumba_2,
                                                R.raw.rhumba_3,   R.raw.rhumba_4,   R.raw.rhumba_5,   R.raw.rhumba_6,
                                                R.raw.rhumba_7,   R.raw.rhumba_8,   R.raw.rhumba_9 },
                                                
                                              { R.raw.beguine__9, R.raw.beguine__8, R.raw.beguine__7, R.raw.beguine__6,
                                                R.raw.beguine__5, R.raw.beguine__4, R.raw.beguine__3, R.raw.beguine__2,
                                                R.raw.beguine__1, R.raw.beguine_0,  R.raw.beguine_1,  R.raw.beguine_2,
                                                R.raw.beguine_3,  R.raw.beguine_4,  R.raw.beguine_5,  R.raw.beguine_6,
                                                R.raw.beguine_7,  R.raw.beguine_8,  R.raw.beguine_9 } };                                              
   
   private int              mRhythmIndex  = 4;    // Default: index for rock-1   
   private int              mTempoIndex   = 9;    // Default: index for "0", i.e. orig. frequency

   /**
    * One row per instrument and one column per octave, with columns ordered to match the Higher,
    * High, Middle, Low list in selectOctave.
    */
   private final int        mSound[][]    = {{ R.raw.piano_c4,                    // Default: Piano
                                               R.raw.piano_c3,
                                               R.raw.piano_c2,
                                               R.raw.piano_c1 },
                                             { R.raw.fantasy_c4,                  // Fantasy
                                               R.raw.fantasy_c3,
                                               R.raw.fantasy_c2,
                                               R.raw.fantasy_c1 },
                                             { R.raw.violin_c4,                   // Violin
                                               R.raw.violin_c3,
                                               R.raw.violin_c2,
                                               R.raw.violin_c1 },
                                             { R.raw.flute_c4,                    // Flute
                                               R.raw.flute_c3,
                                               R.raw.flute_c2,
                                               R.raw.flute_c1 },
                                             { R.raw.guitar_c4,                   // Guitar
                                               R.raw.guitar_c3,
                                               R.raw.guitar_c2,
                                               R.raw.guitar_c1 },      
                                             { R.raw.adsr61079130_english_horn_c4,// "English horn"
                                               R.raw.adsr61079130_english_horn_c3,
                                               R.raw.adsr61079130_english_horn_c2,
                                               R.raw.adsr61079130_english_horn_c1 },      
                                             { R.raw.adsr70099924_synthe_sounds_c4,
                                               R.raw.adsr70099924_synthe_sounds_c3,
                                               R.raw.adsr70099924_synthe_sounds_c2,
                                               R.raw.adsr70099924_synthe_sounds_c1 },
                                             { R.raw.adsr35354512_patchaday_march11_c4,
                                               R.raw.adsr35354512_patchaday_march11_c3,
                                               R.raw.adsr35354512_patchaday_march11_c2,
                                               R.raw.adsr35354512_patchaday_march11_c1 },
                                             { R.raw.adsr15668400_patchaday_march12_c4,
                                               R.raw.adsr15668400_patchaday_march12_c3,
                                               R.raw.adsr15668400_patchaday_march12_c2,
                                               R.raw.adsr15668400_patchaday_march12_c1 },
                                             { R.raw.adsr80111400_patchaday_march13_c4,
                                               R.raw.adsr80111400_patchaday_march13_c3,
                                               R.raw.adsr80111400_patchaday_march13_c2,
                                               R.raw.adsr80111400_patchaday_march13_c1 }
                                              };

   private int              mSoundIndex   =  0;
   private int              mOctaveIndex  =  2;   // Default: index for the "Middle" octave

   /** Called when the activity is first created. */
   @Override
   public void onCreate    (Bundle savedInstanceState)
   {
      super.onCreate (savedInstanceState);

      // All four samples are queued for loading at startup; the rhythm sample is only loaded here,
      // and loadPlayRhythm later unloads it and loads the current choice.
      mSoundPool     =  new SoundPool (5, AudioManager.STREAM_MUSIC, 0);
      mToneSound     =  mSoundPool.load   (VLTone.this, mSound  [mSoundIndex ][mOctaveIndex], 1);   
      mRhythmSound   =  mSoundPool.load   (VLTone.this, mRhythm [mRhythmIndex][mTempoIndex], 1);   
      mDaSound       =  mSoundPool.load   (VLTone.this, R.raw.dadada, 1);   
      mAhaSound      =  mSoundPool.load   (VLTone.this, R.raw.aha, 1);   
      // Makes the hardware volume keys control the music stream that every sample plays on.
      setVolumeControlStream (AudioManager.STREAM_MUSIC);
      
      setContentView (R.layout.main);
      View view      =  findViewById (R.id.main_image);
      view.setOnTouchListener (this);
      // The size is read again in onTouch, after layout, because every hit test divides by it.
      mHeight        =  view.getHeight();   // Can't be used: Gives 0
      mWidth         =  view.getWidth();    // Can't be used: Gives 0
   }
   
   @Override
   public void onPause     ()
   {
      super.onPause();
      // Both streams are stopped, but only mRhythmStream is reset to 0, so the next rhythm button
      // press opens the picker instead of trying to stop a stream that is already gone.
      mSoundPool.stop  (mToneStream);
      mSoundPool.stop  (mRhythmStream);
      mRhythmStream  =  0;
      
      if (null != mMediaPlayer)
      {
         // Releasing and nulling the demo player means the next demo button press creates a new
         // one.
         mMediaPlayer.release();
         mMediaPlayer   =  null;
      }
   }

   @Override
   public void onDestroy   ()
   {
      super.onDestroy();
      // Every sample id and stream id becomes invalid once the pool is released.
      mSoundPool.release();
   }
      
   public boolean onTouch  (View view, MotionEvent event)
   {
        // Size is taken from the view passed in on each event because the values read in onCreate
        // are 0.
        mHeight      =  view.getHeight();
        mWidth       =  view.getWidth();

        // Masking drops the pointer index bits, so multi-touch variants of these actions still
        // reach the right case.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
           case MotionEvent.ACTION_MOVE:
           {
              float x =  event.getX();
              float y =  event.getY();
              
              // Sliding a finger between keys stops the old note and starts the new one. Sliding
              // within the same key does nothing. Sliding off the keyboard sets mKeyDown to -1 and
              // stops the note. Sliding onto a key from elsewhere starts it even if the touch
              // began outside the keyboard.
              int oldKeyDown =  mKeyDown;
              
              mKeyDown       =  getKey (x,y);
              
              if (-1 != oldKeyDown && mKeyDown != oldKeyDown)
              {
                 stopPlay();
              }
              if (-1 != mKeyDown && mKeyDown != oldKeyDown)
              {
                 startPlay (mKeyDown);
              }
              
              break;
           }

           case MotionEvent.ACTION_DOWN:
           {
              float x =  event.getX();
              float y =  event.getY();
              
              // The keyboard is tested first, so it wins over the button row; both accept y
              // exactly at half the height.
              if (isKeyboard (x,y))
              {
                 mKeyDown =  getKey (x,y);
                 startPlay (mKeyDown);
              }
              else if (isButton (x,y))
              {
                 handleButton (getButton (x,y));
              }
              else if (isSlider (x,y))
              {
                 handleSlider (getSlider (x,y));
              }
              
              break;
           }
              
           case MotionEvent.ACTION_UP:
           {
              // Only a held key needs stopping; a press on a button or slider leaves mKeyDown at
              // -1.
              if (-1 != mKeyDown)
              {
                 mKeyDown =  -1;
                 stopPlay();
              }
                 
              break;
           }
           
           default:
              break;
        }
        // Returning true consumes the touch, so later MOVE and UP events keep coming for this
        // gesture.
        return  true;
   }

   void       selectMode  ()
   {
       final CharSequence[] items = {SLIDER_MODE_PLAY, SLIDER_MODE_REC, SLIDER_MODE_CALC, SLIDER_MODE_OFF};

       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(SLIDER_MODE);
       builder.setItems(items, new DialogInterface.OnClickListener()
                               {
                                  public void onClick(DialogInterface dialog, int item)
                                  {
                                     // The == tests work because items holds the same constant
                                     // references that are compared here.
                                     if (items[item] == SLIDER_MODE_PLAY)
                                     {
                                        Toast.makeText(getApplicationContext(), "Play mode selected", Toast.LENGTH_SHORT).show();
                                     }
                                     else if (items[item] == SLIDER_MODE_REC)
                                     {
                                        // TODO: Implement this
                                        Toast.makeText(getApplicationContext(), "Sorry!\nRecording mode not yet implemented", Toast.LENGTH_LONG).show();
                                     }
                                     else if (items[item] == SLIDER_MODE_CALC)
                                     {
                                        // An explicit component names the calculator activity; if
                                        // no such activity exists, startActivity throws and a
                                        // toast is shown instead.
                                        Intent i = new Intent(Intent.ACTION_MAIN);
                                        i.setComponent (new ComponentName ("com.android.calculator2", "com.android.calculator2.Calculator"));
                                        try
                                        {
                                           startActivity (i);
                                        }
                                        catch (ActivityNotFoundException e)
                                        {
                                           Toast.makeText (getApplicationContext(), "Sorry!\nThis version of Android lacks the used Calculator class", Toast.LENGTH_LONG).show();
                                        }
                                     }
                                     else if (items[item] == SLIDER_MODE_OFF)
                                     {
                                        // Leaving the activity triggers onPause, which stops the
                                        // streams and releases the demo player.
                                        VLTone.this.finish();
                                     }
                                  }
                               });
       AlertDialog alert = builder.create();
       alert.show();
   }

   void       selectSound ()
   {
       final CharSequence[] items = {SLIDER_SOUND_PIANO, SLIDER_SOUND_FANTASY, SLIDER_SOUND_VIOLIN, SLIDER_SOUND_FLUTE, SLIDER_SOUND_GUITAR,
                                     SLIDER_SOUND_ADSR61079130, SLIDER_SOUND_ADSR70099924, SLIDER_SOUND_ADSR35354512, SLIDER_SOUND_ADSR15668400, SLIDER_SOUND_ADSR80111400};

       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle (SLIDER_SOUND);
       builder.setItems (items, new DialogInterface.OnClickListener(){
                               public void onClick (DialogInterface dialog, int item){
                                  // The clicked position is used directly as the row of mSound,
                                  // e.g. position 3 is Flute and selects the flute samples.
                                  mSoundIndex =  item;
                                  // Unloading first keeps only one tone sample in the pool; the
                                  // new id then replaces mToneSound, so later key presses use the
                                  // new instrument.
                                  mSoundPool.unload (mToneSound);
                                  mToneSound  =  mSoundPool.load(VLTone.this.getApplicationContext(), mSound[mSoundIndex][mOctaveIndex], 1);
                                  Toast.makeText(getApplicationContext(), "Sound selected: " + items[item], Toast.LENGTH_SHORT).show();
                               }
                            });
       AlertDialog alert = builder.create();
       alert.show();
   }

   void       selectOctave  ()
   {
       final CharSequence[] items = {SLIDER_OCTAVE_HIGHER, SLIDER_OCTAVE_HIGH, SLIDER_OCTAVE_MIDDLE, SLIDER_OCTAVE_LOW};

       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle (SLIDER_OCTAVE);
       builder.setItems (items, new DialogInterface.OnClickListener(){
                               public void onClick (DialogInterface dialog, int item){
                                  // Position 0 (Higher) selects column 0 of the current instrument
                                  // row, and the default Middle is position 2.
                                  mOctaveIndex=  item;
                                  mSoundPool.unload (mToneSound);
                                  mToneSound  =  mSoundPool.load(VLTone.this.getApplicationContext(), mSound[mSoundIndex][mOctaveIndex], 1);
                                  Toast.makeText(getApplicationContext(), "Octave selected: " + items[item], Toast.LENGTH_SHORT).show();
                               }
                            });
       AlertDialog alert = builder.create();
       alert.show();
   }

   /**
    * Slider numbers come from getSlider: 0 is the leftmost cell (octave), 1 is sound and 2 is
    * mode; -1 never reaches here because onTouch checks isSlider first.
    */
   void       handleSlider  (int slider)
   {
      switch (slider)
      {
         case 0:
            selectOctave();
            break;

         case 1:
            selectSound();

            break;

         case 2:
            selectMode();

            break;
            
         default:
            break;
      }
   }

   void       startStopDemo ()
   {
      // A null player means no demo is running, so this press starts one; any other state counts
      // as a press to stop it.
      if (null == mMediaPlayer)
      {
         mMediaPlayer   =  MediaPlayer.create(getBaseContext(), R.raw.demo);
         mMediaPlayer.start();
         // On natural completion the listener releases the player and clears the field, so the
         // next press starts the demo again instead of trying to stop it.
         mMediaPlayer.setOnCompletionListener (new  MediaPlayer.OnCompletionListener ()
                                               {
                                                  @Override
                                                  public void onCompletion (MediaPlayer mp)
                                                  {
                                                     mp.release();
                                                     mMediaPlayer   =  null;
                                                  }
                                               }
      );
      }
      else
      {
         mMediaPlayer.release();
         mMediaPlayer   =  null;
      }
   }
   
   void       startStopRhythm   ()
   {
      // With no rhythm running, starting goes through the picker dialog, whose click handler loads
      // the rhythm and starts it playing.
      if (0 == mRhythmStream)
      {
         selectRhythm();
      }
      else
      {
         // Clearing the stream id right after stopping makes the next press start a rhythm again.
         mSoundPool.stop(mRhythmStream);
         mRhythmStream = 0;
      }
   }

   void       selectRhythm ()
   {
       final CharSequence[] items = {BUTTON_RHYTHM_MARCH, BUTTON_RHYTHM_WALTZ, BUTTON_RHYTHM_4BEAT, BUTTON_RHYTHM_SWING, BUTTON_RHYTHM_ROCK1,
                                     BUTTON_RHYTHM_ROCK2, BUTTON_RHYTHM_BOSSANOVA, BUTTON_RHYTHM_SAMBA, BUTTON_RHYTHM_RHUMBA, BUTTON_RHYTHM_BEGUINE};

       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(BUTTON_RHYTHM);
       builder.setItems(items, new DialogInterface.OnClickListener()
                               {
                                  public void onClick(DialogInterface dialog, int item)
                                  {
                                     // The clicked position is used as the row of mRhythm, e.g.
                                     // position 4 is Rock-1, which is also the default.
                                     mRhythmIndex =  item;
                                     Toast.makeText(getApplicationContext(), "Rhythm selected: " + items[item], Toast.LENGTH_SHORT).show();
                                     loadPlayRhythm();
                                  }
                               });
       AlertDialog alert = builder.create();
       alert.show();
   }

   void       adjustTempo (int value)
   {
      // The index is clamped to 0 to 18: from 18, +1 gives min(max(19,0),18) = 18, and from 0, -1
      // stays 0. The toast shows index minus 9, so the user sees -9 to +9.
      mTempoIndex =  Math.min (Math.max (mTempoIndex + value, MIN_TEMPO), MAX_TEMPO);
      Toast.makeText(getApplicationContext(), "Tempo selected: " + (mTempoIndex-9), Toast.LENGTH_SHORT).show();
      
      // A running rhythm is restarted from the tempo variant just chosen; if none is running, only
      // the index changes and it is used at the next start.
      if (0 != mRhythmStream)
      {
        mSoundPool.stop (mRhythmStream);
         loadPlayRhythm();
      }
   }

   void       loadPlayRhythm ()
   {
      // Each call swaps the previous rhythm sample in the pool for the selected one.
      mSoundPool.unload (mRhythmSound);
      // Unload and load swap the sample for the current style and tempo, e.g. row 4, column 9 is
      // Rock-1 at tempo 0.
      mRhythmSound   =  mSoundPool.load (getApplicationContext(), mRhythm[mRhythmIndex][mTempoIndex], 1);
      do
      {
         // A loop count of -1 repeats until stop is called, and a rate of 1 plays the recording as
         // it is because the tempo is chosen by column. The stream id that results is what
         // startStopRhythm and adjustTempo read as "playing".
         mRhythmStream  =  mSoundPool.play (mRhythmSound, 1, 1, 1, -1, 1);
      } while (0 == mRhythmStream);   // Retry until the sound is loaded and a stream starts
   }
   
   void       handleButton  (int button)
   {
      // Button numbers count left to right from getButton: tempo up, tempo down, rhythm on/off,
      // demo on/off, then the two one-shot samples; -1 never reaches here because onTouch checks
      // isButton first.
      switch (button)
      {
         case 0:
         {
            adjustTempo (1);
            break;
         }
      
         case 1:
         {
            adjustTempo (-1);
            break;
         }
         case 2:
         {
            startStopRhythm();
            break;
         }
         
         case 3:
         {
            startStopDemo();
            break;
         }
         
         case 4:
         {
            // A loop count of 0 plays the sample once, and its stream id is not kept, so nothing
            // stops it early.
            mSoundPool.play (mAhaSound, 1, 1, 1, 0, 1);
            break;
         }

         case 5:
         {
            mSoundPool.play (mDaSound, 1, 1, 1, 0, 1);
            break;
         }

         default:
            break;
      }
   }

   void       startPlay         (int key)
   {
      // Each key is one semitone: rate = 2^((key-5)/12). Key 5 plays at rate 1.0 (the sample's own
      // pitch), key 0 at about 0.749, key 7 at 2^(2/12) ≈ 1.122 and key 16 at about 1.888. The
      // whole range stays within SoundPool's 0.5 to 2.0 rate limits.
      float freq = (float) Math.pow (2, (key-5)/12.0);
      // The note plays once with no loop; saving the stream id lets stopPlay cut it off when the
      // finger lifts or moves to another key.
      mToneStream = mSoundPool.play (mToneSound, 1, 1, 1, 0, freq);
   }
      
   void       stopPlay          ()
   {
      mSoundPool.stop (mToneStream);
   }
      
   boolean    isButton          (float x, float y)
   {
      return (-1 != getButton (x, y));
   }
   
   int        getButton         (float x, float y)
   {
      // -1 means no button; it is returned when y is outside the button row or the x cell is
      // outside 0 to 5.
      int button =  -1;

      // Find the y component
      if (   (!(y < (BUTTON_Y_OFFSET * mHeight))) 
          && (!(y > ((BUTTON_Y_OFFSET+0.25f) * mHeight)))  )
         {
            // Find the x component
            button =  (int) Math.floor (((x / mWidth) - BUTTON_X_OFFSET) / BUTTON_WIDTH);
            
            // Left of 0.44 of the width the floor is negative, and at or past 0.92 it is 6 or
            // more; both become -1. For example, x/w = 0.6 gives floor(0.16/0.08) = 2, the rhythm
            // button.
            switch (button)
            {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
                  break;
               
               default:
                  button   =  -1;
                  break;
            }
         }
      
      return button;
   }
         
   boolean    isSlider (float x, float y)
   {
      return (-1 != getSlider (x, y));
   }
   
   /**
    * Same banding as getButton, for the top quarter of the view, with three cells 0.2 of the width
    * wide starting at 0.4.
    */
   int        getSlider (float x, float y)
   {
      int slider =  -1;

      // Find the y component
      if (   (!(y < (SLIDER_Y_OFFSET * mHeight))) 
          && (!(y > ((SLIDER_Y_OFFSET+0.25f) * mHeight)))  )
         {
            // Find the x component
            slider =  (int) Math.floor (((x / mWidth) - SLIDER_X_OFFSET) / SLIDER_WIDTH);
            
            // For example, x/w = 0.65 gives floor(0.25/0.2) = 1, the sound dialog; anything left
            // of 0.4 of the width floors to -1 or below and is rejected.
            switch (slider)
            {
               case 0:
               case 1:
               case 2:
                  break;
               
               default:
                  slider   =  -1;
                  break;
            }
         }
      
      return slider;
   }
   
   boolean    isKeyboard (float x, float y)
   {
      return (-1 != getKey (x, y));
   }
   
   /**
    * Maps a point to a semitone from 0 to 16 counted from the leftmost white key, or -1. The black
    * row is checked first, so a point over a black key never reaches the white-key cells under it.
    */
   int        getKey   (float x, float y)
   {
      int pos;
      int key =  -1;

      // Find the y component
      if (y < (mHeight * BLACK_KEY_Y_OFFSET))
      {
         // Above the keyboard: no key
      }
      else if (y < (mHeight * WHITE_KEY_Y_OFFSET))
      {
         // y in range [black_key]
         // Find the x component
         pos =  (int) Math.floor (((x / mWidth) - BLACK_KEY_X_OFFSET) / KEY_WIDTH);
            
         // Black-key cells 2 and 5 are gaps with no key. The offsets close up the semitone count
         // around them: cells 0,1 give keys 1,3; cells 3,4 give 6,8; and cells 6,7,8 give
         // 11,13,15.
         switch (pos)
         {
            case 0:
            case 1:
               key   =  pos*2+1;
               break;

            case 3:
            case 4:
               key   =  pos*2;
               break;

            case 6:
            case 7:
            case 8:
               key   =  pos*2-1;
               break;
               
            default:
               key   =  -1;
               break;
         }
      }
      else
      {
         // y in range [white_key]
         // Find the x component
         pos   =  (int) Math.floor (((x / mWidth) - WHITE_KEY_X_OFFSET) / KEY_WIDTH);

         // White cells 0 to 9 give keys 0,2,4,5,7,9,10,12,14,16. The step drops to one semitone
         // after cells 2 and 5, where the black row has its gaps. For example, x/w = 0.5 gives
         // floor(0.43/0.087) = 4, which is key 7.
         switch (pos)
         {
            case 0:
            case 1:
            case 2:
               key   =  pos*2;
               break;

            case 3:
            case 4:
            case 5:
               key   =  pos*2-1;
               break;

            case 6:
            case 7:
            case 8:
            case 9:
               key   =  pos*2-2;
               break;
             
            default:
               key   =  -1;
               break;
         }
      }
      
      return key;
   }
}

/*
 * Hosts an audio loop editor: it loads a sound file (or records one) on a background thread, draws
 * it in a WaveformView with two MarkerViews bounding a loop region, and plays that region through
 * an ISamplePlayer. Marker, offset and length values are waveform pixels at the current zoom,
 * converted to milliseconds only when loop points go to the player. updateDisplay steps the scroll
 * offset toward mOffsetGoal and repositions the markers, and waveformDraw keeps calling it while
 * anything is still moving. Named regions (Slot) are kept as fractions of mMaxPos in a horizontal
 * RecyclerView and saved as JSON beside the audio file, together with cached beat times used for
 * snapping. loadGui must run before loading finishes, because it creates mHandler and the views
 * that the worker threads post back to.
 */
package com.zalterio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalterio.composer.Slot;
import com.zalterio.composer.SlotListAdapter;
import com.zalterio.composer.listener.OnSlotsListChangedListener;
import com.zalterio.composer.listener.OnStartDragListener;
import com.zalterio.composer.utilities.CustomItemTouchHelperCallback;
import com.zalterio.soundfile.SoundFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v4lk.lwbd.BeatDetector;
import v4lk.lwbd.util.Beat;

/**
 * ZalteRioEditActivity is a wrapper around the
 * Main soundfile editor view.
 */
public class ZalteRioEditActivity
        extends AppCompatActivity
        implements MarkerView.MarkerListener,
        WaveformView.WaveformListener,
        BeatDetector.BeatDetectionListener,
        OnSlotsListChangedListener,
        OnStartDragListener,
        ISamplePlayerListener {

    public static final String EDITOR_FILENAME = "ZalteRioEditActivityFileName";
    /**
     * Preference key that setTourGuideFinished writes and isTourGuideFinished reads; it is kept in
     * this activity's own preferences via getPreferences.
     */
    public static final String EDITOR_TOUR_GUIDE_FINISHED = "ZalteRioEditActivityTourGuideFinished";
    public static final String BACK_PRESSED = "ZalteRioEditActivityBackPressed";
    private static final String LOG_TAG = "ZalteRioEditActivity";
    /**
     * Billing product id for removing ads; the same string is also the boolean preference key that
     * savePurchaseValueToPref and adsWereRemoved use to remember the purchase locally.
     */
    private static final String ADS_REMOVE_IN_APP_PURCHASE = "com.zalterio.removeads";
    // Preference keys
    private static final String PREF_FILE = "ZalteRioPref";
    /**
     * Kept as a field so the scanner client callbacks can call scanFile and then disconnect on the
     * same connection object that was connected.
     */
    private MediaScannerConnection mediaScannerConnection;
    /**
     * Becomes true only at the end of finishOpeningSoundFile and is reset by clean, so callers can
     * tell whether the waveform, slots and beats are in place.
     */
    private boolean mLoadingSongCompleted = false;
    /**
     * When true, onPlayerLoopEnded walks through the slots in list order, honouring each slot's
     * repeat count, instead of looping one region forever.
     */
    boolean mPlayAllSlotsMode = false;
    private boolean mHighlightOnly = false;
    /**
     * Dirty flag for the selected slot: set by marker drags and a cancelled add, cleared when a
     * slot is saved, added or selected; onSlotClicked asks whether to save only while it is set.
     */
    private boolean mMarkersMoved = false;
    /**
     * Copied from the "isRecording" intent extra; chooses recordAudio over loadFromFile in
     * onCreate, shows the record button, and forces onNewIntent to restart the activity.
     */
    private boolean mIsRecording = false;
    /**
     * Set when the user cancels loading or recording, so the worker thread calls finish() instead
     * of continuing to open the result.
     */
    private boolean mFinishActivity;
    private TextView mTimerTextView;
    private TextView mInfo;
    /**
     * True while arrow keys are moving a marker; waveformDraw then does not drive the offset
     * animation, and markerKeyUp or markerFocus clears it.
     */
    private boolean mKeyDown;
    private String mFilename; // Name of current file (name used to load)
    private String mTitle; // Song Title (read from file)
    private SoundFile mSoundFile;
    /**
     * Created on the load thread after the sound file decodes, so it is null until then and most
     * callers check it first.
     */
    ISamplePlayer mPlayer;
    // Play button
    private ImageButton mPlayButton;
    // Cue button
    private ImageButton mCueButton;
    // All button
    private ImageButton mAllButton;
    // Options button
    private ImageButton mSlotSettings;
    // Add slots button
    private Button mAddSlotButton;
    /**
     * While true, setOffsetGoalNoUpdate ignores new goals and updateDisplay leaves mOffset alone,
     * so programmatic scrolling does not fight the finger.
     */
    private boolean mTouchDragging;
    /**
     * Touch x where the current waveform or marker drag began; later moves are applied as deltas
     * from it.
     */
    private float mTouchStart;
    /**
     * Offset at the start of a waveform drag; waveformTouchMove adds the finger delta to this
     * snapshot rather than to the live offset.
     */
    private int mTouchInitialOffset;
    /**
     * Start position captured at the start of a marker drag, clamped to the visible window so a
     * marker pinned at the screen edge starts moving from where it is drawn.
     */
    private int mTouchInitialStartPos;
    /**
     * End-marker counterpart of mTouchInitialStartPos, with the same clamping to the visible
     * window.
     */
    private int mTouchInitialEndPos;
    /**
     * Width of the whole waveform in pixels at the current zoom; marker positions are kept within
     * 0..mMaxPos and slots store positions as fractions of it.
     */
    int mMaxPos;
    /**
     * Left edge of the loop region in waveform pixels; package-visible alongside mEndPos.
     */
    int mStartPos;
    /**
     * Right edge of the loop region in waveform pixels; a region with mEndPos equal to mStartPos
     * is treated as empty and stops playback.
     */
    int mEndPos;
    /**
     * Scroll speed left over from a fling; updateDisplay moves the offset by a thirtieth of it per
     * frame and reduces it by 80 toward zero.
     */
    private int mFlingVelocity;
    /**
     * Measured waveform width, refreshed on every waveformDraw; used to centre markers and the
     * playhead by subtracting half of it.
     */
    private int mWidth;
    /**
     * Pixel of the waveform drawn at the left edge of the view.
     */
    private int mOffset;
    /**
     * Offset that updateDisplay moves mOffset toward in steps, giving the smooth scroll when
     * markers are recentred or playback is followed.
     */
    private int mOffsetGoal;
    /**
     * Screen density from DisplayMetrics, used to scale marker insets and waveform heights.
     */
    private float mDensity;
    /**
     * Marker insets and offsets are density-scaled pixel amounts used in updateDisplay to align
     * the marker images with the region edges.
     */
    private int mMarkerLeftInset;
    private int mMarkerRightInset;
    private int mMarkerTopOffset;
    private int mMarkerBottomOffset;
    private Intent mReceivedIntent;
    private BillingProcessor mBillingProcessor;
    /**
     * Worker threads for loading, recording and saving; clean joins each of them before releasing
     * the player.
     */
    private Thread mLoadSoundFileThread;
    private Thread mRecordAudioThread;
    private Thread mSaveSoundFileThread;
    private WaveformView mWaveformView;
    private MarkerView mStartMarker;
    private MarkerView mEndMarker;
    // Timer when recording audio
    private double mRecordingTime;
    /**
     * Returned by the recording progress listener; once false, record() is told to stop. Set false
     * by both dialog buttons and by clean.
     */
    private boolean mRecordingKeepGoing;
    private long mRecordingLastUpdateTime;
    /**
     * Returned by the load progress listener and the cancel callback, so cancelling the progress
     * dialog or calling clean ends decoding early.
     */
    private boolean mLoadingKeepGoing;
    /**
     * When true, updateDisplay keeps the playhead centred while playing; a waveform drag turns it
     * off and pressing play turns it back on.
     */
    private boolean mFollowPlayback;
    private long mLoadingLastUpdateTime;
    /**
     * Path of the beat-time cache beside the audio file, named after the audio file with
     * "_beats.json" appended.
     */
    private String mBeatsJsonFile;
    private String mSlotsJsonFile;
    /**
     * Beat times in milliseconds, read from the cache or produced by the BeatDetector callback;
     * null means no beats are known and snapping does nothing.
     */
    private Beat[] mBeats;
    /**
     * Slot list shared with the adapter; replaced with a fresh list in finishOpeningSoundFile and
     * rewritten to JSON by saveConfig after each change.
     */
    private ArrayList<Slot> mSlots;
    /**
     * Adapter position of the last fully selected slot, or -1; onConfigurationChanged uses it to
     * restore the highlight after the layout is rebuilt.
     */
    private int mSelectedSlotPosition;
    private Slot mSelectedSlot = null;
    private View mSelectedSlotView = null;
    /**
     * Set by the first back press and cleared 2 seconds later; only a second press inside that
     * window leaves the editor.
     */
    private boolean mDoubleBackToExitPressedOnce;
    // Dialogs
    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;
    // Handlers
    private Handler mHandler;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TourGuideManager mTourGuideManager;
    private AdView mAdView;
    /**
     * Options menu saved in onCreateOptionsMenu so removeAds can toggle the remove-ads item; null
     * before the menu exists.
     */
    private Menu menu;
    /**
     * When true, marker drags snap to a beat within 10 pixels; clean and cancelling beat detection
     * set it back to false.
     */
    private boolean mSnapToBeat;
    private SlotListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Index in mSlots of the slot being played in play-all mode; advanced by onPlayerLoopEnded and
     * reset to 0 when the run ends.
     */
    private int mPlayAllPosition = 0;
    /**
     * One-based count of how many times the current slot has played in play-all mode, compared
     * with the slot's repeats value.
     */
    int mSlotLoopCounter = 1;
    /**
     * Tempo multiplier from the settings slider, 0.5 to 2.0 with 1.0 at the middle; stored into
     * new slots and sent to the player on OK.
     */
    private double mTempoFactor = 1.0;
    /**
     * Pitch amount from the settings slider, 0.24 per slider step from the middle, so it ranges
     * from -12 to 12 for a slider of 0..100.
     */
    private double mPitchFactor;
    /**
     * Tempo shown in the settings label as a percentage, 100 times mTempoFactor.
     */
    private double mTempoProgressVal = 100;
    /**
     * Pitch slider position as tenths of steps from the middle; the dialog uses it both to place
     * the slider and to rebuild the label.
     */
    private double mPitchProgressVal = 0;
    /**
     * Slots JSON path beside the audio file; saveConfig always writes here, even when the slots
     * were read from the fallback folder.
     */
    private String mSlotsJsonFilePath;
    private ItemTouchHelper mItemTouchHelper;
    private Hashtable<String, String> purchaseTokens = new Hashtable<>();
    /**
     * Countdown choice from the metronome dialog; pressPlay hands it to the player each time
     * playback starts.
     */
    private boolean mTickCountdownEnable = false;
    /**
     * Metronome volume between 0 and 1, taken from the seek bar divided by 100.
     */
    private float mMetronomeVolume = 0.7f;
    /**
     * Tempo seek bar position kept between dialog openings; 50 corresponds to a tempo factor of
     * 1.0.
     */
    private int mProgressBarPos = 50;
    /**
     * Non-null while a layout rebuild after a configuration change is pending; a further change
     * arriving in that window only calls super and is otherwise ignored.
     */
    private Runnable postConfigurationChangedRunnable = null;
    /**
     * Most recent toast, kept so cancelToast can remove it before the next "Playing n/m" message
     * appears.
     */
    private Toast globalToast;
    private int mSecondsToStart = 3;
    /**
     * Time of the previous tap on the tap-tempo button, reset when the metronome dialog opens.
     */
    private long mLastTapTime = 0;
    /**
     * Beats per minute for the player's metronome; read from and written to the slots JSON as
     * "tap_tempo", 60 when absent.
     */
    private int mTapTempo = 60;
    /**
     * Pauses around setMuted and resumes only if playback was running before the change.
     */
    private View.OnClickListener mMuteListener = new View.OnClickListener() {
        public void onClick(View sender) {
            Logger.postAction("Mute");
            boolean wasPlaying = isPlayerPlaying();
            if (wasPlaying) {
                pausePlayer();
            }

            if (mPlayer != null) {
                mPlayer.setMuted();
            }
            if (wasPlaying) {
                playPlayer();
            }
        }
    };
    private View.OnClickListener mPlayListener = new View.OnClickListener() {
        public void onClick(View sender) {
            pressPlay();
        }
    };
    private View.OnClickListener mCueListener = new View.OnClickListener() {
        public void onClick(View sender) {
            Logger.verbose(LOG_TAG, "Cue button onClick called");
            Logger.postAction("Cue clicked");
            cuePlayer();
        }
    };
    private View.OnClickListener mAllListener = new View.OnClickListener() {
        public void onClick(View sender) {
            Logger.verbose(LOG_TAG, "All button onClick called");
            Logger.postAction("Select all clicked");
            // Selects the whole file, 0..mMaxPos, without recentring the view (withOffset is
            // false).
            loadMarkersFromPositions(0, mMaxPos, false);
        }
    };
    private View.OnClickListener mHelpListener = new View.OnClickListener() {
        public void onClick(View sender) {
            Logger.verbose(LOG_TAG, "Help button onClick called");
            Logger.postAction("Help button clicked");
            // Clearing the finished flag first makes loadTourGuide's condition pass, so the tour
            // restarts from the beginning.
            setTourGuideFinished(false);
            loadTourGuide(false);
            pausePlayer();
        }
    };
    private View.OnClickListener mSlotSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.verbose(LOG_TAG);
            // The popup is rebuilt on each click, so its checked and visible items always reflect
            // the current mode and selection.
            PopupMenu menu = new PopupMenu(ZalteRioEditActivity.this, mSlotSettings);
            menu.getMenuInflater().inflate(R.menu.edit_popup_menu, menu.getMenu());

            // set checkbox according to play all mode
            menu.getMenu().findItem(R.id.action_play_all).setChecked(mPlayAllSlotsMode);

            // display 'repeat' only if play all mod and at least one slot is selected
            if (mPlayAllSlotsMode && mSelectedSlot != null) {
                menu.getMenu().findItem(R.id.action_repeat_slot).setVisible(true);
                // The repeat item title is formatted with the selected slot's current repeat
                // count.
                menu.getMenu().findItem(R.id.action_repeat_slot).setTitle(getString(R.string.action_repeat_slot_title, mSelectedSlot.repeats));
            } else {
                menu.getMenu().findItem(R.id.action_repeat_slot).setVisible(false);
            }

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {

                        case R.id.action_change_tempo_pitch:
                            Logger.postAction("Changing tempo/pitch");
                            showSettingsDialog();
                            return true;

                        case R.id.action_metronome:
                            showMetronomeSettingsDialog();
                            return true;

                        case R.id.action_delete_slot:
                            Logger.postAction("Deleting slot");
                            if (mSelectedSlot != null) {
                                // Deletion needs confirmation; on Yes the row loses its selected
                                // border, the slot is removed by object identity, selection is
                                // cleared and the list is saved.
                                new AlertDialog.Builder(ZalteRioEditActivity.this)
                                        .setMessage(getString(R.string.delete_slot_confirm, mSelectedSlot.id))
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mSelectedSlotView.setBackgroundResource(R.drawable.slot_text_view_border_green);
                                                mSlots.remove(mSelectedSlot);
                                                mAdapter.notifyDataSetChanged();
                                                mSelectedSlot = null;
                                                mSelectedSlotView = null;
                                                saveConfig();
                                            }
                                        })
                                        .setNegativeButton("No", null)
                                        .show();
                            } else {
                                toastMsg("No slot selected!");
                            }
                            return true;

                        case R.id.action_play_all:
                            Logger.postAction("Play all mode clicked");
                            // Toggling play-all always stops playback, shows the play icon, resets
                            // the play-all index and reselects the first slot; only the mode flag
                            // and repeat labels differ.
                            if (item.isChecked()) {
                                Logger.verbose(LOG_TAG, "Play all menu option checked");

                                item.setChecked(false);

                                stopPlayer();
                                showPlayIcon();
                                mPlayAllSlotsMode = false;
                                mPlayAllPosition = 0;
                                // Selects the first slot through the normal click path; if the
                                // list is empty nothing is selected.
                                performClickOnSlot(0);
                                showRepeatsInSlots(false);

                            } else {
                                Logger.verbose(LOG_TAG, "Play all menu option unchecked");
                                item.setChecked(true);
                                stopPlayer();
                                showPlayIcon();
                                mPlayAllSlotsMode = true;
                                mPlayAllPosition = 0;
                                performClickOnSlot(0);
                                showRepeatsInSlots(true);
                            }
                            return true;

                        case R.id.action_rename_slot:
                            Logger.postAction("Renaming slot");
                            if (mSelectedSlot != null) {
                                InputDialog.show(ZalteRioEditActivity.this, InputType.TYPE_CLASS_TEXT, "New slot name:", new ResultListener() {
                                    @Override
                                    public void onResult(String string) {
                                        mSelectedSlot.name = string;
                                        mInfo.setText(string);
                                        mAdapter.notifyDataSetChanged();
                                        saveConfig();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            } else {
                                toastMsg(getString(R.string.no_slot_selected));
                            }
                            return true;

                        case R.id.action_repeat_slot:
                            Logger.postAction("Repeat slot");
                            if (mSelectedSlot != null) {
                                InputDialog.show(ZalteRioEditActivity.this, InputType.TYPE_CLASS_NUMBER, "How many repeats:", new ResultListener() {
                                    @Override
                                    public void onResult(String string) {
                                        // Parsing defaults to one repeat: "abc" and "0" both give
                                        // 1, "3" gives 3; the slot is checked again because the
                                        // selection could change while the dialog is open.
                                        Integer repeats = 1;
                                        try {
                                            Logger.verbose(LOG_TAG, "Repeat: " + string);
                                            repeats = Integer.parseInt(string);
                                        } catch (Exception e) {
                                            Logger.verbose(LOG_TAG, e.getMessage());
                                        }
                                        if (repeats <= 0) {
                                            repeats = 1;
                                        }
                                        if (mSelectedSlot != null) {
                                            mSelectedSlot.repeats = repeats;
                                        }
                                        saveConfig();
                                        mAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            } else {
                                toastMsg("No slot selected!");
                            }
                            return true;

                        case R.id.action_save_slot:
                            Logger.postAction("Saving slot");
                            if (mSelectedSlot != null) {
                                // Stored as fractions so they survive zoom changes: start pixel
                                // 300 with mMaxPos 1200 saves 0.25, which maps back to 600 pixels
                                // if mMaxPos later becomes 2400.
                                mSelectedSlot.start = ((double) mStartPos) / mMaxPos;
                                mSelectedSlot.end = ((double) mEndPos) / mMaxPos;
                                saveConfig();
                                mMarkersMoved = false;
                                toastMsg(getString(R.string.slot_saved_info));
                            } else {
                                toastMsg(getString(R.string.no_slot_selected));
                            }
                            return true;

                        default:
                            return false;
                    }
                }
            });
            menu.show();
        }
    };

    @Override
    public void onBeatDetectionComplete(Beat[] beats) {
        Logger.verbose(LOG_TAG, "onBeatDetectionComplete called");
        mBeats = beats;
        if (mProgressDialog != null) mProgressDialog.dismiss();
        writeStringToFile(mBeatsJsonFile, convertBeatsToJsonString());
    }

    @Override
    public void onBeatDetectionCanceled() {
        Logger.verbose(LOG_TAG, "Beat detection was cancelled");
    }

    @Override
    public void onBeatDetectionProgress(double percent) {
        // percent is a fraction of 0..1; with a dialog maximum of 100, 0.42 sets the bar to 42.
        mProgressDialog.setProgress(((int) (mProgressDialog.getMax() * percent)));
    }

    public boolean isLoadingSongCompleted() {
        return mLoadingSongCompleted;
    }

    public ISamplePlayer getPlayer() {
        return mPlayer;
    }

    public Beat[] getBeats() {
        return mBeats;
    }

    public WaveformView getWaveformView() {
        return mWaveformView;
    }

    void clearMarkerSlotSelection() {
        // Only logs; calling it after a marker drag does not change the selected slot.
        Logger.verbose(LOG_TAG, "clearMarkerSlotSelection called");
    }

    void loadMarkersFromPositions(int start, int end) {
        // Default form recentres the view on the new start marker.
        loadMarkersFromPositions(start, end, true);
    }

    /**
     * Stops playback if running, sends the new loop points in milliseconds to the player, then
     * restarts it, so playback resumes with the new region. With withOffset, the goal centres the
     * start: start 800 in a 600-pixel view gives goal 500.
     */
    void loadMarkersFromPositions(int start, int end, boolean withOffset) {
        boolean wasPlaying = isPlayerPlaying();
        Logger.verbose(LOG_TAG, "loadMarkersFromPositions called for pos from " +
                Integer.toString(start) + " to " + Integer.toString(end));
        mStartPos = start;
        mEndPos = end;
        if (withOffset) {
            setOffsetGoal(mStartPos - mWaveformView.getMeasuredWidth() / 2);
        }

        if (wasPlaying) stopPlayer();
        if (mPlayer != null) {
            mPlayer.setLoopPointsAtMsLive(
                    mWaveformView.pixelsToMillisecs(mStartPos),
                    mWaveformView.pixelsToMillisecs(mEndPos));
        }
        if (wasPlaying) playPlayer();
        updateDisplay();
    }

    private boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public void onCreate(Bundle instanceState) {
        Logger.verbose(LOG_TAG, "onCreate called");
        super.onCreate(instanceState);
        mReceivedIntent = getIntent();
        Uri filenameUri = mReceivedIntent.getData();
        if(filenameUri == null) {
            finish();
            return;
        } else {
            mFilename = filenameUri.toString().replaceAll("%20", " ");
        }
        mIsRecording = mReceivedIntent.getBooleanExtra("isRecording", false);

        Logger.verbose(LOG_TAG, "Loaded file name is +" + mFilename);

        mSoundFile = null;
        mKeyDown = false;
        mHighlightOnly = false;
        mSelectedSlotPosition = -1;
        mPlayAllSlotsMode = false;
        mStartPos = mEndPos = 0;
        mPlayAllPosition = 0;
        mSlotLoopCounter = 1;
        loadGui();

        if(isRecording()) {
            recordAudio();
        } else {
            loadFromFile(mFilename);
        }

        // Inhibit screen from dimming
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The detector listener is static; it is registered again in onResume and cleared in
        // onStop and onDestroy.
        BeatDetector.setBeatDetectionListener(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        BeatDetector.setBeatDetectionListener(this);

    }

    /**
     * Blocks the caller until the thread ends; an interruption is only reported as a toast and the
     * log.
     */
    private void closeThread(Thread thread) {
        Logger.verbose(LOG_TAG, "closeThread called");
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                toastMsg(e.getMessage());
                Logger.verbose("Error", e.getMessage());
            }
        }
    }

    /**
     * Clears the keep-going flags before joining the threads: the load and record progress
     * listeners return those flags, so the workers stop early instead of making the join wait for
     * a full decode or an endless recording. The player is released only after the workers have
     * ended.
     */
    protected void clean() {
        Logger.verbose(LOG_TAG, "clean called");
        mLoadingSongCompleted = false;
        mFollowPlayback = true;
        mRecordingKeepGoing = false;
        mTempoFactor = 1;
        mPitchFactor = 0;
        mTempoProgressVal = 100;
        mPitchProgressVal = 0;
        mBeats = null;
        mSnapToBeat = false;
        mLoadingKeepGoing = false;

        closeThread(mLoadSoundFileThread);
        closeThread(mRecordAudioThread);
        closeThread(mSaveSoundFileThread);
        mSaveSoundFileThread = mLoadSoundFileThread = mRecordAudioThread = null;
        Logger.verbose(LOG_TAG, "threads closed");

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        Logger.verbose(LOG_TAG, "mProgressDialog dissmissed");

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        Logger.verbose(LOG_TAG, "mAlertDialog dissmissed");

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        Logger.verbose(LOG_TAG, "clean finished");
    }

    @Override
    protected void onDestroy() {
        // Uses mReceivedIntent, which onCreate sets before it can return early.
        Logger.verbose(LOG_TAG, "onDestroy called " + mReceivedIntent.getData());
        super.onDestroy();
        clean();

        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }

        mSoundFile = null;
        BeatDetector.setBeatDetectionListener(null);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Logger.verbose(LOG_TAG, "onNewIntent called");

        Uri filenameUri = newIntent.getData();
        if (filenameUri != null) {
            String filename = filenameUri.toString().replaceAll("%20", " ");

            if (mFilename != null &&
                    (!mFilename.equals(filename) || isRecording())) {

                Intent i = new Intent(Intent.ACTION_EDIT, Uri.parse(filename.replaceAll(" ", "%20")));
                i.putExtras(newIntent);
                i.setClassName("com.zalterio", "com.zalterio.ZalteRioEditActivity");

                finish();
                startActivity(i);
            }
        }
        super.onNewIntent(newIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verbose(LOG_TAG, "onActivityResult called");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.verbose(LOG_TAG, "OnConfigurationChanged called");
        if(postConfigurationChangedRunnable != null) {
            Logger.verbose(LOG_TAG, "postConfigurationChangedRunnable is set so pass!");
            super.onConfigurationChanged(newConfig);
            return;
        }

        // Playback state is captured before pausing, because pausePlayer would otherwise make it
        // look stopped.
        boolean wasPlaying = false;
        if(mPlayer != null) {
            wasPlaying = mPlayer.isPlaying();
            mPlayer.pause();
        }

        pausePlayer();
        // loadGui inflates a new WaveformView, so the zoom must be read from the old one before it
        // is replaced.
        int zoom = mWaveformView.getZoom();
        super.onConfigurationChanged(newConfig);
        loadGui();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reselects with highlightOnly set, so only the red border comes back; markers and
                // loop points are not reloaded from the slot.
                if(mSelectedSlotPosition >= 0) {
                    performClickOnSlot(mSelectedSlotPosition, true);
                }
            }
        }, 500);

        final boolean finalWasPlaying = wasPlaying;
        postConfigurationChangedRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.verbose(LOG_TAG, "postConfigurationChangedRunnable called!");
                mStartMarker.requestFocus();
                markerFocus(mStartMarker);

                mWaveformView.setZoom(zoom);
                mWaveformView.recomputeHeights(mDensity);
                // mMaxPos depends on the zoom, so it is read again only after setZoom and
                // recomputeHeights.
                mMaxPos = mWaveformView.maxPos();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateDisplay();
                        postConfigurationChangedRunnable = null;
                        showRepeatsInSlots(mPlayAllSlotsMode);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (adsWereRemoved()) {
                                    mAdView.setVisibility(View.GONE);
                                }
                            }
                        }, 2000);
                    }
                }, 500);

                if (mPlayer != null) {
                    mPlayer.setLoopPointsAtMsLive(
                            mWaveformView.pixelsToMillisecs(mStartPos),
                            mWaveformView.pixelsToMillisecs(mEndPos));
                    if(finalWasPlaying) {
                        playPlayer();
                        showPauseIcon();
                    } else {
                        showPlayIcon();
                    }
                }
            }
        };
        mHandler.postDelayed(postConfigurationChangedRunnable, 200);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so removeAds can show or hide the remove-ads item later.
        Logger.verbose(LOG_TAG, "onCreateOptionsMenu called");
        this.menu = menu;
        getMenuInflater().inflate(R.menu.edit_options, menu);

        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the local preference already records the purchase, ads are removed without a
        // billing query; otherwise the billing check decides. The about item is always hidden.
        Logger.verbose(LOG_TAG, "onPrepareOptionsMenu called");
        super.onPrepareOptionsMenu(menu);
        if(adsWereRemoved()) {
            removeAds(true);
        } else {
            mBillingProcessor.checkPurchase(ADS_REMOVE_IN_APP_PURCHASE, new BillingProcessor.ICheckPurchaseListener() {
                @Override
                public void onCheckPurchased(Purchase purchases, boolean purchased) {
                    if(purchases.getSku().equals(ADS_REMOVE_IN_APP_PURCHASE)) {
                        removeAds(true);
                    }
                }
            });
        }

        menu.findItem(R.id.action_about).setVisible(false);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.verbose(LOG_TAG, "onOptionsItemSelected called with itemId: " + item.getItemId());
        switch (item.getItemId()) {

            case R.id.action_remove_ads:
                Logger.verbose(LOG_TAG, "Removing ads");
                // Starts the purchase flow; success comes back through onItemPurchased in the
                // listener registered in loadGui.
                mBillingProcessor.purchase(this, ADS_REMOVE_IN_APP_PURCHASE);
                return true;
            case R.id.action_restore_ads:
                // Consumes the purchase, and only in the consume callback shows the ads again and
                // clears the stored flag.
                mBillingProcessor.consume(ADS_REMOVE_IN_APP_PURCHASE, new BillingProcessor.IConsumeListener() {
                    @Override
                    public void onConsume(String s) {
                        removeAds(false);
                    }
                });
                return true;

            default:
                return false;
        }
    }

    private void removeAds(boolean click) {
        // true hides the ad view and the remove-ads item; false shows both. The choice is also
        // written to preferences so adsWereRemoved remembers it.
        Logger.verbose(LOG_TAG, "Removing ads " + click);
        if (click) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }

        savePurchaseValueToPref(ADS_REMOVE_IN_APP_PURCHASE, click);
        menu.findItem(R.id.action_remove_ads).setVisible(!click);
    }

    private SharedPreferences getPreferenceObject() {
        // getPreferences with MODE_PRIVATE gives a preference file private to this activity,
        // shared by the purchase and tour-guide flags.
        return this.getPreferences(MODE_PRIVATE);
    }

    private SharedPreferences.Editor getPreferenceEditObject() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        return pref.edit();
    }

    private boolean getPurchaseValueFromPref(String itemPurchased) {
        return getPreferenceObject().getBoolean(itemPurchased, false);
    }

    private void savePurchaseValueToPref(String itemPurchased, boolean isPurchased) {
        getPreferenceEditObject().putBoolean(itemPurchased, isPurchased).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.verbose(LOG_TAG, "onKeyDown called with keyCode: " + keyCode);
        // Space toggles play and pause like the play button; other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            pressPlay();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // WaveformListener
    @Override
    public void waveformDraw() {
        mWidth = mWaveformView.getMeasuredWidth();
        if (mOffsetGoal != mOffset && !mKeyDown)
            updateDisplay();
        else if (isPlayerPlaying())
            updateDisplay();
        else if (mFlingVelocity != 0)
            updateDisplay();
    }

    @Override
    public void waveformTouchStart(float x) {
        Logger.verbose(LOG_TAG, "waveformTouchStart called with x: " + Float.toString(x));
        mTouchStart = x;
        mTouchInitialOffset = mOffset;
        mFlingVelocity = 0;
    }

    @Override
    public void waveformTouchMove(float x) {
        Logger.verbose(LOG_TAG, "waveformTouchMove called with x: " + Float.toString(x));
        mFollowPlayback = false;
        // Dragging left raises the offset: start 200, finger at 150 and initial offset 1000 give
        // 1050. trap without limits returns the value unchanged, so the offset is not clamped
        // here.
        mOffset = trap((int) (mTouchInitialOffset + (mTouchStart - x)));
        // Movement of more than 10 pixels counts as a drag, so the touch end is not treated as a
        // tap-to-seek.
        if (Math.abs(mTouchStart - x) > 10) {
            mTouchDragging = true;
        }
        updateDisplay();
    }

    @Override
    public void waveformTouchEnd(float x) {
        Logger.verbose(LOG_TAG, "waveformTouchEnd called with x: " + Float.toString(x));
        // A tap converts screen x to waveform pixels by adding the offset: x 120 with offset 400
        // seeks to pixel 520, but only when it lies strictly inside the region and no countdown is
        // running.
        int seekPos = (int) (x + mOffset);
        if (!mTouchDragging && seekPos > mStartPos && seekPos < mEndPos) {
            if (mPlayer != null && mPlayer.isCountingDown()) return;
            Logger.postAction("Waveform taped to play");
            mPlayer.seekMs(mWaveformView.pixelsToMillisecs(seekPos));
            updateDisplay();
        }
        // Setting the goal to the current offset stops updateDisplay from scrolling back after the
        // drag.
        mOffsetGoal = mOffset;
        mTouchDragging = false;
    }

    @Override
    public void waveformFling(float vx) {
        mTouchDragging = false;
        mOffsetGoal = mOffset;
        // The fling velocity is negated so flinging right scrolls toward the start of the file.
        mFlingVelocity = (int) (-vx);
        updateDisplay();
    }

    @Override
    public void waveformZoomIn() {
        Logger.verbose(LOG_TAG, "waveformZoomIn called");
        // Zooming rescales positions inside the waveform view, so start, end, length and offset
        // are all read back from it.
        mWaveformView.zoomIn();
        mStartPos = mWaveformView.getStart();
        mEndPos = mWaveformView.getEnd();
        mMaxPos = mWaveformView.maxPos();
        mOffset = mWaveformView.getOffset();
        mOffsetGoal = mOffset;
        updateDisplay();
    }

    @Override
    public void waveformZoomOut() {
        Logger.verbose(LOG_TAG, "waveformZoomOut called");
        mWaveformView.zoomOut();
        mStartPos = mWaveformView.getStart();
        mEndPos = mWaveformView.getEnd();
        mMaxPos = mWaveformView.maxPos();
        mOffset = mWaveformView.getOffset();
        mOffsetGoal = mOffset;
        updateDisplay();
    }

    // MarkerListener
    @Override
    public void markerTouchStart(MarkerView marker, float x) {
        // Marker drags are ignored while the player is counting down.
        if (mPlayer != null && mPlayer.isCountingDown()) return;
        Logger.verbose(LOG_TAG, "markerTouchStart called with x: " + Float.toString(x));
        mTouchDragging = true;
        mTouchStart = x;
        if (marker == mStartMarker) {
            mTouchInitialStartPos = mStartPos;
            // Clamps the drag's starting point to the visible window [mOffset, mOffset + width].
            if (mStartPos < mOffset) {
                mTouchInitialStartPos = mOffset;
            }
            if (mStartPos > mOffset + mWaveformView.getMeasuredWidth()) {
                mTouchInitialStartPos = mOffset + mWaveformView.getMeasuredWidth();
            }
        } else {
            mTouchInitialEndPos = mEndPos;
            if (mEndPos < mOffset) {
                mTouchInitialEndPos = mOffset;
            }
            if (mEndPos > mOffset + mWaveformView.getMeasuredWidth()) {
                mTouchInitialEndPos = mOffset + mWaveformView.getMeasuredWidth();
            }
        }
    }

    // Moves the position to a detected beat lying within 10 pixels, if there is one
    private int snapMarkerToBeat(int pos) {
        // Scans the beats in order and takes the first one within 10 pixels, converting each beat
        // time to pixels at the current zoom, so the snap distance is in screen pixels whatever
        // the zoom.
        Logger.verbose(LOG_TAG, "snapMarkerToBeat called");
        if (mBeats == null) {
            Logger.verbose(LOG_TAG, "mBeats is null");
            return pos;
        }
        Logger.verbose(LOG_TAG, "mBeats is not null");
        for (int i = 0; i < mBeats.length; i++) {
            float beatPos = mWaveformView.millisecsToPixels((int) mBeats[i].timeMs);
            if (Math.abs(pos - beatPos) < 10) {
                return (int) beatPos;
            }
        }
        return pos;
    }

    @Override
    public void markerTouchMove(MarkerView marker, float x) {
        if (mPlayer != null && mPlayer.isCountingDown()) return;
        Logger.verbose(LOG_TAG, "markerTouchMove called with x: " + Float.toString(x));
        // Delta is measured from the touch start and added to the captured start position: initial
        // 100, touch at 50, finger at 80 give 130, clamped to 0..mMaxPos.
        float delta = x - mTouchStart;
        mMarkersMoved = true;
        if (marker == mStartMarker) {
            mStartPos = trap((int) (mTouchInitialStartPos + delta), true);
            // Pushing the start marker past the end drags the end along with it; the end marker
            // likewise pushes the start back.
            if (mStartPos > mEndPos) {
                mEndPos = mStartPos;
            }
            if (mSnapToBeat) {
                mStartPos = snapMarkerToBeat(mStartPos);
            }
        } else {
            mEndPos = trap((int) (mTouchInitialEndPos + delta), true);
            if (mEndPos < mStartPos) {
                mStartPos = mEndPos;
            }
            if (mSnapToBeat) {
                mEndPos = snapMarkerToBeat(mEndPos);
            }
        }
        updateDisplay();
    }

    @Override
    public void markerTouchEnd(MarkerView marker) {
        if (mPlayer != null && mPlayer.isCountingDown()) return;
        Logger.verbose(LOG_TAG, "markerTouchEnd called");
        mTouchDragging = false;
        if (marker == mStartMarker) {
            // Recentres the view on the marker that was released, then sends the loop points to
            // the player.
            setOffsetGoalStart();
        } else {
            setOffsetGoalEnd();
        }
        // Loop points reach the player when the drag ends (or the key is released, in
        // markerKeyUp), not on every move. An empty region stops playback.
        if (mPlayer != null) {
            mPlayer.setLoopPointsAtMsLive(
                    mWaveformView.pixelsToMillisecs(mStartPos),
                    mWaveformView.pixelsToMillisecs(mEndPos));
            if (mEndPos == mStartPos) {
                stopPlayer();
                showPlayIcon();
            }
        }
        clearMarkerSlotSelection();
    }

    @Override
    public void markerLeft(MarkerView marker, int velocity) {
        Logger.verbose(LOG_TAG, "markerLeft called");
        mKeyDown = true;

        if (marker == mStartMarker) {
            int saveStart = mStartPos;
            mStartPos = trap(mStartPos - velocity, true);
            mEndPos = trap(mEndPos - (saveStart - mStartPos), true);
            setOffsetGoalStart();
        }

        if (marker == mEndMarker) {
            if (mEndPos == mStartPos) {
                mStartPos = trap(mStartPos - velocity, true);
                mEndPos = mStartPos;
            } else {
                mEndPos = trap(mEndPos - velocity, true);
            }
            setOffsetGoalEnd();
        }

        updateDisplay();
    }

    @Override
    public void markerRight(MarkerView marker, int velocity) {
        Logger.verbose(LOG_TAG, "markerRight called");
        mKeyDown = true;

        if (marker == mStartMarker) {
            int saveStart = mStartPos;
            mStartPos += velocity;
            if (mStartPos > mMaxPos)
                mStartPos = mMaxPos;
            mEndPos += (mStartPos - saveStart);
            if (mEndPos > mMaxPos)
                mEndPos = mMaxPos;
            setOffsetGoalStart();
        }

        if (marker == mEndMarker) {
            mEndPos += velocity;
            if (mEndPos > mMaxPos)
                mEndPos = mMaxPos;
            setOffsetGoalEnd();
        }

        updateDisplay();
    }

    @Override
    public void markerEnter(MarkerView marker) {
        Logger.verbose(LOG_TAG, "markerEnter called");
    }

    @Override
    public void markerKeyUp() {
        Logger.verbose(LOG_TAG, "markerKeyUp called");
        // Key moves send loop points only when the key is released, matching markerTouchEnd for
        // drags.
        mKeyDown = false;
        if (mPlayer != null) {
            mPlayer.setLoopPointsAtMsLive(
                    mWaveformView.pixelsToMillisecs(mStartPos),
                    mWaveformView.pixelsToMillisecs(mEndPos));
        }
        updateDisplay();
    }

    @Override
    public void markerFocus(MarkerView marker) {
        Logger.verbose(LOG_TAG, "markerFocus called");
        mKeyDown = false;
        if (marker == mStartMarker) {
            setOffsetGoalStartNoUpdate();
        } else {
            setOffsetGoalEndNoUpdate();
        }

        // Delay updating the display because if this focus was in
        // response to a touch event, we want to receive the touch
        // event too before updating the display.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                updateDisplay();
            }
        }, 100);
    }

    private void startBeatDetection() {
        // Does nothing when beats are already known. Any earlier calculation on the sound file is
        // allowed to run again before detection starts; cancelling the dialog cancels calculations
        // and turns snapping off, and results arrive in onBeatDetectionComplete.
        if (mBeats == null) {
            Logger.verbose(LOG_TAG);
            pausePlayer();
            mSoundFile.cancelCalculations(false);
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.progress_dialog_loading);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgress(0);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Logger.verbose(LOG_TAG, "cancelled");
                    mSoundFile.cancelCalculations(true);
                    mSnapToBeat = false;
                }
            });
            mProgressDialog.show();
            BeatDetector.detectBeats(mSoundFile);
        }
    }

    private boolean adsWereRemoved() {
        // Reads only the locally stored flag; the billing service is not asked.
        return getPurchaseValueFromPref(ADS_REMOVE_IN_APP_PURCHASE);
    }

    private void loadGui() {
        // Called from onCreate and again after each configuration change, so every call inflates a
        // new layout and creates new buttons, listeners, billing processor and Handler. The marker
        // insets scale with density: at density 2.0 the left inset is 92 pixels.
        Logger.verbose(LOG_TAG, "loadGui called");

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.editor);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;

        mMarkerLeftInset = (int) (46 * mDensity);
        mMarkerRightInset = (int) (48 * mDensity);
        mMarkerTopOffset = (int) (10 * mDensity);
        mMarkerBottomOffset = (int) (10 * mDensity);

        mPlayButton = (ImageButton) findViewById(R.id.play);
        mPlayButton.setOnClickListener(mPlayListener);
        mCueButton = (ImageButton) findViewById(R.id.cue);
        mCueButton.setOnClickListener(mCueListener);

        mAllButton = (ImageButton) findViewById(R.id.all);
        mAllButton.setOnClickListener(mAllListener);

        ImageButton helpButton = (ImageButton) findViewById(R.id.help);
        helpButton.setOnClickListener(mHelpListener);

        // The record button appears only when the activity was opened for recording; pressing it
        // stops playback and starts a new recording.
        if (isRecording()) {
            ImageButton recordButton = (ImageButton) findViewById(R.id.record);
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopPlayer();
                    recordAudio();
                }
            });
        }

        ImageButton muteButton = (ImageButton) findViewById(R.id.mute);
        // The mute button is hidden; mMuteListener is not attached to it.
        muteButton.setVisibility(View.GONE);

        mSlotSettings = (ImageButton) findViewById(R.id.slot_popup_menu);
        mSlotSettings.setOnClickListener(mSlotSettingsListener);

        mWaveformView = (WaveformView) findViewById(R.id.waveform);
        mWaveformView.setListener(this);

        mAdView = (AdView)findViewById(R.id.adView);

        // A new billing processor is created on every loadGui; onDestroy releases the current one.
        mBillingProcessor = new BillingProcessor(this);
        mBillingProcessor.setBillingProcessorListener(new BillingProcessor.IBillingProcessorListener() {
            @Override
            public void onError(String message) {
                toastMsg(message);
            }

            @Override
            public void onBillingServiceDisconnected() {
                toastMsg(getResources().getString(R.string.billing_service_disconnected));
            }

            @Override
            public void onPurchaseItemNotFound(String string) {
                toastMsg(getResources().getString(R.string.purchase_item_not_found));
            }

            @Override
            public void onUserCancelled() {
                toastMsg(getResources().getString(R.string.purchase_cancelled));
            }

            @Override
            public void onPendingPurchase(String purchaseToken) {
                toastMsg(getResources().getString(R.string.pending_purchase));
            }

            @Override
            public void onItemPurchased(String itemPurchased) {
                if(itemPurchased.equals(ADS_REMOVE_IN_APP_PURCHASE)) {
                    removeAds(true);
                }
                toastMsg(getResources().getString(R.string.item_purchased));
            }

            @Override
            public void onInvalidPurchase(String invalidToken) {
                toastMsg(getResources().getString(R.string.invalid_purchase));
            }

            @Override
            public void onStatusUnknown(String status) {
                toastMsg(getResources().getString(R.string.purchase_status_unknown));
            }
        });

        // A Handler made here posts to the main thread's queue; earlier runnables posted to a
        // previous Handler still run on the same thread.
        mHandler = new Handler();
        // The ad is set up 500 ms later, and the view is looked up again inside the runnable so it
        // uses the ad view of the layout inflated by this call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ZalteRioEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdView = (AdView)findViewById(R.id.adView);
                        if (adsWereRemoved() == true) {
                            Logger.verbose(LOG_TAG, "Ads where removed");
                            mAdView.setVisibility(View.GONE);
                        } else {
                            Logger.verbose(LOG_TAG, "Ads where not removed");
                            Logger.verbose(LOG_TAG, "MoblieAds init with interstatial ad");
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mAdView.loadAd(adRequest);
                            mAdView.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                }

                                @Override
                                public void onAdFailedToLoad(int error) {
                                    String errorString = Integer.toString(error);
                                    Logger.verbose(LOG_TAG, "Ad failed to load: " + errorString);
                                }

                                @Override
                                public void onAdLeftApplication() {
                                    // Called when an ad leaves the app (browser)
                                }

                                @Override
                                public void onAdOpened() {
                                    // Called when an ad opens an overlay that covers the screen.
                                }

                                @Override
                                public void onAdLoaded() {
                                    Logger.verbose(LOG_TAG, "Ad loaded");
                                    // The ad view is shown only once an ad has loaded.
                                    mAdView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        }, 500);

        mInfo = (TextView) findViewById(R.id.info);

        // mMaxPos starts at 1 rather than 0 so slot fractions computed before a file loads never
        // divide by zero.
        mMaxPos = 1;
        mMarkersMoved = false;
        // After a configuration change the sound file exists but the new WaveformView is empty, so
        // the file, heights, length and slot list are restored here; on first creation mSoundFile
        // is still null and this is skipped.
        if ((mSoundFile != null) && !mWaveformView.hasSoundFile()) {
            mWaveformView.setSoundFile(mSoundFile);
            mWaveformView.recomputeHeights(mDensity);
            mMaxPos = mWaveformView.maxPos();
            setupRecyclerView();

            loadTourGuide(true);
        }

        // Markers
        mStartMarker = (MarkerView) findViewById(R.id.startmarker);
        mStartMarker.setListener(this);
        mStartMarker.setAlpha(1f);
        mStartMarker.setFocusable(true);
        mStartMarker.setFocusableInTouchMode(true);

        mEndMarker = (MarkerView) findViewById(R.id.endmarker);
        mEndMarker.setListener(this);
        mEndMarker.setAlpha(1f);
        mEndMarker.setFocusable(true);
        mEndMarker.setFocusableInTouchMode(true);

        updateDisplay();
    }

    void setupRecyclerView() {
        // Slots are shown in one horizontal row with drag-to-reorder and a footer holding the
        // add-slot button.
        mRecyclerView = (RecyclerView)findViewById(R.id.slots_view);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager recViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(recViewLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Repeat labels are set on bound view holders only, so rows bound during scrolling
                // need the visibility applied again.
                showRepeatsInSlots(mPlayAllSlotsMode);
            }
        });

        // create an Object for Adapter
        mAdapter = new SlotListAdapter(mSlots, this, this, this);

        // use an ItemTouchHelper for drag & drop
        ItemTouchHelper.Callback callback = new CustomItemTouchHelperCallback(mAdapter);
        // The custom touch callback enables drag reordering; onStartDrag hands drags to this
        // helper.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // attach the adapter
        mRecyclerView.setAdapter(mAdapter);

        View footer = LayoutInflater.from(this).inflate(R.layout.slots_footer, mRecyclerView, false);
        mAdapter.setFooterView(footer);
        mAdapter.setData(mSlots);

        mAddSlotButton = (Button) footer.findViewById(R.id.add_slot_button);
        mAddSlotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.postAction("Adding slot");
                int id = getNextSlotId();
                final Slot slot = new Slot(id);
                slot.start = ((double) mStartPos) / mMaxPos;
                slot.end = ((double) mEndPos) / mMaxPos;
                slot.pitch = mPitchFactor;
                slot.tempo = mTempoFactor;
                slot.name = "";
                slot.repeats = 1;

                InputDialog.show(ZalteRioEditActivity.this, InputType.TYPE_CLASS_TEXT, "Enter slot name", new ResultListener() {
                    @Override
                    public void onResult(String string) {
                        slot.name = string;
                        mInfo.setText(slot.name);
                        mSlots.add(slot);
                        mAdapter.notifyMyItemInserted(mSlots.size()-1);
                        mMarkersMoved = false;
                    }

                    @Override
                    public void onCancel() {
                        mMarkersMoved = true;
                    }
                });
            }
        });
    }

    private int getNextSlotId() {
        // Returns one more than the largest id: ids 2, 5, 3 give 6, an empty list gives 1, and a
        // null list gives 0. Ids stay unique after deletions because gaps are never reused below
        // the maximum.
        int id = 0;
        if(mSlots != null){
           for(int i = 0; i<mSlots.size(); i++){
               if(mSlots.get(i).id > id) id = mSlots.get(i).id;
           }
           return id+1;
        }
        return id;
    }

    final void saveConfig() {
        // Rewrites the whole slots file, including the tap tempo, on each call.
        Logger.verbose(LOG_TAG, "saving slots to: " + mSlotsJsonFilePath);
        writeStringToFile(mSlotsJsonFilePath, convertSlotsToJsonString());
    }

    // OnSlotsListChangedListener
    @Override
    public void onSlotMoved(List<Slot> slots) {
        // Persists the current order of mSlots after a drag reorder.
        Logger.verbose(LOG_TAG);
        saveConfig();
    }

    // OnSlotsListChangedListener
    @Override
    public void onSlotInserted(Slot slot) {
        Logger.verbose(LOG_TAG, slot.toString());
        // Selecting the new last row waits 500 ms so the inserted row is laid out and its view
        // holder can be found.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                performClickOnSlot(mSlots.size()-1);
                showRepeatsInSlots(mPlayAllSlotsMode);
            }
        }, 500);
        saveConfig();
    }

    // OnSlotsListChangedListener
    @Override
    public void onSlotClicked(final View view, final Slot slot, final int position) {
        // Slot taps are ignored during a countdown. If a slot is already selected and the markers
        // were moved, the user is asked whether to save the old slot's region before switching;
        // both answers then run the same selection step.
        if (mPlayer != null && mPlayer.isCountingDown()) return;
        Logger.postAction("Slot clicked");

        final Runnable selectRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.verbose(LOG_TAG);
                // The previous row gets its plain border back before the new row is marked.
                if (mSelectedSlotView != null) {
                    mSelectedSlotView.setBackgroundResource(R.drawable.slot_text_view_border_green);
                }
                mSelectedSlotView = view;
                mSelectedSlotView.setBackgroundResource(R.drawable.slot_text_view_border_red);
                // mHighlightOnly is set by performClickOnSlot just before a simulated click and
                // reset here, so it affects exactly one click.
                if (mHighlightOnly) {
                    // Only selected color but do not load slot
                } else {
                    mSelectedSlot = slot;
                    mSelectedSlotPosition = position;
                    // A new selection restarts the repeat count and, in play-all mode, continues
                    // from this slot's position in the list.
                    mSlotLoopCounter = 1; // reset repeats (iterator) counter
                    mInfo.setText(slot.name);

                    if (mSlots != null) {
                        mPlayAllPosition = mSlots.indexOf(mSelectedSlot);
                    } else {
                        mPlayAllPosition = 0;
                    }

                    // Fractions are turned back into pixels at the current zoom: 0.25 with mMaxPos
                    // 1600 becomes 400.
                    loadMarkersFromPositions((int) (slot.start * mMaxPos), (int) (slot.end * mMaxPos));
                }
                mHighlightOnly = false;
            }
        };

        if (mSelectedSlot != null) {
            // The region is captured when the slot is tapped, so the dialog saves what was on
            // screen at that moment.
            final double newStartPos = ((double) mStartPos) / mMaxPos;
            final double newEndPos = ((double) mEndPos) / mMaxPos;
            if (mMarkersMoved) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.slots_save_question))
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mSelectedSlot.start = newStartPos;
                                mSelectedSlot.end = newEndPos;
                                saveConfig();
                                mMarkersMoved = false;
                                selectRunnable.run();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mMarkersMoved = false;
                                selectRunnable.run();
                            }
                        })
                        .show();
            } else {
                selectRunnable.run();
            }
        } else {
            selectRunnable.run();
            mMarkersMoved = false;
        }
    }

    public void toastMsg(final String msg, final int time) {
        // Posted to the UI thread so worker threads can call it; the toast is kept so cancelToast
        // can remove it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                globalToast = Toast.makeText(getApplicationContext(), msg, time);
                globalToast.setGravity(Gravity.CENTER, 0, 0);
                globalToast.show();
            }
        });
    }

    public void toastMsg(final String msg) {
        toastMsg(msg, Toast.LENGTH_SHORT);
    }

    public void cancelToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (globalToast != null) {
                    globalToast.cancel();
                }
            }
        });
    }

    // OnStartDragListener
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    private String jsonGetValue(JSONObject obj, String key, String defValue) {
        // Missing keys give the default; org.json's getString also converts numeric values to
        // text, so numbers written without quotes still parse.
        String ret = defValue;
        try {
            ret = obj.getString(key);
        } catch (JSONException e) {
            Logger.verbose(LOG_TAG, "readConfigFromJson error: " + e.getMessage());
        }
        return ret;
    }

    public ArrayList<Slot> readConfigFromJson(JSONObject object) throws JSONException {
        // Also sets mTapTempo as a side effect. A missing "slots" array gives an empty list; each
        // missing field takes its default, and a non-numeric value throws NumberFormatException to
        // the caller.
        mTapTempo = Integer.parseInt(jsonGetValue(object,"tap_tempo","60"));

        JSONArray slotsArray = null;
        try {
            slotsArray = object.getJSONArray("slots");
        } catch (Exception ex) {
            Logger.verbose(LOG_TAG, ex.getMessage());
        }

        if (slotsArray != null) {
            ArrayList<Slot> result = new ArrayList<>();
            for (int i = 0; i < slotsArray.length(); i++) {
                JSONObject slotObj = slotsArray.getJSONObject(i);
                Slot slot = new Slot(0);
                slot.id = Integer.parseInt(jsonGetValue(slotObj, "id", "0"));
                slot.start = Double.parseDouble(jsonGetValue(slotObj, "start", "0.0"));
                slot.end = Double.parseDouble(jsonGetValue(slotObj, "end", "0.0"));
                slot.pitch = Double.parseDouble(jsonGetValue(slotObj, "pitch", "0.0"));
                slot.tempo = Double.parseDouble(jsonGetValue(slotObj, "tempo", "1.0"));
                slot.name = jsonGetValue(slotObj, "name", "");
                slot.repeats = Integer.parseInt(jsonGetValue(slotObj, "repeats", "1"));
                result.add(slot);
            }
            return result;
        }

        return new ArrayList<>();
    }

    public Beat[] readBeatsFromJson(JSONObject object) throws Exception {
        // getJSONArray throws when "beats" is missing, so the null branch is not what handles an
        // absent cache; the caller catches the exception.
        JSONArray beatsArray = object.getJSONArray("beats");
        if (beatsArray != null) {
            Beat[] result = new Beat[beatsArray.length()];
            for (int i = 0; i < beatsArray.length(); i++) {
                long beatTime = beatsArray.getLong(i);
                // Only the beat time is restored; the second Beat argument is set to 0.
                result[i] = new Beat(beatTime, 0);
            }
            return result;
        }
        return null;
    }

    public JSONObject readJsonFile(File file) throws Exception {
        // Reads the file line by line, joins the lines with newlines and parses the text as one
        // JSON object; the reader is closed even when reading fails.
        Logger.verbose(LOG_TAG, "readJsonFile called for file: " + file.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (br != null) {
                br.close();
            }
        }

        return new JSONObject(text.toString());
    }

    /**
     * Creates the file if needed and overwrites it with the text in the platform default charset.
     * Failures are shown as toasts and not thrown, so callers cannot tell whether the write
     * succeeded.
     */
    public void writeStringToFile(String filename, String text) {
        Logger.verbose(LOG_TAG);

        File file = new File(filename);
        if (!file.exists()) {
            Logger.verbose(LOG_TAG, "File doesn't exist! Creating!");
            try {
                file.createNewFile();
            } catch (IOException ex) {
                toastMsg(ex.getMessage());
            }
        }

        FileOutputStream fop = null;
        try {
            fop = new FileOutputStream(filename);
            byte[] contentInBytes = text.getBytes();
            fop.write(contentInBytes);
            Logger.verbose(LOG_TAG);
        } catch (IOException ex) {
            toastMsg(ex.getMessage());
        } finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException ex) {
                toastMsg(ex.getMessage());
            }
        }
    }

    public String convertSlotsToJsonString() {
        // Builds the JSON by hand, inserting each Slot's toString output as an array element, then
        // adds "tap_tempo" as a quoted string that readConfigFromJson parses back with
        // Integer.parseInt.
        Logger.verbose(LOG_TAG, "convertSongSettingsToJsonString called");
        StringBuilder slotsJsonString = new StringBuilder();
        slotsJsonString.append("{\"slots\": [\n");
        for (int i=0; i<mSlots.size(); i++) {
            slotsJsonString.append(mSlots.get(i).toString());
            if (i < mSlots.size()-1) slotsJsonString.append(",\n");
        }
        slotsJsonString.append("], \"tap_tempo\": \"").append(mTapTempo).append("\"}\n");
        return slotsJsonString.toString();
    }

    private String convertBeatsToJsonString() {
        // Without beats the result is an empty string, so the cache file is written empty.
        Logger.verbose(LOG_TAG);
        StringBuilder beatsJsonString = new StringBuilder();
        if (mBeats != null) {
            beatsJsonString.append("{\"beats\": [\n");
            for (int i = 0; i < mBeats.length; i++) {
                beatsJsonString.append(Long.toString(mBeats[i].timeMs));
                if (i < mBeats.length - 1) beatsJsonString.append(",");
            }
            beatsJsonString.append("]}\n");
        }
        return beatsJsonString.toString();
    }

    private boolean isPlayerPlaying() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        } else {
            return false;
        }
    }

    private boolean isPlayerCountingDown() {
        if (mPlayer != null) {
            return mPlayer.isCountingDown();
        } else {
            return false;
        }
    }

    public String getSongTitle() {
        return mTitle;
    }

    private void loadFromFile(final String filename) {
        // Sets the title from the file's metadata ("Title - Artist" when an artist exists), shows
        // a cancellable progress dialog and decodes on a worker thread. On success the worker
        // creates the player and posts finishOpeningSoundFile to the UI thread; on failure it
        // posts an alert; on cancel it finishes the activity.
        Logger.verbose(LOG_TAG, "loadFromFile called");
        final File file = new File(filename);

        Logger.verbose(LOG_TAG, filename);

        SongMetadataReader songMetadataReader = new SongMetadataReader(this, filename);
        mTitle = songMetadataReader.mTitle;
        Logger.verbose(LOG_TAG, mTitle);
        String artist = songMetadataReader.mArtist;
        String titleLabel = mTitle;
        if (artist != null && artist.length() > 0) {
            titleLabel += " - " + artist;
        }
        setTitle(titleLabel);

        mLoadingLastUpdateTime = getCurrentTime();
        mLoadingKeepGoing = true;
        mFinishActivity = false;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.progress_dialog_loading);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mLoadingKeepGoing = false;
                mFinishActivity = true;
            }
        });
        mProgressDialog.show();

        final SoundFile.ProgressListener listener =
                new SoundFile.ProgressListener() {
                    public boolean onProgress(double fractionComplete) {
                        long now = getCurrentTime();
                        // Progress is shown at most once per 100 ms to limit dialog updates from
                        // the decoder.
                        if (now - mLoadingLastUpdateTime > 100) {
                            mProgressDialog.setProgress(
                                    (int) (mProgressDialog.getMax() * fractionComplete));
                            mLoadingLastUpdateTime = now;
                        }
                        return mLoadingKeepGoing;
                    }
                };

        // Load the sound file in a background thread
        final SoundFile.LoadFileCancelCallback cancelCallback =
            new SoundFile.LoadFileCancelCallback() {
                // Returns the same keep-going flag as the progress listener.
                public boolean cancel() {
                    return mLoadingKeepGoing;
                }
        };

        mLoadSoundFileThread = new Thread() {
            public void run() {
                try {
                    mSoundFile = SoundFile.create();
                    boolean loaded = mSoundFile.loadFile(ZalteRioEditActivity.this, Uri.parse(filename), listener, cancelCallback);
                    if (!loaded) {
                        mProgressDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                toastMsg(getResources().getText(R.string.loading_cancelled).toString());
                            }
                        };
                        mHandler.post(runnable);
                        return;
                    }
                    // The player is created on the worker thread before the UI is told that
                    // loading finished.
                    mPlayer = new SamplePlayer(ZalteRioEditActivity.this, mSoundFile);
                    mPlayer.setTapTempo(mTapTempo);
                    mPlayer.addPlayerListener(ZalteRioEditActivity.this);

                } catch (final Exception e) {
                    mProgressDialog.dismiss();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showFinalAlert(e, e.getMessage());
                        }
                    };
                    mHandler.post(runnable);
                    return;
                }
                mProgressDialog.dismiss();
                // Cancelling after decoding ends still skips opening the file and finishes the
                // activity.
                if (mLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            finishOpeningSoundFile(file);
                        }
                    };
                    mHandler.post(runnable);
                } else if (mFinishActivity){
                    finish();
                }
            }
        };
        mLoadSoundFileThread.start();
    }

    private Pair<Integer, Integer> getDeviceAudioInfo () {

        AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String framesPerBufferStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        //use defaults if settings are missing
        if (sampleRateStr == null) {
            sampleRateStr = "44100" ;
        }
        if (framesPerBufferStr == null) {
            framesPerBufferStr = "512" ;
        }

        return new Pair<>(Integer.parseInt(sampleRateStr), Integer.parseInt(framesPerBufferStr));
    }

    @Override
    public void onBackPressed() {
        if (mDoubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.mDoubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.click_back_again_to_quit_editor), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mDoubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    private void finishOpeningSoundFile(File f) {
        // Runs on the UI thread once a sound file is ready. The waveform is set first so mMaxPos
        // is known before slots fractions are used; the slot list is then loaded, the beat cache
        // read, and a default selection chosen after 500 ms. Also used for a newly saved
        // recording.
        Logger.verbose(LOG_TAG, "finishOpeningSoundFile called");

        mWaveformView.setSoundFile(mSoundFile);
        mWaveformView.recomputeHeights(mDensity);
        mMaxPos = mWaveformView.maxPos();
        mTouchDragging = false;

        // Create slots RecyclerView
        setupRecyclerView();
        loadTourGuide(true);

        mOffset = 0;
        mOffsetGoal = 0;
        mFlingVelocity = 0;
        // Keeps the end marker inside the new file's length.
        if (mEndPos > mMaxPos) mEndPos = mMaxPos;

        // A fresh list is given to the adapter first, so a missing or unreadable slots file leaves
        // an empty list.
        mSlots = new ArrayList<>();
        mAdapter.setData(mSlots);

        // Makes sure the ZalteRio folder exists, since it is the fallback location for slots
        // files.
        String externalDirectory = Environment.getExternalStorageDirectory() + File.separator + "ZalteRio";
        new File(externalDirectory).mkdirs();
        if (f == null) {
            f = new File(Environment.getExternalStorageDirectory() + File.separator + "ZalteRio", "audio_rec.tmp");
        }

        try {
            // Slots are looked up beside the audio file first, then under the same name in the
            // ZalteRio folder on external storage; for example "song.mp3" uses
            // "song.mp3_slots.json". Whichever is found, saving goes to the file beside the audio.
            String path = f.getParentFile().getAbsolutePath() + File.separator + f.getName() + "_slots.json";
            String tmpPath = Environment.getExternalStorageDirectory() + File.separator + "ZalteRio" + File.separator +
                    f.getName() + "_slots.json";
            File file = new File(path);
            File tmpFile = new File(tmpPath);
            // Set before reading, so an unreadable slots file still leaves a path to save to.
            mSlotsJsonFilePath = path;
            if (file.exists()) {
                mSlots = readConfigFromJson(readJsonFile(file));
                if (mSlots != null) {
                    mAdapter.setData(mSlots);
                    toastMsg(getResources().getString(R.string.load_markers_message));
                    Logger.verbose(LOG_TAG, "Slots found in first directory");
                }

            } else if (tmpFile.exists()) {
                mSlots = readConfigFromJson(readJsonFile(tmpFile));
                if (mSlots != null) {
                    mAdapter.setData(mSlots);
                    toastMsg(getResources().getString(R.string.load_markers_message));
                    Logger.verbose(LOG_TAG, "Slots found in second directory");
                }
            } else {
                toastMsg("No slots to load!");
                Logger.verbose(LOG_TAG, "No slots files found");
            }

            // Saving right after loading writes the slots file beside the audio, so slots found in
            // the fallback folder, or none at all, end up in the primary location.
            saveConfig();

        } catch (Exception e) {
            toastMsg("Error!: " + e.getMessage());
            Logger.verbose(LOG_TAG, "Error when loading slots: " + e.getMessage());
        }

        mBeatsJsonFile = f.getParentFile().getAbsolutePath() + File.separator + f.getName() + "_beats.json";

        try {
           // A missing or broken beat cache is only logged; mBeats keeps its previous value.
           mBeats = readBeatsFromJson(readJsonFile(new File(mBeatsJsonFile)));
        } catch (Exception e) {
            Logger.verbose(e.getMessage());
        }

        updateDisplay();
        mLoadingSongCompleted = true;

        // When no tour is pending, the region defaults to the first third of the file (mMaxPos 900
        // gives 0..300), then the first slot is selected, which replaces that region when a slot
        // exists.
        if((isTourGuideFinished() || isTourGuideSkipped()) && !isTourGuideForced()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMarkersFromPositions(0, mMaxPos / 3);
                    performClickOnSlot(0);
                    showRepeatsInSlots(false);
                }
            }, 500);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRecyclerView != null && mSlots != null) mRecyclerView.scrollToPosition(mSlots.size());
                    showRepeatsInSlots(false);
                }
            }, 500);
        }
    }

    void setTourGuideFinished(boolean finished) {
        // Also removes the force-tour extra from the received intent, so isTourGuideForced is
        // false afterwards. apply writes the preference asynchronously.
        Logger.verbose(LOG_TAG, "TourGuide finished");
        mReceivedIntent.removeExtra(ZalteRioSelectActivity.FORCE_TOUR_GUIDE);
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(EDITOR_TOUR_GUIDE_FINISHED, finished);
        editor.apply();
    }

    boolean isTourGuideFinished() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        return preferences.getBoolean(EDITOR_TOUR_GUIDE_FINISHED, false);
    }

    boolean isTourGuideSkipped() {
        // Skip and force flags come from the intent that opened the editor.
        return mReceivedIntent.getBooleanExtra(ZalteRioSelectActivity.SKIP_TOUR_GUIDE, false);
    }

    boolean isTourGuideForced() {
        return mReceivedIntent.getBooleanExtra(ZalteRioSelectActivity.FORCE_TOUR_GUIDE, false);
    }

    private void loadTourGuide(final boolean continueGuide) {
        // The tour runs if it has not finished and was not skipped, or if it is forced. The slot
        // list is scrolled to its end at 500 ms so the add-slot footer is on screen, and at 1000
        // ms a new guide is built over the play, cue, start marker, select-all, options, add-slot
        // and waveform targets in that order.
        Logger.verbose(LOG_TAG, "loadTourGuide called");
        if ((!isTourGuideFinished() && !isTourGuideSkipped()) || isTourGuideForced()) {
            if (mTourGuideManager != null) {
                Logger.verbose(LOG_TAG, "cleaning up TourGuide");
                mTourGuideManager.cleanUp();
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRecyclerView != null && mSlots != null) mRecyclerView.scrollToPosition(mSlots.size());
                }
            }, 500);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentIdx = 0;
                    // With continueGuide the new guide resumes at the previous guide's current
                    // target, so a configuration change does not restart the tour.
                    if (mTourGuideManager != null && continueGuide) {
                        currentIdx = mTourGuideManager.getTargetIndex();
                    }
                    mTourGuideManager = new TourGuideManager(ZalteRioEditActivity.this);
                    mTourGuideManager.setListener(new TourGuideManager.TourGuideListener() {
                        @Override
                        public void onTourFinished() {
                            Logger.verbose("Tour finished");
                            setTourGuideFinished(true);
                            // After the tour, when no slot is selected, an empty region becomes
                            // the first third of the file and the first slot is selected.
                            if (mSelectedSlot == null) {
                                if (mEndPos == mStartPos) {
                                    loadMarkersFromPositions(0, mMaxPos / 3);
                                }
                                performClickOnSlot(0);
                            }
                        }
                    });
                    Logger.verbose(LOG_TAG, "setup loadTourGuide");
                    mTourGuideManager.addTarget(getResources().getString(R.string.guide_editor_play_title),
                            getResources().getString(R.string.guide_editor_play_desc),
                            mPlayButton, null, Gravity.TOP);
                    mTourGuideManager.addTarget(getResources().getString(R.string.guide_editor_cue_title),
                            getResources().getString(R.string.guide_editor_cue_desc),
                            mCueButton, null, Gravity.TOP | Gravity.RIGHT);
                    mTourGuideManager.addTarget(getResources().getString(R.string.guide_editor_markers_title),
                            getResources().getString(R.string.guide_editor_markers_desc),
                            mStartMarker, null, Gravity.BOTTOM | Gravity.RIGHT);
                    mTourGuideManager.addTarget(getResources().getString(R.string.guide_editor_select_all_title),
                            getResources().getString(R.string.guide_editor_select_all_desc),
                            mAllButton, null, Gravity.TOP | Gravity.LEFT);
                    mTourGuideManager.addTarget(getResources().getString(R.string.guide_editor_options_title),
                            getResources().getString(R.string.guide_editor_options_desc),
                            mSlotSettings, null, Gravity.TOP | Gravity.RIGHT);
                    mTourGuideManager.addTarget(getResources().getString(R.string.guide_editor_add_slot_title),
                            getResources().getString(R.string.guide_editor_add_slot_desc),
                            mAddSlotButton, null, Gravity.TOP);

                    mTourGuideManager.addTarget(getResources().getString(R.string.guide_editor_tap_play_title),
                            getResources().getString(R.string.guide_editor_tap_play_desc),
                            findViewById(R.id.dummyView), null, Gravity.BOTTOM);

                    mTourGuideManager.start(currentIdx);
                }
            }, 1000);
        }
    }

    private synchronized void updateDisplay() {
        // Synchronized and called both from UI callbacks and after playback events. It first moves
        // the playhead, then advances the scroll, then places the markers.
        if (mPlayer != null && mWaveformView != null) {
            int pos = mPlayer.getCurrentPositionMs();
            int px = mWaveformView.millisecsToPixels(pos);
            mWaveformView.setPlayback(px);
            if (isPlayerPlaying() && mFollowPlayback) {
                // Following playback keeps the playhead centred: playhead at pixel 900 with width
                // 600 gives goal 600.
                int offsetDelta = px - mWidth / 2;
                setOffsetGoalNoUpdate(offsetDelta);
            }
        }

        if (!mTouchDragging) {
            int offsetDelta;
            // Fling: the offset moves by a thirtieth of the velocity and the velocity drops by 80
            // toward zero, so 900 moves 30 pixels now and 27 on the next frame (820). It stops at
            // mMaxPos or at minus one screen width.
            if (mFlingVelocity != 0) {
                offsetDelta = mFlingVelocity / 30;
                if (mFlingVelocity > 80) {
                    mFlingVelocity -= 80;
                } else {
                    if (mFlingVelocity < -80) {
                        mFlingVelocity += 80;
                    } else {
                        mFlingVelocity = 0;
                    }
                }

                mOffset += offsetDelta;

                if (mOffset > mMaxPos) {
                    mOffset = mMaxPos;
                    mFlingVelocity = 0;
                }
                if (mOffset < -mWidth) {
                    mOffset = -mWidth;
                    mFlingVelocity = 0;
                }
                mOffsetGoal = mOffset;
            } else {
                // Easing toward the goal: a tenth of the distance when it is more than 10 pixels,
                // otherwise one pixel, so a distance of 250 moves 25 pixels and 7 moves 1.
                offsetDelta = mOffsetGoal - mOffset;

                if (offsetDelta > 10)
                    offsetDelta = offsetDelta / 10;
                else if (offsetDelta > 0)
                    offsetDelta = 1;
                else if (offsetDelta < -10)
                    offsetDelta = offsetDelta / 10;
                else if (offsetDelta < 0)
                    offsetDelta = -1;
                else
                    offsetDelta = 0;

                mOffset += offsetDelta;
            }
        }

        mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
        mWaveformView.invalidate();

        // Content descriptions give the marker times in seconds for accessibility.
        mStartMarker.setContentDescription(
                getResources().getText(R.string.start_marker) + " " +
                        formatTime(mStartPos));
        mEndMarker.setContentDescription(
                getResources().getText(R.string.end_marker) + " " +
                        formatTime(mEndPos));

        // The start marker is drawn left of its pixel by the left inset and clamped so its centre
        // stays inside the waveform view.
        int startX = mStartPos - mOffset - mMarkerLeftInset;
        if (startX + mStartMarker.getWidth() / 2 < 0) {
            startX = -mStartMarker.getWidth() / 2;
        }
        if (startX + mStartMarker.getWidth() / 2 > mWaveformView.getMeasuredWidth()) {
            startX = mWaveformView.getMeasuredWidth() - mStartMarker.getWidth() / 2;
        }

        // The end marker sits right of its pixel by the right inset minus its width, with the same
        // clamping as the start marker.
        int endX = mEndPos - mOffset - mEndMarker.getWidth() + mMarkerRightInset;
        if (endX + mEndMarker.getWidth() / 2 < 0) {
            endX = -mEndMarker.getWidth() / 2;
        }
        if (endX + mEndMarker.getWidth() / 2 > mWaveformView.getMeasuredWidth()) {
            endX = mWaveformView.getMeasuredWidth() - mEndMarker.getWidth() / 2;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Markers are placed by fresh layout params each call: the start marker near the top, the
        // end marker near the bottom of the waveform.
        params.setMargins(startX, mMarkerTopOffset, -mStartMarker.getWidth(), -mStartMarker.getHeight());
        mStartMarker.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(endX, mWaveformView.getMeasuredHeight() -
                mEndMarker.getHeight() - mMarkerBottomOffset,
                -mEndMarker.getWidth(), -mEndMarker.getHeight());
        mEndMarker.setLayoutParams(params);
    }

    private int trap(int pos) {
        // Without limits the value is returned unchanged, which is how waveform drags are left
        // unclamped.
        return trap(pos, false);
    }

    private int trap(int pos, boolean useLimits) {
        // Clamps to 0..mMaxPos: -5 becomes 0 and mMaxPos + 3 becomes mMaxPos.
        if (!useLimits) return pos;
        if (pos < 0) {
            return 0;
        }

        if (pos > mMaxPos)
            return mMaxPos;
        return pos;
    }

    private void setOffsetGoalStart() {
        // Centres the view on the start marker and redraws; the NoUpdate variants only set the
        // goal.
        setOffsetGoal(mStartPos - mWidth / 2);
    }

    private void setOffsetGoalStartNoUpdate() {
        setOffsetGoalNoUpdate(mStartPos - mWidth / 2);
    }

    private void setOffsetGoalEnd() {
        setOffsetGoal(mEndPos - mWidth / 2);
    }

    private void setOffsetGoalEndNoUpdate() {
        setOffsetGoalNoUpdate(mEndPos - mWidth / 2);
    }

    private void setOffsetGoal(int offsetGoal) {
        setOffsetGoalNoUpdate(offsetGoal);
        updateDisplay();
    }

    private void setOffsetGoalNoUpdate(int offsetGoal) {
        // Ignored during a drag so recentring does not fight the finger; the drag end sets the
        // goal itself.
        if (mTouchDragging) {
            return;
        }

        mOffsetGoal = offsetGoal;
    }

    private String formatTime(int pixels) {
        // Returns an empty string until the waveform has a file, so content descriptions stay
        // blank at start.
        if (mWaveformView != null && mWaveformView.isInitialized()) {
            return formatDecimal(mWaveformView.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }

    private String formatDecimal(double x) {
        // Rounds to two decimals: 3.456 gives "3.46", 1.05 gives "1.05", and 2.999 rounds the
        // fraction to 100, which carries into the whole part to give "3.00".
        int xWhole = (int) x;
        int xFrac = (int) (100 * (x - xWhole) + 0.5);

        if (xFrac >= 100) {
            xWhole++; //Round up
            xFrac -= 100; //Now we need the remainder after the round up
            if (xFrac < 10) {
                xFrac *= 10; //we need a fraction that is 2 digits long
                // i.e. .3 should become .30
            }
        }

        if (xFrac < 10)
            return xWhole + ".0" + xFrac;
        else
            return xWhole + "." + xFrac;
    }

    private void recordAudio() {
        // Shows a dialog where Stop keeps the recording and Cancel ends the activity, records on a
        // worker thread, then asks for a file name, saves the whole recording, has the media
        // scanner index it and opens it with finishOpeningSoundFile.
        mTitle = null;
        mRecordingLastUpdateTime = getCurrentTime();
        mRecordingKeepGoing = true;
        mFinishActivity = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.progress_dialog_recording));
        builder.setCancelable(false);
        builder.setNegativeButton(
                getResources().getText(R.string.progress_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mRecordingKeepGoing = false;
                        mFinishActivity = true;
                    }
                });
        builder.setPositiveButton(
                getResources().getText(R.string.progress_dialog_stop),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mRecordingKeepGoing = false;
                    }
                });
        builder.setView(getLayoutInflater().inflate(R.layout.record_audio, null));

        mAlertDialog = builder.show();
        mTimerTextView = (TextView) mAlertDialog.findViewById(R.id.record_audio_timer);

        final SoundFile.ProgressListener listener =
                new SoundFile.ProgressListener() {
                    public boolean onProgress(double elapsedTime) {
                        long now = getCurrentTime();
                        // The timer is refreshed when more than 5 ms have passed since the last
                        // update.
                        if (now - mRecordingLastUpdateTime > 5) {
                            mRecordingTime = elapsedTime;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Shown as minutes and zero-padded seconds: 75.3 seconds
                                    // displays as "1:15.30".
                                    int min = (int)(mRecordingTime / 60.0);
                                    float sec = (float)(mRecordingTime - ((double)min) * 60);
                                    mTimerTextView.setText(String.format("%d:%05.2f", min, sec));
                                }
                            });

                            mRecordingLastUpdateTime = now;
                        }
                        return mRecordingKeepGoing;
                    }
                };

        mRecordAudioThread = new Thread() {
            public void run() {
                try {
                    // A recording sound file is created only when none exists yet.
                    if (mSoundFile == null) {
                        mSoundFile = SoundFile.createRecord();
                    }
                    mSoundFile.record(listener);
                } catch (final Exception e) {
                    mAlertDialog.dismiss();
                    e.printStackTrace();
                    toastMsg(e.toString());
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showFinalAlert(e, getResources().getText(R.string.record_error));
                        }
                    };
                    mHandler.post(runnable);
                    return;
                }
                mAlertDialog.dismiss();
                if (mFinishActivity) {
                    finish();
                } else {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (isPlayerPlaying()) pausePlayer();
                            if (isFinishing()) return;
                            InputDialog.show(ZalteRioEditActivity.this, InputType.TYPE_CLASS_TEXT, getString(R.string.enter_file_name), new ResultListener() {
                                @Override
                                public void onResult(String string) {
                                    // An empty name shows a message and calls run() on the
                                    // enclosing Runnable, which opens the name dialog again.
                                    if(!string.isEmpty()) {
                                        // A fresh player over the recorded file replaces any
                                        // earlier one before saving.
                                        if (mPlayer != null) mPlayer.release();
                                        mPlayer = new SamplePlayer(ZalteRioEditActivity.this, mSoundFile);
                                        mPlayer.addPlayerListener(ZalteRioEditActivity.this);
                                        mWaveformView.setSoundFile(mSoundFile);
                                        // Saves from pixel 0 to the full length, i.e. the whole
                                        // recording; the result callback arrives on the save
                                        // thread, hence the hop to the UI thread.
                                        savePartOfTheSong(string, 0, mWaveformView.maxPos(), new ResultListener() {
                                            @Override
                                            public void onResult(String string) {
                                                final String fn = string;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The media scanner indexes the new file and
                                                        // disconnects once the scan completes.
                                                        mediaScannerConnection = new MediaScannerConnection(ZalteRioEditActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
                                                            @Override
                                                            public void onMediaScannerConnected() {
                                                                Logger.verbose(LOG_TAG, "Scanning new file: " + fn);
                                                                mediaScannerConnection.scanFile(fn, null);
                                                            }

                                                            @Override
                                                            public void onScanCompleted(String path, Uri uri) {
                                                                Logger.verbose(LOG_TAG, "Scanning new file completed: " + path);
                                                                mediaScannerConnection.disconnect();
                                                            }
                                                        });
                                                        mediaScannerConnection.connect();

                                                        Logger.verbose(LOG_TAG, "Opening recorder file: " + fn);
                                                        File file = new File(string);
                                                        // Opens the saved path as if it had been loaded, so
                                                        // its slots and beats files live beside it.
                                                        finishOpeningSoundFile(file);
                                                    }
                                                });
                                            }
                                            @Override
                                            public void onCancel() {
                                                finish();
                                            }
                                        });
                                    }
                                    else{
                                        toastMsg(getResources().getText(R.string.empty_file_name).toString(), Toast.LENGTH_LONG);
                                        run();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    finish();
                                }
                            });
                        }
                    };
                    mHandler.post(runnable);
                }
            }
        };
        mRecordAudioThread.start();
    }

    private String makeRecordFilename(CharSequence title, String extension) {
        String subDir;
        // Keeps only the letters and digits of the title and tries "name", "name1" … "name99" with
        // the extension. It returns the first path that cannot be opened for reading, or null when
        // all 100 exist; for example "My Song!" gives "MySong.m4a", then "MySong1.m4a". Falls back
        // to the storage root when the ZalteRio folder is not a directory.
        String externalRootDir = Environment.getExternalStorageDirectory().getPath();
        if (!externalRootDir.endsWith("/")) {
            externalRootDir += "/";
        }
        subDir = externalRootDir + "ZalteRio" + "/";

        // Make sure the ZalteRio directory is created.
        File dirObj = new File(subDir);
        dirObj.mkdirs();
        String parentdir = externalRootDir;
        if (dirObj.isDirectory()) parentdir = subDir;

        // Strip non-alphanumeric characters in the filename to make sure there won't be any
        // conflicts in creating the file.
        String filename = "";
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                filename += title.charAt(i);
            }
        }

        // Try to make the filename unique
        String path = null;
        for (int i = 0; i < 100; i++) {
            String testPath;
            if (i > 0)
                testPath = parentdir + filename + i + extension;
            else
                testPath = parentdir + filename + extension;

            try {
                // A path counts as taken if it can be opened for reading; the first path that
                // fails to open is used.
                RandomAccessFile f = new RandomAccessFile(
                        new File(testPath), "r");
                f.close();
            } catch (Exception e) {
                // Good, the file didn't exist
                path = testPath;
                break;
            }
        }

        return path;
    }

    private void savePartOfTheSong(final CharSequence title, int startPos, int endPos, final ResultListener resultListener) {
        // Pixels become seconds and then frames, so the saved range follows the current zoom.
        // Saving tries AAC (.m4a) first, deletes a partial file and falls back to WAV on failure,
        // then decodes the result to check it. The listener gets the output path on the save
        // thread.
        double startTime = mWaveformView.pixelsToSeconds(startPos);
        double endTime = mWaveformView.pixelsToSeconds(endPos);
        final int startFrame = mWaveformView.secondsToFrames(startTime);
        final int endFrame = mWaveformView.secondsToFrames(endTime);

        mProgressDialog = new ProgressDialog(ZalteRioEditActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(R.string.progress_dialog_saving);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        mSaveSoundFileThread = new Thread() {
            public void run() {
                // Try AAC first.
                String outPath = makeRecordFilename(title, ".m4a");
                // mFilename is replaced with the output path before the null check, so after a
                // failure it may be null.
                mFilename = outPath;
                if (outPath == null) {
                    mProgressDialog.dismiss();
                    CharSequence errorMessage = getResources().getText(R.string.no_unique_filename);
                    toastMsg(errorMessage.toString());
                    return;
                }
                File outFile = new File(outPath);
                Boolean fallbackToWAV = false;
                try {
                    // Write the new file
                    mSoundFile.WriteFile(outFile, startFrame, endFrame - startFrame);
                } catch (Exception e) {
                    // log the error and try to create a .wav file instead
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));

                    Logger.verbose(LOG_TAG, "Error: Failed to create " + outPath);
                    Logger.verbose(LOG_TAG, sw.toString());
                    fallbackToWAV = true;
                }

                // Try to create a .wav file if creating a .m4a file failed.
                if (fallbackToWAV) {
                    outPath = makeRecordFilename(title, ".wav");
                    if (outPath == null) {
                        mProgressDialog.dismiss();
                        final Exception finalException = new Exception();
                        final CharSequence finalErrorMessage = getResources().getText(R.string.no_unique_filename);
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showFinalAlert(finalException, finalErrorMessage);
                            }
                        };
                        mHandler.post(runnable);
                        return;
                    }
                    outFile = new File(outPath);
                    try {
                        // Write the new file
                        mSoundFile.WriteWAVFile(outFile, startFrame, endFrame - startFrame);
                    } catch (final Exception e) {
                        mProgressDialog.dismiss();

                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        toastMsg(e.toString());
                        CharSequence errorMessage;
                        final Exception finalException;
                        // The out-of-space case is matched by exact message text; in that case no
                        // exception is passed to showFinalAlert.
                        if (e.getMessage() != null && e.getMessage().equals("No space left on device")) {
                            errorMessage = getResources().getText(R.string.no_space_error);
                            finalException = null;
                        } else {
                            errorMessage = getResources().getText(R.string.write_error);
                            finalException = e;
                        }
                        final CharSequence finalErrorMessage = errorMessage;
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showFinalAlert(finalException, finalErrorMessage);
                            }
                        };
                        mHandler.post(runnable);
                        return;
                    }
                }

                // Try to load the new file to make sure it worked
                try {
                    // Decoding the new file again checks that it is readable; the listener never
                    // stops the decode.
                    SoundFile.create(outPath, new SoundFile.ProgressListener() {
                        public boolean onProgress(double fractionComplete) {
                            return true;
                        }
                    });
                } catch (final Exception e) {
                    mProgressDialog.dismiss();
                    e.printStackTrace();
                    toastMsg(e.toString());

                    Runnable runnable = new Runnable() {
                        public void run() {
                            showFinalAlert(e, getResources().getText(R.string.write_error));
                        }
                    };
                    mHandler.post(runnable);
                    return;
                }
                mProgressDialog.dismiss();
                if(resultListener != null) {
                    resultListener.onResult(outPath);
                }
            }
        };
        mSaveSoundFileThread.start();
    }

    public void showMetronomeSettingsDialog() {
        // GUI dialog definition
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.metronome_settings, (ViewGroup) findViewById(R.id.metronome_settings));

        final Switch cdSwitch = (Switch) view.findViewById(R.id.countdown_switch);
        final Switch mtSwitch = (Switch) view.findViewById(R.id.metronome_switch);
        final Button tapButton = (Button) view.findViewById(R.id.tap_tempo_button);
        final EditText bpmText = (EditText) view.findViewById(R.id.bpm_value);

        if (this.isPlayerPlaying() || this.isPlayerCountingDown()) {
            cdSwitch.setEnabled(false);
            mtSwitch.setEnabled(false);
        } else {
            cdSwitch.setEnabled(true);
            mtSwitch.setEnabled(true);
        }

        dialogBuilder.setTitle("Metronome Settings");
        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    int bpm = Integer.parseInt(bpmText.getText().toString());
                    // An empty field or a tempo of zero has no beat, so the tempo is kept.
                    if (bpm > 0) mTapTempo = bpm;
                } catch (NumberFormatException e) {
                    Logger.verbose(LOG_TAG, e.getMessage());
                }
                mPlayer.setTapTempo(mTapTempo);
                mPlayer.setMetronomeVolume(mMetronomeVolume);
                dialog.dismiss();
                saveConfig();
                cuePlayer();
            }
        });

        cdSwitch.setChecked(mPlayer.getTickCountdownEnable());
        cdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTickCountdownEnable = isChecked;
            }
        });

        mtSwitch.setChecked(mPlayer.getMetronomeEnable());
        mtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPlayer.setMetronomeEnable(isChecked);
            }
        });

        final SeekBar progressBar = (SeekBar) view.findViewById(R.id.metronome_volume_seekbar);
        // A volume of 0.7 places the seek bar at 70.
        progressBar.setProgress((int) (100 * mMetronomeVolume));
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mMetronomeVolume = ((float) progressBar.getProgress()) / 100f;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // TAP
        mLastTapTime = System.currentTimeMillis();
        bpmText.setText(Integer.toString(mTapTempo));
        tapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long tapTime = System.currentTimeMillis();
                // After a long pause this tap only starts the timing again.
                if(tapTime - mLastTapTime > 50 * 1000) {
                    mLastTapTime = tapTime;
                    return;
                }
                // Each tap averages the new reading with the current tempo: taps 500 ms apart read
                // 120 BPM, and with a current 60 the result is 90, truncated to an int.
                float bpm = 60 * 1000f / (tapTime - mLastTapTime);
                bpm = (mTapTempo + bpm) / 2;
                mTapTempo = (int) bpm;
                mLastTapTime = tapTime;
                bpmText.setText(Integer.toString(mTapTempo));
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

    }

    public void showSettingsDialog() {

        Logger.verbose(LOG_TAG, "showSettingsDialog called");

        // GUI dialog definition
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.editor_settings, (ViewGroup) findViewById(R.id.editor_settings));

        // TEXTS
        final TextView chooseTempoTextView = (TextView) view.findViewById(R.id.choose_tempo_textview);
        final TextView choosePitchTextView = (TextView) view.findViewById(R.id.choose_pitch_textview);

        // SEEK BARS
        SeekBar pitchBar;

        dialogBuilder.setTitle("Settings");
        dialogBuilder.setView(view);

        final SeekBar progressBar = (SeekBar) view.findViewById(R.id.tempo_seekbar);
        progressBar.setProgress(mProgressBarPos);
        chooseTempoTextView.setText(getResources().getString(R.string.tempo, Double.toString((int) mTempoProgressVal)).concat("%"));
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mProgressBarPos = progress;
                // Tempo is piecewise linear around the middle: progress 0 gives 0.5, 50 gives 1.0,
                // 75 gives 1.5 ("150.0%") and 100 gives 2.0.
                float actualProgress = progress - 50;
                if(actualProgress < 0) {
                    mTempoFactor = 1+actualProgress/100;
                } else {
                    mTempoFactor = 1+2*actualProgress/100;
                }
                mTempoProgressVal = 100*mTempoFactor;
                chooseTempoTextView.setText(getResources().getString(R.string.tempo, Double.toString((int) mTempoProgressVal)).concat("%"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        pitchBar = (SeekBar) view.findViewById(R.id.pitch_seekbar);
        // The pitch slider is placed at 50 plus ten times mPitchProgressVal, so its midpoint is no
        // change.
        pitchBar.setProgress((int)(50 + 10*mPitchProgressVal));
        choosePitchTextView.setText(getResources().getString(R.string.pitch, Double.toString(((int)(24*mPitchProgressVal)) /10.0)));
        pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float actualProgress = progress - 50;
                // Each step from the middle is 0.24: progress 60 gives a factor of 2.4,
                // mPitchProgressVal 1.0 and a label of 2.4.
                mPitchFactor = 0.24*actualProgress;
                mPitchProgressVal = actualProgress/10;
                choosePitchTextView.setText(getResources().getString(R.string.pitch, Double.toString(((int)(24*mPitchProgressVal)) /10.0)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Logger.verbose(LOG_TAG, "setPositiveButton onClick called");
                boolean wasPlaying = isPlayerPlaying();

                dialog.dismiss();
                if (wasPlaying) {
                    stopPlayer();
                    // update values (pitch, tempo etc.)
                    mPlayer.setTempo(mTempoFactor);
                    mPlayer.setPitch(mPitchFactor);
                    playPlayer();
                } else {
                    mPlayer.setTempo(mTempoFactor);
                    mPlayer.setPitch(mPitchFactor);
                }
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private synchronized void pausePlayer() {
        // The play icon is set on the UI thread even when there is no player yet.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayButton.setImageResource(R.drawable.ic_play);
                mPlayButton.setContentDescription(
                        getResources().getText(R.string.play));
            }
        });

        if (mPlayer == null)
            return;

        Logger.verbose(LOG_TAG, "pausePlayer called");
        mPlayer.pause();
    }

    private synchronized void stopPlayer() {
        // Does not touch the button icon; callers show the play icon themselves where needed.
        if (mPlayer == null)
            return;

        Logger.verbose(LOG_TAG, "stopPlayer called");
        mPlayer.stop();
    }

    private void showPauseIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayButton.setImageResource(R.drawable.ic_pause);
                mPlayButton.setContentDescription(
                        getResources().getText(R.string.stop));
            }
        });
    }

    final void showPlayIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayButton.setImageResource(R.drawable.ic_play);
                mPlayButton.setContentDescription(
                        getResources().getText(R.string.play));
            }
        });
    }

    private synchronized void playPlayer() {
        // In play-all mode a "Playing n/m" toast replaces the previous one. A failure to start
        // opens the final alert, whose OK button finishes the activity.
        if (mPlayer == null) return;
        Logger.verbose(LOG_TAG, "playPlayer called");

        try {
            mPlayer.play();

            if (mPlayAllSlotsMode && mSelectedSlot != null) {
                cancelToast();
                toastMsg("Playing " + Integer.toString(mSlotLoopCounter) + "/" + Integer.toString(mSelectedSlot.repeats), Toast.LENGTH_SHORT);
            }

            updateDisplay();
        } catch (final Exception e) {
            showFinalAlert(e, R.string.play_error);
        }
    }

    private synchronized void pressPlay() {
        // An empty or inverted region only stops playback. Otherwise a countdown counts as
        // playing, so pressing during it pauses; starting playback turns playhead following back
        // on.
        if (mPlayer == null) return;

        if(mEndPos > mStartPos) {
            Logger.verbose(LOG_TAG, "pressPlay called");
            Logger.postAction("Play/pause clicked");

            // The countdown setting is handed to the player before each play or pause decision.
            mPlayer.setTickCountdownEnable(mTickCountdownEnable);

            if (isPlayerPlaying() || isPlayerCountingDown()) {
                pausePlayer();
                showPlayIcon();
            } else {
                mFollowPlayback = true;
                this.playPlayer();
                showPauseIcon();
            }
        } else {
            mPlayer.stop();
            showPlayIcon();
        }
    }

    private void showFinalAlert(Exception e, CharSequence message) {
        // Does nothing while finishing. With an exception it logs the stack trace, marks the
        // result cancelled and uses the failure title; it replaces any showing dialog, and its OK
        // button finishes the activity.
        if (isFinishing()) {
            return;
        }

        CharSequence title;
        if (e != null) {
            Logger.verbose(LOG_TAG, "Error: " + message);
            Logger.verbose(LOG_TAG, getStackTrace(e));
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Logger.verbose(LOG_TAG, "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }

        if (mAlertDialog != null) {
            if(mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
        }

        mAlertDialog = new AlertDialog.Builder(ZalteRioEditActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void showFinalAlert(Exception e, int messageResourceId) {
        showFinalAlert(e, getResources().getText(messageResourceId));
    }

    private void performClickOnSlot(int slotId) {
        performClickOnSlot(slotId, false);
    }

    private void performClickOnSlot(final int slotId, boolean highlightOnly) {
        // Scrolls the row into view, then 10 ms later looks up its view holder and taps the row's
        // id text view; if the row is still not bound, nothing happens.
        Logger.verbose(LOG_TAG, "performClickOnSlot called");
        if (mSlots != null && mSlots.size() > slotId) {
            mRecyclerView.scrollToPosition(slotId);

            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(slotId);
                    if (viewHolder != null) {
                        mHighlightOnly = highlightOnly;
                        Logger.verbose(LOG_TAG, "click performed on slot position: " + Integer.toString(slotId));
                        ((SlotListAdapter.ItemViewHolder) viewHolder).slotIdTextView.performClick();
                    }
                }
            }, 10);
        }
    }

    @Override
    public void onPlayerStarted() {
        Log.v(LOG_TAG, "player started");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDisplay();
            }
        });
    }

    @Override
    public void onPlayerLoopEnded(int loopCounter) {
        Logger.verbose(LOG_TAG, "onLoopEnd called");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayAllSlotsMode) {
                    cancelToast();
                    if (mPlayer != null) mPlayer.setTickCountdownEnable(false);
                    if (mSelectedSlot != null) {
                        if (mSlotLoopCounter < mSelectedSlot.repeats) {
                            mSlotLoopCounter++;
                            toastMsg("Playing " + Integer.toString(mSlotLoopCounter) + "/" + Integer.toString(mSelectedSlot.repeats), Toast.LENGTH_SHORT);
                        } else if (mPlayAllPosition >= mSlots.size() - 1) {
                            Logger.verbose(LOG_TAG, "all slots finished");
                            stopPlayer();
                            showPlayIcon();
                            performClickOnSlot(0);
                            mPlayAllPosition = 0;
                        } else {
                            mPlayAllPosition++;
                            Logger.verbose(LOG_TAG, "performing click on next slot");
                            performClickOnSlot(mPlayAllPosition);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPlayerStateChanged(PlayerState playerState) {

        switch (playerState) {
            case PLAYING:
                Logger.verbose(LOG_TAG, "Player is playing");
                break;
            case STOPPED:
                Logger.verbose(LOG_TAG, "Player is stopped");
                break;
            case PAUSED:
                Logger.verbose(LOG_TAG, "Player is paused");
                break;
        }
    }

    private void cuePlayer() {
        // Any cue repositioning is followed by a redraw of the playhead.
        if(mPlayer != null) {
            mPlayer.cue();
        }
        updateDisplay();
    }

    final void showRepeatsInSlots(boolean show) {
        // Only rows with a bound view holder change; INVISIBLE keeps the label's space so rows do
        // not resize.
        if (mSlots != null && mRecyclerView != null) {
            for (int i=0; i<mSlots.size(); i++) {
                SlotListAdapter.ItemViewHolder viewHolder = (SlotListAdapter.ItemViewHolder)mRecyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder != null) {
                    viewHolder.slotRepeatsTextView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    private long getCurrentTime() {
        // Milliseconds from the monotonic clock, so throttling is not affected by wall-clock
        // changes.
        return System.nanoTime() / 1000000;
    }

    private String getStackTrace(Exception ex) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        return result.toString();
    }

    @Override
    protected void onStop() {
        Logger.verbose(LOG_TAG, "onStop called");
        // Clears the static detector listener; onResume sets it again.
        BeatDetector.setBeatDetectionListener(null);
        super.onStop();
    }

    // Access for MenuItemClickListener
    static Slot getSelectedSlot(ZalteRioEditActivity activity) { return activity.mSelectedSlot; }
    static void setSelectedSlot(ZalteRioEditActivity activity, Slot slot) { activity.mSelectedSlot = slot; }
    static View getSelectedSlotView(ZalteRioEditActivity activity) { return activity.mSelectedSlotView; }
    static void setSelectedSlotView(ZalteRioEditActivity activity, View view) { activity.mSelectedSlotView = view; }
    static ArrayList<Slot> getSlots(ZalteRioEditActivity activity) { return activity.mSlots; }
    static SlotListAdapter getSlotAdapter(ZalteRioEditActivity activity) { return activity.mAdapter; }
    static TextView getSlotNameView(ZalteRioEditActivity activity) { return activity.mInfo; }
    static void stopPlayback(ZalteRioEditActivity activity) { activity.stopPlayer(); }
    static void setPlayPosition(ZalteRioEditActivity activity, int position) { activity.mPlayAllPosition = position; }
    /**
     * Sets the same dirty flag as marker drags, which decides whether onSlotClicked asks to save.
     */
    void setSlotsDirty(boolean dirty) { mMarkersMoved = dirty; }

    /**
     * Callback for InputDialog and savePartOfTheSong: onResult receives the typed text or the
     * saved file path, and from savePartOfTheSong it is called on the save thread.
     */
    public interface ResultListener {
        void onResult(String string);
        void onCancel();
    }

    @Override
    public void markerDraw() { }     // MarkerListener

}

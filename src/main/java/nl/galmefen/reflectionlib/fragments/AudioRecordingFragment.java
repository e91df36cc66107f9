/*
 * Records audio in segments that one toggle button pauses and resumes, shows the running length,
 * and hands the result to an encoding task. The recording itself is left to AudioRecorderUtil,
 * created in onAttach; the fragment only keeps track of time. mInitialFileLengthInMs holds the
 * length of all finished segments and mStartRecordingTime marks when the current segment began;
 * the shown time is their sum plus the time elapsed since then. A Timer refreshes the display once
 * a second on the UI thread. Saving pauses first, then encodes under a random file name and
 * reports the name and the duration to the host; the finished length is kept across recreation
 * through the saved state.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.task.AudioEncodingTask;
import nl.galmefen.reflectionlib.utils.AudioRecorderUtil;

/**
 * This fragment handles the audio recording.
 */
public class AudioRecordingFragment extends ReflectionBaseFragment {

    private ImageView mRecordingButton;
    /**
     * True only between startRecording and stopRecording; the timer tick reads it on the UI thread
     * to skip updates after a pause.
     */
    private boolean mRecording = false;

    /**
     * Created again on each onAttach from the activity being attached.
     */
    AudioRecorderUtil mAudioRecorder;

    private AudioRecordingFragmentCallback mListener;

    private TextView mTimerTextView;
    private TextView mDescriptionTextView;

    /**
     * A fresh task is made for every segment, because a cancelled TimerTask cannot be scheduled
     * again.
     */
    TimerTask timerTask;
    /**
     * One Timer thread for the fragment's whole life; it is cancelled only in onDestroy.
     */
    Timer timer = new Timer();
    private Button mSaveButton;
    /**
     * Sum of all finished segments in milliseconds; for example, segments of 3000 ms and 4500 ms
     * give 7500.
     */
    private long mInitialFileLengthInMs = 0;

    /**
     * Wall-clock time at which the current segment began; set on every start and not saved with
     * the instance state.
     */
    private long mStartRecordingTime = 0;
    private static final String ARG_INITIAL_RECORDING_TIME = "INITIAL_RECORDING_TIME";

    public AudioRecordingFragment() {
    }

    public static AudioRecordingFragment newInstance() {
        AudioRecordingFragment fragment = new AudioRecordingFragment();
        Bundle args = new Bundle();
        args.putBoolean("SHOW_BACK_BUTTON", true);
        fragment.setArguments(args);

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, R.layout.fragment_audio_recording);

        mRecordingButton = (ImageView) view.findViewById(R.id.audio_recording_button);

        mRecordingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startStopRecording();
            }
        });

        mTimerTextView = (TextView) view.findViewById(R.id.audio_recording_time);
        mDescriptionTextView = (TextView) view.findViewById(R.id.action_desctiption_text);

        mSaveButton = (Button) view.findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = getReflectionManager(activity);
        mAudioRecorder = new AudioRecorderUtil(activity);
    }

    /**
     * Flips between recording and paused, then changes the icon to match the new state of
     * mRecording.
     */
    public void startStopRecording() {
        if (mRecording) {
            stopRecording();
        } else {
            startRecording();
        }
        changeButtonState();
    }

    private void changeButtonState() {
        if (mRecording) {
            // While recording the button shows the pause icon; when paused it shows the start
            // icon.
            mRecordingButton.setImageResource(R.drawable.recording_pause);
        } else {
            mRecordingButton.setImageResource(R.drawable.recording_start);
        }
    }

    private void startRecording() {
        mStartRecordingTime = Calendar.getInstance().getTimeInMillis();

        // The flag is set before the timer starts, so the first tick one second later already
        // updates the display.
        mRecording = true;
        mAudioRecorder.startRecording();

        mDescriptionTextView.setText(R.string.pause_audio_recording);
        // The save button becomes visible on the first start and is not hidden again in this
        // class.
        mSaveButton.setVisibility(View.VISIBLE);

        startTimer();
    }

    private void stopRecording() {
        // The guard turns a second call, such as onPause followed by save, into a no-op.
        if (mRecording) {
            // Has to run before stopTimer: updateTimer adds the elapsed time to
            // mInitialFileLengthInMs, and once stopTimer has added this segment it would be
            // counted twice.
            updateTimer(Calendar.getInstance().getTimeInMillis());
            mDescriptionTextView.setText(R.string.resume_audio_recording);

            stopTimer();

            mAudioRecorder.stopRecording();
            mRecording = false;
        }
    }

    private void updateTimer(long timeInMs) {
        // For example, 7500 ms from finished segments and a segment that started 2000 ms ago give
        // 9500 ms.
        long currentFileLength = mInitialFileLengthInMs + (timeInMs - mStartRecordingTime);
        mTimerTextView.setText(AudioRecorderUtil.getTimeAsString(currentFileLength));
    }

    private void startTimer() {
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer thread, so the update is posted to the UI thread.
                // Ticks arriving while detached, or updates running after a pause, are dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (mRecording) {
                                updateTimer(Calendar.getInstance().getTimeInMillis());
                            }
                        }
                    });
                }
            }
        };
        // The first tick comes after one second and then one every second, on the Timer's own
        // thread.
        timer.schedule(timerTask, 1 * 1000, 1 * 1000);
    }

    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        // Adds the segment that just ended to the total. This takes its own timestamp, so the
        // total can differ by a few milliseconds from the value just shown.
        mInitialFileLengthInMs += Calendar.getInstance().getTimeInMillis() - mStartRecordingTime;

        // Drops cancelled tasks from the Timer's queue so they do not build up over many pauses.
        timer.purge();
    }

    /**
     * stopRecording first stops the recorder and adds the current segment to the total; if already
     * paused, nothing changes. A random UUID gives each save its own file name.
     */
    private void save() {
        // Imitate pause action
        stopRecording();

        // Convert and save the file
        final String fileName = mAudioRecorder.getFilename(UUID.randomUUID().toString());

        AudioEncodingTask task = new AudioEncodingTask(getActivity(), mAudioRecorder, fileName, new AudioEncodingTask.AudioEncodingTaskListener() {

            @Override
            public void onSuccess(long duration) {
                // The duration comes from the encoding task, not from the fragment's timer. This
                // uses mListener directly, as set in onAttach.
                mListener.onAudioFileRecorded(fileName, duration);
            }
        });

        task.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops recording whenever the fragment pauses; the user has to tap the button again to
        // resume.
        stopRecording();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the Timer thread; after this no task can be scheduled on it.
        timer.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the total of finished segments is stored.
        outState.putLong(ARG_INITIAL_RECORDING_TIME, mInitialFileLengthInMs);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The restored total is shown straight away when the view already exists; the next
            // start sets a new mStartRecordingTime.
            mInitialFileLengthInMs = savedInstanceState.getLong(ARG_INITIAL_RECORDING_TIME);

            if (mTimerTextView != null) {
                mTimerTextView.setText(AudioRecorderUtil.getTimeAsString(mInitialFileLengthInMs));
            }
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Implemented by the host; gets the encoded file name and the duration reported by the
     * encoding task.
     */
    public interface AudioRecordingFragmentCallback extends AbstractBaseFragmentCallback {
        void onAudioFileRecorded(String file, long duration);
    }
}

/*
 * Shows media items of one type, or of all types, as a list with optional day headers, a sort
 * toggle, swipe marking and inline audio playback. onResume makes a new adapter and starts
 * LoadMediaTask. The task's success callback stores the items and calls displayRows, which gets
 * header and item rows from getItemsAsRows. The sort toggle flips mSortByDate, which both the
 * comparator and the row builder read, and then rebuilds the rows from the same loaded items. The
 * adapter drives audio through mAudioPlayerCallback, which shares the one mMediaPlayer with
 * onPause, and taps on other media types go to the host callback.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import custom.widget.SwipeDismissListViewTouchListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.adapter.MediaListAdapter;
import nl.galmefen.reflectionlib.model.ListRowVO;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.task.LoadMediaTask;
import nl.galmefen.reflectionlib.utils.AudioRecorderUtil;
import nl.galmefen.reflectionlib.utils.FileUtils;
import nl.galmefen.reflectionlib.utils.SecurityUtils;

public class MediaListFragment extends ReflectionBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Formats the day header text, and also groups items: adjacent items whose formatted strings
     * are equal share one header.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE d MMMM yyyy");
    /**
     * The pattern gives day number, short month name and 24-hour time for the newest-added and
     * last-synchronised labels.
     */
    private final static SimpleDateFormat LAST_DATE_FORMAT = new SimpleDateFormat("d MMM HH:mm");
    /**
     * Bundle key for the enum name of the media type; when the key is absent, all types are
     * listed.
     */
    private static final String ARG_MEDIA_TYPE = "TYPE";
    private ListView mList;
    private MediaListAdapter mAdapter;
    /**
     * Read by both the comparator and getItemsAsRows: true gives newest first with day headers,
     * false gives title order with no headers.
     */
    private boolean mSortByDate = true;
    private MediaVO.MediaType mMediaType;
    private MediaPlayer mMediaPlayer;
    private MediaListFragmentCallback mListener;
    private TextView mLastAddedDate;
    private ImageView mSortingMode;
    /**
     * Stays null until the load task succeeds; before that, displayRows yields no rows.
     */
    private List<MediaVO> mLoadedData;
    SwipeDismissListViewTouchListener mTouchListener;
    /**
     * In date mode the operands are swapped, so later createdOn values sort first. In title mode
     * String.compareTo orders by character code, so "Zoo" comes before "apple".
     */
    private Comparator<MediaVO> mMediaComparator = new Comparator<MediaVO>() {
        @Override
        public int compare(MediaVO lhs, MediaVO rhs) {
            if (mSortByDate) {
                return rhs.getCreatedOn().compareTo(lhs.getCreatedOn());
            } else {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        }
    };

    /**
     * Stores the enum's name, because onCreate turns it back into the enum with valueOf. A null
     * type stores no key and gets the all-media title, and each known type picks its own title
     * string.
     */
    public static MediaListFragment newInstance(MediaVO.MediaType mediaType) {
        MediaListFragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        if (mediaType != null) {
            args.putString(ARG_MEDIA_TYPE, mediaType.name());
        }
        args.putBoolean("SHOW_BACK_BUTTON", true);
        fragment.setArguments(args);
        if (mediaType == null) {
            fragment.setTitle(R.string.media_list_title_all);
        } else {
            if (mediaType.equals(MediaVO.MediaType.AUDIO)) {
                fragment.setTitle(R.string.media_list_title_audio);
            } else if (mediaType.equals(MediaVO.MediaType.VIDEO)) {
                fragment.setTitle(R.string.media_list_title_video);
            } else if (mediaType.equals(MediaVO.MediaType.PHOTO)) {
                fragment.setTitle(R.string.media_list_title_photo);
            } else if (mediaType.equals(MediaVO.MediaType.NOTE)) {
                fragment.setTitle(R.string.media_list_title_notes);
            }
        }
        return fragment;
    }

    public MediaListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host callback from attach time; getListener fetches it again if it is still
        // null later.
        mListener = getReflectionManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, R.layout.fragment_media_list);
        mList = (ListView) view.findViewById(android.R.id.list);
        mLastAddedDate = (TextView) view.findViewById(R.id.media_list_last_media_date);
        mLastSynchedDate = (TextView) view.findViewById(R.id.media_list_last_synched);

        // A swipe toggles each row's delete mark instead of removing the row, so swiping the same
        // row twice clears the mark; it also stops any audio that is playing.
        mTouchListener = new SwipeDismissListViewTouchListener(mList,
                new SwipeDismissListViewTouchListener.OnDismissCallback() {
                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        for (int position : reverseSortedPositions) {
                            ListRowVO item = mAdapter.getItem(position);
                            item.setForDelete(!item.isForDelete());
                        }
                        mAdapter.notifyDataSetChanged();

                        mAudioPlayerCallback.stop();

                    }
                });

        mSortingMode = (ImageView) view.findViewById(R.id.media_list_sorting_mode);
        // Touch and scroll events of the list both go to the same swipe listener object.
        mList.setOnTouchListener(mTouchListener);

        mList.setOnScrollListener(mTouchListener.makeScrollListener());
        mSortingMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mode and the icon change here; displayRows then sorts mLoadedData again
                // with the new mode and rebuilds every row.
                mSortByDate = !mSortByDate;
                if (mSortByDate) {
                    mSortingMode.setImageResource(R.drawable.ic_sort_by_time);
                } else {
                    mSortingMode.setImageResource(R.drawable.ic_sort_a_to_z);
                }
                displayRows();
            }
        });
        mList.setOnItemClickListener(this);
        return view;
    }

    /**
     * Falls back to asking the activity again when the callback from onAttach is missing; it
     * returns null if there is no activity.
     */
    private MediaListFragmentCallback getListener() {
        if (mListener == null && getActivity() != null) {
            mListener = getReflectionManager(getActivity());
        }
        return mListener;
    }

    /**
     * Rebuilds the adapter contents from scratch, clearing them and then adding each row in sorted
     * order.
     */
    private void displayRows() {
        List<ListRowVO> rows = getItemsAsRows(mLoadedData, mSortByDate);
        mAdapter.clear();
        for (ListRowVO row : rows) {
            mAdapter.add(row);
        }
    }

    /**
     * Assigned in onCreateView; getItemsAsRows shows or hides it.
     */
    private TextView mLastSynchedDate;

    /**
     * Sorts items in place, which reorders mLoadedData. In date mode, each run of items with the
     * same day string is preceded by one header row. For example, two items from one day and one
     * from the previous day give header, item, item, header, item. As a side effect it fills in
     * the newest-added and last-synchronised labels. With no activity, or before the items are
     * loaded, it returns an empty list and touches nothing.
     */
    private List<ListRowVO> getItemsAsRows(List<MediaVO> items, boolean sortByDate) {
        List<ListRowVO> rows = new ArrayList<ListRowVO>();
        if (getActivity() != null && items != null) {
            Collections.sort(items, mMediaComparator);
            Calendar lastMediaDate = null;
            Calendar lastSynchedDate = null;
            String itemDate;
            String prev = null;
            for (MediaVO item : items) {
                // Tracks the newest createdOn across all items, whatever the sort mode, for the
                // newest-added label.
                if (lastMediaDate == null || lastMediaDate.compareTo(item.getCreatedOn()) < 0) {
                    lastMediaDate = item.getCreatedOn();
                }
                // Items without an upload time are skipped, so if none has one the synchronised
                // label is hidden.
                if (item.getUploadedOn() != null && (lastSynchedDate == null || lastSynchedDate.compareTo(item.getUploadedOn()) < 0)) {
                    lastSynchedDate = item.getUploadedOn();
                }
                itemDate = DATE_FORMAT.format(item.getCreatedOn().getTime());
                if (sortByDate) {
                    // Date mode sorts newest first, so items from the same day sit next to each
                    // other, and comparing with the previous day string is enough to place one
                    // header per day.
                    if (!itemDate.equals(prev)) {
                        prev = itemDate;
                        rows.add(new ListRowVO(itemDate));
                    }
                }
                rows.add(new ListRowVO(item));
            }
            if (lastMediaDate != null) {
                // The label wording depends on the media type, and the generic string is used when
                // the list covers all types.
                if (mMediaType != null) {
                    switch (mMediaType) {
                        case AUDIO:
                            mLastAddedDate.setText(getActivity().getString(R.string.media_list_last_audio_date, LAST_DATE_FORMAT.format(lastMediaDate.getTime())));
                            break;
                        case VIDEO:
                            mLastAddedDate.setText(getActivity().getString(R.string.media_list_last_video_date, LAST_DATE_FORMAT.format(lastMediaDate.getTime())));
                            break;
                        case PHOTO:
                            mLastAddedDate.setText(getActivity().getString(R.string.media_list_last_photo_date, LAST_DATE_FORMAT.format(lastMediaDate.getTime())));
                            break;
                        case NOTE:
                            mLastAddedDate.setText(getActivity().getString(R.string.media_list_last_note_date, LAST_DATE_FORMAT.format(lastMediaDate.getTime())));
                            break;
                    }
                } else {
                    mLastAddedDate.setText(getActivity().getString(R.string.media_list_last_date, LAST_DATE_FORMAT.format(lastMediaDate.getTime())));
                }
                mLastAddedDate.setVisibility(View.VISIBLE);
            } else {
                mLastAddedDate.setVisibility(View.GONE);
            }
            if (lastSynchedDate != null) {
                mLastSynchedDate.setText(getActivity().getString(R.string.media_list_last_synchronisation, LAST_DATE_FORMAT.format(lastSynchedDate.getTime())));
                mLastSynchedDate.setVisibility(View.VISIBLE);

            } else {
                mLastSynchedDate.setVisibility(View.GONE);
            }

        }
        return rows;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackButtonOpenMainMenu = false;
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_MEDIA_TYPE)) {
                // valueOf turns the name from newInstance back into the enum; a string that is not
                // a constant name makes it throw IllegalArgumentException.
                mMediaType = MediaVO.MediaType.valueOf(getArguments().getString(ARG_MEDIA_TYPE));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume makes a new empty adapter. The task's onSuccess fills it through
        // displayRows, and the list gets the adapter right after the task is started.
        mAdapter = new MediaListAdapter(getListener().getDatabase(), getActivity(), mAudioPlayerCallback, new ArrayList<ListRowVO>());

        LoadMediaTask task = new LoadMediaTask(getActivity(), getListener(), mMediaType,
                new LoadMediaTask.LoadMediaTaskCallback() {
                    @Override
                    public void onSuccess(List<MediaVO> data) {
                        mLoadedData = data;
                        displayRows();
                    }

                    @Override
                    public void onError() {
                    }
                });
        task.execute();
        mList.setAdapter(mAdapter);
    }

    private void prepareMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // Header rows carry no MediaVO and are ignored. Audio taps do nothing here, because audio
        // plays through the callback handed to the adapter.
        ListRowVO item = mAdapter.getItem(index);
        if (item.getMediaVO() != null) {
            switch (item.getMediaVO().getType()) {
                case AUDIO:
                    break;
                case VIDEO:
                case PHOTO:
                case NOTE:
                    getListener().openMediaFile(item.getMediaVO());
                    break;
            }
        }
    }

    /**
     * Adds opening a media file to the base callback; the host has to implement it.
     */
    public interface MediaListFragmentCallback extends AbstractBaseFragmentCallback {
        public void openMediaFile(final MediaVO mediaFile);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback must not continue once the fragment is no longer in the foreground. A kept
        // paused or finished player is released too; the next start makes a new one.
        if (mAudioPlayerCallback != null) {
            mAudioPlayerCallback.stop();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Handles playback for every audio row. The encrypted file is decrypted into a temp file and
     * played with the shared player, and a polling thread keeps the row's seek bar and time text
     * in step.
     */
    private MediaListAdapter.AudioPlayerCallback mAudioPlayerCallback = new MediaListAdapter.AudioPlayerCallback() {
        private SeekBar mSeekBar;
        private TextView mProgressTextView;
        private TimeUpdateThread mTimeUpdateThread;
        private File mFile;
        private ImageView mPlayPauseButton;

        @Override
        public void start(String file, SeekBar seekBar, TextView progressTextView, final ImageView playPauseButton, String filePassword) {
            // Stopping first flags the old row's update thread, detaches its seek bar and resets
            // its button before this row's views take over.
            stop();
            mSeekBar = seekBar;
            mProgressTextView = progressTextView;
            mPlayPauseButton = playPauseButton;
            try {
                // The player is given the decrypted temp copy. mCurrentPlayedFile keeps the
                // encrypted path, so that isPlaying can match rows.
                mFile = FileUtils.createTempAudioFile(getActivity());
                mCurrentPlayedFile = file;
                SecurityUtils.decrypt(mListener.getDatabase(), new File(file), mFile, filePassword);
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                }
                // reset returns a reused player to its idle state, which setDataSource needs.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(mFile.getAbsolutePath());
                mMediaPlayer.prepare();
                // The bar's range is the duration in milliseconds, and seeking to its current
                // progress continues from where the bar is, so a bar at 30000 resumes at 30
                // seconds.
                seekBar.setMax(mMediaPlayer.getDuration());
                mMediaPlayer.start();
                mMediaPlayer.seekTo(seekBar.getProgress());
                playPauseButton.setImageResource(R.drawable.ic_pause);
                mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
                mTimeUpdateThread = new TimeUpdateThread();
                mTimeUpdateThread.start();
                // On completion the player is no longer playing, so stop keeps the instance and
                // only ends the thread and resets the views. Rewinding the bar to 0 makes the next
                // start begin at the beginning.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mProgressTextView.setText(AudioRecorderUtil.getTimeAsString(mMediaPlayer.getDuration()));
                        stop();
                        mSeekBar.setProgress(0);
                    }
                });
            } catch (Exception e) {
                Log.e(MediaListFragment.class.getSimpleName(), e.getMessage(), e);
            }
        }

        @Override
        public void stop() {
            // The player is released only while it is playing; a paused or finished one is kept,
            // and start resets it. The thread is only flagged and ends after its current sleep.
            if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mTimeUpdateThread != null) {
                mTimeUpdateThread.mStoped = true;
            }
            if (mSeekBar != null) {
                mSeekBar.setOnSeekBarChangeListener(null);
            }
            if (mPlayPauseButton != null) {
                mPlayPauseButton.setImageResource(R.drawable.ic_play);
            }
        }

        @Override
        public boolean isPlaying(String file) {
            // True only for the file that is currently playing, so each row can show its own play
            // or pause state.
            return mMediaPlayer != null && mMediaPlayer.isPlaying() && mCurrentPlayedFile.equals(file);
        }

        @Override
        public void createEvent(MediaVO media) {
            mListener.createCalendarEvent(media);
        }

        // Polls every 200 ms and posts the UI update to the main thread, because views may only be
        // changed there. It ends when flagged or when the fragment has no activity.
        class TimeUpdateThread extends Thread {
            private boolean mStoped = false;

            @Override
            public void run() {
                while (!mStoped) {
                    try {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This check is needed because stop can release and null the
                                    // player between posting this update and running it.
                                    if (mMediaPlayer != null) {
                                        int time = mMediaPlayer.getCurrentPosition();
                                        mSeekBar.setProgress(time);
                                        mProgressTextView.setText(AudioRecorderUtil.getTimeAsString(time));
                                    }
                                }
                            });
                            Thread.currentThread().sleep(200);
                        } else {
                            mStoped = true;
                        }
                    } catch (InterruptedException e) {

                    }
                }
            }
        }

        // Dragging pauses playback, each progress change while paused seeks the player, and
        // letting go starts playback again. start installs this listener and stop removes it.
        private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.seekTo(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mMediaPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMediaPlayer.start();
            }
        };

        private String mCurrentPlayedFile;
    };

}

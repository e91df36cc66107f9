/*
 * Binds a list of rows to three kinds of view: a date header for rows without a MediaVO, a
 * delete/dismiss row for rows flagged for delete, and a media row whose layout depends on the
 * media type (audio, photo or video, note). getView reuses a recycled view only when its
 * ViewHolder matches the new row on those keys; otherwise it inflates a fresh layout and attaches
 * the media click listeners once. Audio play and create-event clicks go to the AudioPlayerCallback
 * from the constructor and read the MediaVO that the latest bind stored in the holder. Deleting
 * removes the row, the database record through DatabaseAdapter and, for non-note media, the files
 * on disk.
 */
package nl.galmefen.reflectionlib.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.model.ListRowVO;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.model.MediaVO.MediaType;
import nl.galmefen.reflectionlib.utils.AudioRecorderUtil;
import nl.galmefen.reflectionlib.utils.DialogCreator;

public class MediaListAdapter extends ArrayAdapter<ListRowVO> {

    /**
     * Receives the audio-row and create-event clicks: the adapter first asks isPlaying with the
     * row's file, then calls stop or start, so playback state lives in the implementer rather than
     * in the adapter.
     */
    public interface AudioPlayerCallback {
        void start(String file, SeekBar seekBar, TextView timeTextView,
                  ImageView startStopButton, String key);

        void stop();

        boolean isPlaying(String file);

        void createEvent(MediaVO mediaVO);
    }

    /**
     * Cached child views of one inflated row, stored as that view's tag. isDateRow, forDelete and
     * mediaType record which layout was inflated and decide whether a recycled view can be reused;
     * mediaVO is rewritten on each media bind and read by the click listeners.
     */
    private class ViewHolder {
        TextView titleTextView;
        TextView dateTextView;
        TextView timeTextView;
        SeekBar audioSeekBar;
        TextView progressTextView;
        ImageView playPauseButton;
        ImageView uploadStatusImage;
        Button deleteButton;
        Button dismissButton;
        View createEventButton;
        boolean isDateRow;
        boolean forDelete;
        MediaVO.MediaType mediaType;
        ImageView imagePreview;
        MediaVO mediaVO;
    }

    private AudioPlayerCallback mAudioPlayerCallback;
    private DatabaseAdapter mDb;

    /**
     * The layout handed to the superclass is not used by this getView, which inflates its own
     * layouts; db serves preview images and deletion, mediaPlayer receives playback and event
     * clicks.
     */
    public MediaListAdapter(DatabaseAdapter db, Context context, AudioPlayerCallback mediaPlayer,
                            List<ListRowVO> objects) {
        super(context, R.layout.adapter_media_audio, objects);
        mDb = db;
        this.mAudioPlayerCallback = mediaPlayer;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ListRowVO item = getItem(position);
        ViewHolder holder = null;

        // A recycled view carries its ViewHolder as tag; without one, the check below treats the
        // view as not reusable.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }

        final MediaVO mediaVO = item.getMediaVO();

        // Reuse needs the same shape: both date rows or both media rows, the same delete flag, and
        // for media the same type. Example: a recycled AUDIO row bound to a PHOTO item fails the
        // type check and a photo layout is inflated. A delete-row holder keeps mediaType null, so
        // a delete item with media never passes and is inflated anew on each bind.
        if (convertView == null || holder == null || holder.isDateRow != (mediaVO == null) ||
                (holder.forDelete != item.isForDelete()) ||
                (mediaVO != null && !mediaVO.getType().equals(holder.mediaType))) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            holder = new ViewHolder();
            // Final copy so the anonymous listeners read the holder's mediaVO at click time, not
            // the item from inflation.
            final ViewHolder rowHolder = holder;
            holder.isDateRow = mediaVO != null ? false : true;
            holder.forDelete = item.isForDelete();

            if (holder.isDateRow) {
                convertView = inflater.inflate(R.layout.adapter_date_row, null);
                holder.dateTextView = (TextView) convertView.findViewById(R.id.media_row_date);
            }
            else if (item.isForDelete()) {
                convertView = inflater.inflate(R.layout.adapter_media_delete, null);
                holder.deleteButton = (Button) convertView.findViewById(R.id.delete_button);
                holder.dismissButton = (Button) convertView.findViewById(R.id.dismiss_button);
            }
            else {
                // Kept as the reuse key for later binds.
                holder.mediaType = mediaVO.getType();

                if (MediaType.AUDIO.equals(mediaVO.getType())) {
                    convertView = inflater.inflate(R.layout.adapter_media_audio, null);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.audio_file_title);
                    final TextView progressTextView = (TextView) convertView.findViewById(R.id.audio_file_progress);
                    final SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.audio_file_seek_bar);
                    holder.progressTextView = progressTextView;
                    holder.audioSeekBar = seekBar;

                    final ImageView playPauseButton = (ImageView) convertView
                            .findViewById(R.id.audio_file_play_pause);
                    holder.playPauseButton = playPauseButton;
                    // Captures this row's seek bar, progress text and button when the view is
                    // inflated; the file is the one of the item bound last. If that file is
                    // playing, the click stops playback. Otherwise the callback receives these
                    // views to drive.
                    holder.playPauseButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mAudioPlayerCallback.isPlaying(rowHolder.mediaVO.getFile())) {
                                mAudioPlayerCallback.stop();
                            }
                            else {
                                mAudioPlayerCallback.start(rowHolder.mediaVO.getFile(), seekBar,
                                        progressTextView, playPauseButton, rowHolder.mediaVO.getKey());
                            }
                        }
                    });
                    // Hands over the holder's current MediaVO, so a recycled row reports the item
                    // it now shows.
                    holder.createEventButton = convertView.findViewById(R.id.create_calendar);
                    holder.createEventButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAudioPlayerCallback.createEvent(rowHolder.mediaVO);
                        }
                    });
                }
                else if (MediaType.PHOTO.equals(mediaVO.getType()) ||
                        MediaType.VIDEO.equals(mediaVO.getType())) {
                    convertView = inflater.inflate(R.layout.adapter_media_photo, null);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.audio_file_title);
                    holder.imagePreview = (ImageView) convertView.findViewById(R.id.media_file_image);
                    holder.createEventButton = convertView.findViewById(R.id.create_calendar);
                    holder.createEventButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAudioPlayerCallback.createEvent(rowHolder.mediaVO);
                        }
                    });
                }
                else if (MediaType.NOTE.equals(mediaVO.getType())) {
                    // Note rows show their text in the title slot and get no create-event button,
                    // seek bar or preview.
                    convertView = inflater.inflate(R.layout.adapter_media_note, null);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.note_text);
                }

                // The audio, photo and note layouts are looked up under the same two ids here,
                // after the type branch.
                holder.timeTextView = (TextView) convertView.findViewById(R.id.time_text_view);
                holder.uploadStatusImage = (ImageView) convertView.findViewById(R.id.file_upload_status);
            }

            // Lets the next recycle of this view find the holder at the top of getView.
            convertView.setTag(holder);
        }

        if (holder.isDateRow) {
            holder.dateTextView.setText(item.getDate());
        }
        else if (holder.forDelete) {
            // Delete-row listeners are set on every bind because they capture this bind's item.
            // Dismiss clears the flag and notifyDataSetChanged rebinds; forDelete then no longer
            // matches the holder, so the normal media layout is inflated.
            holder.dismissButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setForDelete(false);
                    notifyDataSetChanged();
                }
            });
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MediaVO mediaVO = item.getMediaVO();
                    // Items not yet uploaded go through a yes/no confirmation whose listener runs
                    // deleteMedia; uploaded items are deleted at once.
                    if (!mediaVO.isUploaded()) {
                        DialogCreator.createConfirmationDialog(getContext(),
                                R.string.media_list_delete_item_title,
                                R.string.media_list_delete_item_text, R.string.button_yes,
                                R.string.button_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteMedia(mediaVO, item);
                                    }
                                });
                    }
                    else {
                        deleteMedia(mediaVO, item);
                    }
                }
            });
        }
        else {
            // Set before the views are filled so the play and event listeners attached at
            // inflation act on this item.
            holder.mediaVO = mediaVO;
            holder.titleTextView.setText(mediaVO.getTitle());
            holder.timeTextView.setText(mediaVO.getTime());

            if (mediaVO.isUploaded()) {
                holder.uploadStatusImage.setImageResource(R.drawable.file_synched);
            }
            else {
                holder.uploadStatusImage.setImageResource(R.drawable.file_notsynched);
            }

            if (MediaType.AUDIO.equals(mediaVO.getType())) {
                holder.timeTextView.setText(mediaVO.getTime());
                // The progress text starts at the total recording length, formatted by
                // AudioRecorderUtil.
                holder.progressTextView.setText(AudioRecorderUtil.getTimeAsString(mediaVO.getLength()));
            }
            else if (MediaType.PHOTO.equals(mediaVO.getType()) ||
                    MediaType.VIDEO.equals(mediaVO.getType())) {
                // The preview bitmap is fetched from the MediaVO on each bind, using the context
                // and database.
                holder.imagePreview.setImageBitmap(mediaVO.getPreviewImage(getContext(), mDb));
            }
        }

        return convertView;
    }

    /**
     * Removes the row from the adapter, deletes the database record by id, then for every type
     * except NOTE deletes the media file and, when a preview path is set, the preview file, before
     * notifying the list to redraw.
     */
    private void deleteMedia(final MediaVO mediaVO, final ListRowVO item) {
        remove(item);

        mDb.deleteMedia(mediaVO.getId());
        if (!MediaVO.MediaType.NOTE.equals(mediaVO.getType())) {
            File file = new File(mediaVO.getFile());
            file.delete();

            if (!TextUtils.isEmpty(mediaVO.getPreviewFile())) {
                file = new File(mediaVO.getPreviewFile());
                file.delete();
            }
        }
        notifyDataSetChanged();
    }
}

/*
 * Confirmation screen shown after a media item or note has been stored. It reads the item from the
 * arguments and picks the title, description and both button texts by the item's type. Both
 * actions pass that type back to the host: one starts a new item of the same kind, the other opens
 * the library of that kind. The host is resolved in onAttach and, if it is still missing when a
 * button is pressed, resolved again through getListener.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.model.MediaVO.MediaType;

/**
 * This fragment tells the user the file is saved. It gives the user the option to make a new
 * file or to view all the files of the same type
 */
public class AudioFileSavedFragment extends ReflectionBaseFragment  {

    /**
     * Bundle key written by newInstance and read by onCreate.
     */
    private static final String ARG_MEDIA = "media";
    private MediaVO mMedia;

    private AudioFileSavedFragmentCallback mListener;

    public AudioFileSavedFragment() {
    }

    /**
     * Unlike the naming screen, this one sets no SHOW_BACK_BUTTON flag, and it handles NOTE as
     * well as audio, video and photo.
     */
    public static AudioFileSavedFragment newInstance(MediaVO media) {
        AudioFileSavedFragment fragment = new AudioFileSavedFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MEDIA, media);
        fragment.setArguments(args);

        if (MediaType.AUDIO.equals(media.getType())) {
            fragment.setTitle(R.string.audio_file_saved_title);
        } else if (MediaType.VIDEO.equals(media.getType())) {
            fragment.setTitle(R.string.video_file_saved_title);
        } else if (MediaType.PHOTO.equals(media.getType())) {
            fragment.setTitle(R.string.photo_file_saved_title);
        } else if (MediaType.NOTE.equals(media.getType())) {
            fragment.setTitle(R.string.note_saved_title);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null without arguments, but onCreateView calls getType on it, so the fragment
            // has to be created through newInstance.
            mMedia = getArguments().getParcelable(ARG_MEDIA);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached here; the click handlers go through getListener so that a missing value is
        // resolved again from the current activity.
        mListener = getReflectionManager(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, R.layout.fragment_audio_file_saved);

        // Despite their audio-specific ids and names, these two buttons serve every media type;
        // their texts are set per type below.
        Button newFileButton = (Button) view.findViewById(R.id.audio_saved_button_new_audio);
        Button goToMyAudioLibrary = (Button) view.findViewById(R.id.audio_saved_button_to_my_audio);
        TextView fileSavedDescriptionText = (TextView) view.findViewById(R.id.action_desctiption_text);

        // A type that matches none of the branches keeps the texts from the layout.
        if (MediaType.AUDIO.equals(mMedia.getType())) {
            fileSavedDescriptionText.setText(R.string.audio_file_saved_text);
            newFileButton.setText(R.string.audio_file_save_new_audio_button);
            goToMyAudioLibrary.setText(R.string.audio_file_save_button_my_audio_button);
        } else if (MediaType.VIDEO.equals(mMedia.getType())) {
            fileSavedDescriptionText.setText(R.string.video_file_saved_text);
            newFileButton.setText(R.string.video_file_save_new_video_button);
            goToMyAudioLibrary.setText(R.string.video_file_save_button_my_video_button);
        } else if (MediaType.PHOTO.equals(mMedia.getType())) {
            fileSavedDescriptionText.setText(R.string.photo_file_saved_text);
            newFileButton.setText(R.string.photo_file_save_new_photo_button);
            goToMyAudioLibrary.setText(R.string.photo_file_save_button_my_photo_button);
        } else if (MediaType.NOTE.equals(mMedia.getType())) {
            fileSavedDescriptionText.setText(R.string.note_saved_text);
            newFileButton.setText(R.string.note_save_new_photo_button);
            goToMyAudioLibrary.setText(R.string.note_save_button_my_photo_button);
        }

        newFileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the type is passed, not the saved item, so the host decides what a new item
                // of that kind means.
                getListener().newFile(mMedia.getType());
            }
        });
        goToMyAudioLibrary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the same type, so the library opened is the one for the kind just saved.
                getListener().openMyFilesLibrary(mMedia.getType());
            }
        });

        setKeyBoardVisible(false);
        return view;
    }

    /**
     * Returns the cached host, resolving it from the current activity if it is null; it gives null
     * only when no activity is attached.
     */
    private AudioFileSavedFragmentCallback getListener() {
        if (mListener == null && getActivity() != null) {
            mListener = getReflectionManager(getActivity());
        }
        return mListener;
    }

    /**
     * Implemented by the host; both methods get the MediaType of the item that was just saved.
     */
    public interface AudioFileSavedFragmentCallback extends AbstractBaseFragmentCallback {
        void newFile(MediaType type);
        void openMyFilesLibrary(MediaType type);
    }
}

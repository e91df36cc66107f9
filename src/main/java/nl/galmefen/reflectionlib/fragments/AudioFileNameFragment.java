/*
 * Lets the user name a captured audio, video or photo item before it is stored. The item arrives
 * through the argument bundle, is read back in onCreate, and picks the title and label text by its
 * type. Pressing Enter in the edit field and tapping the save button both lead to save. save puts
 * the entered name, or a timestamp when the field is empty, on the item and hands it to
 * FileSaveTask with the database taken from the host callback. On success the item goes back to
 * the host through fileSaved; on failure only a toast is shown.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.model.MediaVO.MediaType;
import nl.galmefen.reflectionlib.task.FileSaveTask;

public class AudioFileNameFragment extends ReflectionBaseFragment {

    /**
     * Bundle key written by newInstance and read by onCreate; both sides must use this constant.
     */
    private static final String PARAM_MEDIA = "media";
    /**
     * Set from the arguments in onCreate and changed in place by save through setTitle, so the
     * object passed to fileSaved carries the new name.
     */
    private MediaVO mMedia;
    private EditText mFileNameEdit;
    private AudioFileNameFragmentCallback mListener;

    public AudioFileNameFragment() {
    }

    /**
     * The title is chosen by media type; any other type, such as NOTE, sets no title here. media
     * must not be null because getType is called on it.
     */
    public static AudioFileNameFragment newInstance(MediaVO media) {
        AudioFileNameFragment fragment = new AudioFileNameFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_MEDIA, media);
        args.putBoolean("SHOW_BACK_BUTTON", true);
        fragment.setArguments(args);

        if (MediaType.AUDIO.equals(media.getType())) {
            fragment.setTitle(R.string.audio_file_name_title);
        } else if (MediaType.VIDEO.equals(media.getType())) {
            fragment.setTitle(R.string.video_file_name_title);
        } else if (MediaType.PHOTO.equals(media.getType())) {
            fragment.setTitle(R.string.photo_file_name_title);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when there are no arguments, but onCreateView calls getType on it, so the
            // fragment has to be created through newInstance.
            mMedia = getArguments().getParcelable(PARAM_MEDIA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, R.layout.fragment_audio_file_name);

        TextView fileLabel = (TextView) view.findViewById(R.id.file_name_label);
        mFileNameEdit = (EditText) view.findViewById(R.id.file_name_edit_text);

        // Only the ACTION_DOWN of Enter saves, so one key press (down and up) saves once.
        // Returning true consumes that event, so the field does not get the Enter key itself.
        mFileNameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    save();
                    return true;
                }
                return false;
            }
        });


        // NOTE has no case here, so for that type the label keeps the text from the layout.
        switch (mMedia.getType()) {
            case PHOTO:
                fileLabel.setText(R.string.photo_file_name_label);
                break;
            case VIDEO:
                fileLabel.setText(R.string.video_file_name_label);
                break;
            case AUDIO:
                fileLabel.setText(R.string.audio_file_name_label);
                break;
        }

        View saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });

        setKeyBoardVisible(true);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resolved from the activity passed in; getListener resolves it again later if it is still
        // null.
        mListener = getReflectionManager(activity);
    }

    private void save() {
        String title = mFileNameEdit.getText().toString();

        // An empty name becomes the current time as hours, minutes and seconds followed by day,
        // month and year, in the default locale. A name of only spaces is not empty and is kept as
        // typed.
        if (TextUtils.isEmpty(title)) {
            title = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new Date());
        }
        mMedia.setTitle(title);

        // The database is taken from the listener, so save has to run while the fragment is
        // attached to an activity.
        FileSaveTask task = new FileSaveTask(getActivity(), getListener().getDatabase(), mMedia, new FileSaveTask.FileSaveTaskCallback() {
            @Override
            public void onSuccess() {
                // mMedia already holds the new title at this point, because setTitle ran before
                // the task started.
                getListener().fileSaved(mMedia);
            }

            @Override
            public void onError() {
                // The fragment stays on screen after an error, so the user can change the name and
                // save again.
                Toast.makeText(getActivity(), R.string.file_save_error, Toast.LENGTH_LONG).show();
            }
        });

        task.execute();
    }

    /**
     * Returns the cached host and resolves it from the current activity when it is still null. It
     * gives null only when no activity is attached.
     */
    private AudioFileNameFragmentCallback getListener() {
        if (mListener == null && getActivity() != null) {
            mListener = getReflectionManager(getActivity());
        }
        return mListener;
    }

    /**
     * Implemented by the host; fileSaved gets the same MediaVO instance that was titled and saved.
     */
    public interface AudioFileNameFragmentCallback extends AbstractBaseFragmentCallback {
        void fileSaved(MediaVO media);
    }

}

/*
 * Shows a menu of five media categories (notes, audio, photos, videos and all) and passes each tap
 * to the host through MyMediaFragmentCallback. The host is stored on attach, and getListener looks
 * it up again from the activity when it is missing at click time.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.galmefen.reflectionlib.R;

public class MyMediaFragment extends ReflectionBaseFragment {

    private MyMediaFragmentCallback mListener;

    private static final String ARG_SHOW_MAIN_MENU = "SHOW_MAIN_MENU";
    private boolean mShowMainMenu;

    /**
     * Takes no media type; it only sets the back-button flag and the title.
     */
    public static MyMediaFragment newInstance() {
        MyMediaFragment fragment = new MyMediaFragment();
        Bundle args = new Bundle();
        args.putBoolean("SHOW_BACK_BUTTON", true);
        fragment.setArguments(args);
        fragment.setTitle(R.string.my_media_title);
        return fragment;
    }

    public MyMediaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mListener = getReflectionManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View my_media_view = super.onCreateView(inflater,container,R.layout.fragment_my_media);
        mBackButtonOpenMainMenu = false;

        final View my_notes = my_media_view.findViewById(R.id.my_media_notes);
        final View my_audios = my_media_view.findViewById(R.id.my_media_audio);
        final View my_photos = my_media_view.findViewById(R.id.my_media_photo);
        final View my_videos = my_media_view.findViewById(R.id.my_media_video);
        final View all_media = my_media_view.findViewById(R.id.my_media_all);

        // Each tile calls one callback method, and the host chooses what to open, for example a
        // filtered media list.
        my_notes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                getListener().onMyMediaNotes();
            }
        });

        my_audios.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                getListener().onMyMediaAudios();
            }
        });

        my_photos.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                getListener().onMyMediaPhotos();
            }
        });

        my_videos.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                getListener().onMyMediaVideos();
            }
        });

        all_media.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                getListener().onMyMediaAll();
            }
        });

        return my_media_view;
    }

    /**
     * Fetches the host again when the reference from onAttach is missing; it returns null if there
     * is no activity, which a click would then fail on.
     */
    private MyMediaFragmentCallback getListener() {
        if (mListener == null && getActivity() != null) {
            mListener = getReflectionManager(getActivity());
        }
        return mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface MyMediaFragmentCallback extends AbstractBaseFragmentCallback {
        /**
         * One method per category tile, each called with no arguments from the matching click
         * listener.
         */
        public void onMyMediaNotes();
        public void onMyMediaAudios();
        public void onMyMediaPhotos();
        public void onMyMediaVideos();
        public void onMyMediaAll();
    }

}

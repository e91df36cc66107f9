/*
 * Shows a main menu of six entries, and each click calls one matching method of
 * MainMenuFragmentCallback on the host. The callback is fetched in onAttach and fetched again by
 * getListener if it is missing at click time. newInstance stores the SHOW_MAIN_MENU argument and
 * the title before the fragment is added.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.galmefen.reflectionlib.R;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link MainMenuFragmentCallback} interface to handle interaction events
 */
public class MainMenuFragment extends ReflectionBaseFragment {
    private boolean mShowMainMenu;
    private MainMenuFragmentCallback mListener;

    /**
     * Stores the flag under SHOW_MAIN_MENU and sets the title from resources.
     */
    public static MainMenuFragment newInstance(boolean showMainMenu) {
        MainMenuFragment fragment = new MainMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean("SHOW_MAIN_MENU", showMainMenu);
        fragment.setArguments(args);
        fragment.setTitle(R.string.main_menu_title);
        return fragment;
    }

    public MainMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = getReflectionManager(activity);
    }

    /**
     * The base class inflates the layout; each listener calls getListener when clicked rather than
     * capturing it, so the current host is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, R.layout.fragment_main_menu);
        View createNote = view.findViewById(R.id.main_menu_create_note);
        View createAudio = view.findViewById(R.id.main_menu_create_audio);
        View createPhoto = view.findViewById(R.id.main_menu_create_photo);
        View createVideo = view.findViewById(R.id.main_menu_create_video);
        View myMedia = view.findViewById(R.id.main_menu_my_media);
        View settings = view.findViewById(R.id.main_menu_settings);

        createNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onMainMenuCreateNote();
            }
        });
        createAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onMainMenuCreateAudio();
            }
        });
        createPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onMainMenuCreatePhoto();
            }
        });
        createVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onMainMenuCreateVideo();
            }
        });
        myMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onMainMenuMyMedia();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onMainMenuSettings();
            }
        });
        // Hides the soft keyboard through the base class helper when the menu appears.
        setKeyBoardVisible(false);
        return view;
    }

    /**
     * Lazily resolves the callback when onAttach did not set it; returns null while detached.
     */
    private MainMenuFragmentCallback getListener() {
        if (mListener == null && getActivity() != null) {
            mListener = getReflectionManager(getActivity());
        }
        return mListener;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface MainMenuFragmentCallback extends ReflectionBaseFragment.AbstractBaseFragmentCallback {
        /**
         * One method per menu entry, each called from the click listener of its view in
         * onCreateView.
         */
        void onMainMenuCreateNote();
        void onMainMenuCreateAudio();
        void onMainMenuCreatePhoto();
        void onMainMenuCreateVideo();
        void onMainMenuMyMedia();
        void onMainMenuSettings();
   }

}

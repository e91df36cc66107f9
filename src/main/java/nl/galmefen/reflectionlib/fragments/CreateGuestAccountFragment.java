/*
 * Confirmation screen for creating a guest account; its only button tells the host through
 * onGuestAccountCreated, with the host resolved in onAttach and resolved again if it is missing.
 */
package nl.galmefen.reflectionlib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.galmefen.reflectionlib.R;

public class CreateGuestAccountFragment extends ReflectionBaseFragment {

    private CreateGuestAccountFragmentCallback mListener;

    public CreateGuestAccountFragment() {
    }

    public static CreateGuestAccountFragment newInstance(boolean showMainMenu) {
        CreateGuestAccountFragment fragment = new CreateGuestAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // This flag is put into the bundle after setArguments, on the same Bundle object that was
        // handed over.
        args.putBoolean("SHOW_BACK_BUTTON", true);

        fragment.setTitle(R.string.create_guest_account_title);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = getReflectionManager(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, R.layout.fragment_create_guest_account);

        View button = view.findViewById(R.id.create_guest_accont_confirm_button);
        // Clears the inherited mBackButtonOpenMainMenu flag each time the view is built.
        mBackButtonOpenMainMenu = false;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing else happens here; what follows depends entirely on the host.
                getListener().onGuestAccountCreated();
            }
        });

        return view;
    }

    /**
     * Returns the cached host, resolving it from the current activity if it is null; it gives null
     * only when no activity is attached.
     */
    private CreateGuestAccountFragmentCallback getListener() {
        if (mListener == null && getActivity() != null) {
            mListener = getReflectionManager(getActivity());
        }
        return mListener;
    }

    public interface CreateGuestAccountFragmentCallback extends AbstractBaseFragmentCallback {
        void onGuestAccountCreated();
    }
}

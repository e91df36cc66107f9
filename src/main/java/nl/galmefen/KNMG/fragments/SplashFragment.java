package nl.galmefen.KNMG.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.galmefen.KNMG.R;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

/**
 * Shown first, while MainActivity checks for and loads the data; replaced by Begin or Home.
 */
public class SplashFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_view, container, false);
        return view;
    }
}

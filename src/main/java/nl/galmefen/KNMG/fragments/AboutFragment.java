/*
 * Shows the about-page HTML passed to the constructor. onCreateView only inflates about_view;
 * onStart, once the views exist, wires the back arrow and hands the WebView and the content to
 * MainActivity's shared cssLoader.
 */
package nl.galmefen.KNMG.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

/**
 * Shows the stored about page (HTML) with the app's styling.
 */
@SuppressLint("ValidFragment")
public class AboutFragment extends BaseFragment {

    private String content;

    public AboutFragment(String content) {
        this.content = content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_view, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The arrow is looked up in the activity's layout rather than the fragment's view, and
        // clicking it acts like the back button.
        RelativeLayout arrow = (RelativeLayout) getActivity().findViewById(R.id.arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        MainActivity.cssLoader.loadContent((WebView) getActivity().findViewById(R.id.content), content);
    }
}

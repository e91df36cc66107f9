/*
 * Shows one theme as a list of its tags, each followed by that tag's articles newest first, under
 * a header holding the theme's intro text. The constructor builds these rows and fills the static
 * MainActivity.articles with the same articles in the same order. It also stores the theme and the
 * rows in the fragment arguments, and onCreateView reads both back from there. Tapping an article
 * reports it through GeneralCallback and records its place in MainActivity.articles.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.adapters.ThemeAdapter;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Tag;
import nl.galmefen.KNMG.models.Theme;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

public class ThemeFragment extends BaseFragment {

    private GeneralCallback callback;
    /**
     * Mixed rows, each Tag followed by its articles. The list has a header, so the click handler
     * reads this with position - 1.
     */
    private List<Object> items = new ArrayList<>();
    private Theme theme;
    /**
     * Sorts by getDateUpdated in descending order: rhs is compared to lhs, so the most recently
     * updated article comes first.
     */
    private class ArticleComparator implements Comparator<Article> {
        @Override
        public int compare(Article lhs, Article rhs) {
            return rhs.getDateUpdated().compareTo(lhs.getDateUpdated());
        }
    }
    private OswaldText title;

    public ThemeFragment() {
    }

    /**
     * Builds items and also resets the shared MainActivity.articles and currentArticlePosition.
     * Both lists then hold articles in the same order, with items adding a Tag row before each
     * group. The theme and items are kept in the arguments too, which the system hands back when
     * it recreates the fragment.
     */
    public ThemeFragment(Theme theme) {
        this.theme = theme;

        items.clear();
        MainActivity.articles.clear();
        ArticleComparator articleComparator = new ArticleComparator();
        for(Tag t : theme.getTags()) {
            // The list returned by getArticles is sorted in place before it is copied into both
            // items and MainActivity.articles.
            Collections.sort(t.getArticles(), articleComparator);
            items.add(t);
            items.addAll(t.getArticles());
            MainActivity.articles.addAll(t.getArticles());
            // This runs once per tag, so the position is reset only when the theme has at least
            // one tag.
            MainActivity.currentArticlePosition = 0;
        }
        Bundle args = new Bundle();
        args.putSerializable("theme", theme);
        // The cast holds because items is an ArrayList.
        args.putSerializable("items", (Serializable) items);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (GeneralCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GeneralCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments overwrite the fields, so a fragment recreated by the system gets back the
        // theme and rows the constructor saved.
        theme = (Theme) getArguments().getSerializable("theme");
        items = (List<Object>) getArguments().getSerializable("items");
        View view = inflater.inflate(R.layout.theme_view, container, false);
        title = (OswaldText)view.findViewById(R.id.title);
        // A null title leaves the layout's text unchanged.
        if(theme.getTitle() != null) {
            title.setText(theme.getTitle().toUpperCase());
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if(theme.getTitle() != null) {
            title.setText(theme.getTitle().toUpperCase());
        }

        RelativeLayout menu = (RelativeLayout)getActivity().findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.toggleMenu();
            }
        });

        final ListView list = (ListView)getActivity().findViewById(R.id.articles_list);
        list.setBackgroundColor(getResources().getColor(R.color.white));

        // Non-empty intro text becomes a WebView header rendered through MainActivity.cssLoader.
        // Otherwise the header_illusion layout is used, so the list has a header in both cases and
        // position 0 in the click handler is that header.
        if(!theme.getIntroText().equals("")) {
            WebView header = new WebView(getActivity());
            header.setBackgroundColor(getResources().getColor(R.color.white));
            MainActivity.cssLoader.loadHeaderContent(header, theme.getIntroText());

            // The header is only added while no adapter is set. On the first start this puts it in
            // before setAdapter; on later starts the adapter already exists, so no second header
            // is stacked on the list.
            if(list.getAdapter() == null) {
                list.addHeaderView(header);
            }
        }
        else {
            View header = getActivity().getLayoutInflater().inflate(R.layout.header_illusion, null);

            if(list.getAdapter() == null) {
                list.addHeaderView(header);
            }
        }

        ThemeAdapter adapter = new ThemeAdapter(getActivity(), items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //onItemClick gets triggered when clicking the header of the listview, skip this
                if(position != 0) {
                    // Position 0 is the header, so position - 1 indexes items. The stored position
                    // is the article's 1-based place in MainActivity.articles, which has no Tag rows.
                    if(items.get(position - 1) instanceof Article) {
                        callback.onArticleRead((Article)items.get(position - 1), true);
                        // Example: items [TagA, Art1, Art2, TagB, Art3] and a tap on position 5
                        // select items[4], Art3. MainActivity.articles is [Art1, Art2, Art3],
                        // where indexOf gives 2, so 3 is stored.
                        MainActivity.currentArticlePosition = MainActivity.articles.indexOf(items.get(position - 1)) + 1;
                    }
                }
            }
        });
    }
}

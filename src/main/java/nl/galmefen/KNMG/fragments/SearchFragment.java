/*
 * Runs a search over the local database each time the search field's text changes and shows the
 * matching articles and events in one mixed list with a result count. Every search runs two
 * article queries and two event queries on DbTool and merges their results into the shared items
 * list. The item click handler later reads that same list by position. onStart reruns the search
 * for text already in the field, and afterTextChanged reruns it on every edit. A tapped row goes
 * to the hosting activity through GeneralCallback: an Article together with the other listed
 * articles, or a single Event.
 */
package nl.galmefen.KNMG.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.adapters.SearchAdapter;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.db.DbTool;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

public class SearchFragment extends BaseFragment {

    private GeneralCallback callback;
    /**
     * Rows now shown, Article and Event objects mixed, in display order. The click handler indexes
     * this by list position, so it must match the adapter last set on the result list.
     */
    private List<Object> items = new ArrayList<>();
    private List<Article> articlesFound = new ArrayList<>();
    /**
     * Created in onAttach. Each search opens it if it is not open and closes it when done, so it
     * is closed between searches.
     */
    private DbTool db;
    private View clearButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity without GeneralCallback fails on this cast and is rethrown with a readable
        // message. The DbTool is only built once the cast has succeeded.
        try {
            callback = (GeneralCallback) activity;
            db = new DbTool(activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GeneralCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_view, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final EditText search = (EditText)getActivity().findViewById(R.id.search_field);
        RelativeLayout arrow = (RelativeLayout)getActivity().findViewById(R.id.arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before going back so it does not stay open over the
                // previous screen.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                getActivity().onBackPressed();
            }
        });

        final OswaldText results = (OswaldText)getActivity().findViewById(R.id.results);
        results.setVisibility(View.GONE);

        clearButton = getActivity().findViewById(R.id.clear_text_button);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires afterTextChanged with an empty string, which
                // clears items and puts an empty adapter on the list.
                search.setText("");
                results.setVisibility(View.GONE);
            }
        });

        final ListView resultList = (ListView)getActivity().findViewById(R.id.result_list);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Collects every Article row in list order, then removes the tapped one (its first
                // equal entry), so the callback gets the other articles and the tapped one
                // separately. Example: rows [Art1, Event1, Art2, Art3] and a tap on position 2
                // give articlesFound [Art1, Art3] and selection Art2. Event rows go to
                // onEventSelected instead.
                if(items.get(position) instanceof Article) {
                    articlesFound = new ArrayList<>();
                    for(Object obj : items) {
                        if(obj instanceof Article) {
                            articlesFound.add((Article)obj);
                        }
                    }
                    articlesFound.remove((Article)items.get(position));
                    callback.onArticlesFound(articlesFound, (Article)items.get(position));
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
                else if(items.get(position) instanceof Event) {
                    callback.onEventSelected((Event)items.get(position));
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        });

        // Rebuilds the list for text still in the field when the fragment starts again, without
        // waiting for another edit.
        if(!search.getText().toString().equals("")) {
            items.clear();
            clearButton.setVisibility(View.VISIBLE);

            if(!db.isOpen()) {
                db.open();
            }

            List<Object> result = new ArrayList<>();
            // Primary matches come first. searchArticlesByText only adds articles not already present
            // by equals, so the order is kept without duplicates.
            result.addAll(db.searchArticles(search.getText().toString()));

            for(Article a : db.searchArticlesByText(search.getText().toString())) {
                if(!result.contains(a)) {
                    result.add(a);
                }
            }

            // Event matches are appended as returned; only the description matches are checked
            // against what result already holds.
            result.addAll(db.searchEvents(search.getText().toString()));

            for(Event e : db.searchEventsByDescription(search.getText().toString())) {
                if(!result.contains(e)) {
                    result.add(e);
                }
            }

            // With no matches, items keeps the list cleared above and the count label stays
            // hidden.
            if(result.size() > 0) {
                items = result;
                results.setVisibility(View.VISIBLE);
                // The count covers both kinds of row: for example, 3 articles and 2 events show 5.
                results.setText(String.format(getActivity().getString(R.string.results_found), result.size()));
            }
            db.close();
        }

        if(items.size() > 0) {
            SearchAdapter adapter = new SearchAdapter(getActivity(), items);
            resultList.setAdapter(adapter);
        }

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text resets the label, the clear button and the list without querying the
                // database.
                if(s.toString().length() == 0) {
                    results.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                    items.clear();
                    SearchAdapter adapter = new SearchAdapter(getActivity(), items);
                    resultList.setAdapter(adapter);
                }
                else {
                    clearButton.setVisibility(View.VISIBLE);
                    items.clear();
                    if(!db.isOpen()) {
                        db.open();
                    }

                    List<Object> result = new ArrayList<>();
                    // Here the two article queries are joined without an equals check and then
                    // thinned by remote id in filterArticles, unlike the contains check used in
                    // onStart.
                    final List<Article> searchArticles = db.searchArticles(s.toString());
                    searchArticles.addAll(db.searchArticlesByText(s.toString()));
                    filterArticles(searchArticles);

                    result.addAll(searchArticles);
                    result.addAll(db.searchEvents(s.toString()));

                    for(Event e : db.searchEventsByDescription(s.toString())) {
                        if(!result.contains(e)) {
                            result.add(e);
                        }
                    }

                    if(result.size() > 0) {
                        items = result;
                        results.setVisibility(View.VISIBLE);
                        results.setText(String.format(getActivity().getString(R.string.results_found), result.size()));
                    }

                    db.close();
                }

                // An empty result still gets a fresh adapter, so rows from the previous query
                // disappear, and the count label is hidden.
                if(items.size() > 0) {
                    SearchAdapter adapter = new SearchAdapter(getActivity(), items);
                    resultList.setAdapter(adapter);
                }
                else {
                    results.setVisibility(View.GONE);
                    SearchAdapter adapter = new SearchAdapter(getActivity(), items);
                    resultList.setAdapter(adapter);
                }
            }

            // Walks from the end so that removing index i never shifts an index still to be
            // visited. For each remote id it keeps the last entry. Example: [A(7), B(9), A'(7)]
            // becomes [B(9), A'(7)].
            private void filterArticles(List<Article> searchArticles) {
                Set<Integer> articles = new HashSet<>();

                for(int i = searchArticles.size() - 1; i >= 0; i--) {
                    Article a = searchArticles.get(i);
                    int remoteId = a.getRemoteId();

                    if(articles.contains(remoteId)) {
                        searchArticles.remove(i);
                    }
                    else {
                        articles.add(remoteId);
                    }
                }
            }
        });
    }
}

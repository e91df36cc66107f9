/*
 * Shows one article in a pull-to-refresh scroll view and lets the user step to the previous or
 * next article. The Article comes back from the fragment arguments in onCreateView, and onStart
 * calls loadArticle to fill the activity's views, build expandable paragraphs and set up a video
 * panel. Stepping uses the static MainActivity.articles list and
 * MainActivity.currentArticlePosition, which is one more than the index of the shown article. A
 * pull moves that position and asks GeneralCallback.onNextArticle to show the new article.
 * calculateScrollViewMode then allows only the pull directions that still lead to an article.
 */
package nl.galmefen.KNMG.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import nl.galmefen.KNMG.MainActivity;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.custom.HelveticaText;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Paragraph;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshBase;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshScrollView;
import nl.galmefen.KNMG.utils.C;
import nl.galmefen.reflectionlib.fragments.BaseFragment;

@SuppressLint({ "ValidFragment", "SetJavaScriptEnabled" })
public class ArticleFragment extends BaseFragment {
    // Article on screen. The refresh listener replaces it before calling onNextArticle.
    private Article article;

    private OswaldText title;
    private PullToRefreshScrollView scrollView;
    private ImageView header;
    private RelativeLayout arrow;
    private GeneralCallback callback;
    // Label under the content that shows pull hints and the loading text. loadArticle assigns it,
    // so it stays null until the first loadArticle run.
    private HelveticaText nextArticle;

    public ArticleFragment() {
    }

    public ArticleFragment(Article article) {
        this.article = article;
        // Kept in the arguments too, which the system hands back when it recreates the fragment.
        Bundle args = new Bundle();
        args.putSerializable("article", article);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity without GeneralCallback fails this cast, and the exception is rethrown
            // with the activity named in its message.
            this.callback = (GeneralCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GeneralCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored from the arguments on every view creation, which overrides anything setArticle
        // stored earlier.
        article = (Article) getArguments().getSerializable("article");
        View main = inflater.inflate(R.layout.article_view, container, false);
        this.arrow = (RelativeLayout) main.findViewById(R.id.arrow);
        this.scrollView = (PullToRefreshScrollView) main.findViewById(R.id.pull_refresh_scrollview);
        this.header = (ImageView) main.findViewById(R.id.header_image);
        this.title = (OswaldText) main.findViewById(R.id.title);

        return main;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so all listeners and view contents are set again each time the
        // fragment is shown.
        this.loadArticle(this.article);
    }

    private void loadArticle(Article articleToLoad) {
        // The key listener sits on the fragment's root view, so it only receives keys while that
        // view has focus.
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consuming the back key sends the user to the theme instead of the default back
                // handling. The arrow below goes through onBackPressed instead. A press comes as a
                // key-down and a key-up event; only the key-up one goes back.
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getAction() == KeyEvent.ACTION_UP)
                        callback.backToTheme();
                    return true;
                }
                return false;
            }

        });

        this.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        this.scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull from the top loads the previous article. With position 3 the shown
                // article is index 2, so index 1 is loaded and the position becomes 2. At position
                // 1 there is no previous article and nothing happens.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    if (MainActivity.currentArticlePosition > 1) {
                        article = MainActivity.articles.get(MainActivity.currentArticlePosition - 2);
                        MainActivity.currentArticlePosition--;
                        nextArticle.setText(getText(R.string.next_article_loading));
                        callback.onNextArticle(article);
                    }
                } else {
                    // A pull from the bottom loads the next article. With 5 articles and position
                    // 3, index 3 is loaded and the position becomes 4. At position 5 the last
                    // article is already shown and the pull does nothing.
                    if(MainActivity.currentArticlePosition < MainActivity.articles.size()) {
                        article = MainActivity.articles.get(MainActivity.currentArticlePosition);
                        MainActivity.currentArticlePosition++;
                        nextArticle.setText(getText(R.string.next_article_loading));
                        callback.onNextArticle(article);
                    }
                }

                // Recomputed right away so the new position limits the next pull.
                calculateScrollViewMode();
            }
        });

        scrollView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Only a bottom pull writes hints into the label; a top pull leaves the label
                // unchanged.
                if(direction == PullToRefreshBase.Mode.PULL_FROM_END) {
                    if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
                        nextArticle.setText(getActivity().getResources().getString(R.string.pull_to_refresh_pull_label));
                    } else if (state == PullToRefreshBase.State.RELEASE_TO_REFRESH) {
                        nextArticle.setText(getActivity().getResources().getString(R.string.pull_to_refresh_release_label));
                    }
                }
            }
        });

        // Set before the content is filled in, so the allowed pull directions match the current
        // position from the start.
        calculateScrollViewMode();

        // Set the header image of the detailview
        if(article.getHeaderPath()!= null && !article.getHeaderPath().equals("")) {

            // With a header path, the image is decoded from that local file and both title views
            // get the upper-cased title. Without one, the image turns INVISIBLE and so keeps its
            // space. Only the second title is set, and it gets a 30 pixel top margin.
            header.setImageBitmap(BitmapFactory.decodeFile(article.getHeaderPath()));
            ((OswaldText)getActivity().findViewById(R.id.article_title2)).setText(article.getTitle().toUpperCase());

            ((OswaldText)getActivity().findViewById(R.id.article_title)).setText(article.getTitle().toUpperCase());
        } else {
            header.setVisibility(View.INVISIBLE);

            ((OswaldText)getActivity().findViewById(R.id.article_title2)).setText(article.getTitle().toUpperCase());
            RelativeLayout.LayoutParams head_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            head_params.setMargins(0, 30, 0, 0);
            ((OswaldText) getActivity().findViewById(R.id.article_title2)).setLayoutParams(head_params);
        }

        // Set the theme of the detailview
        if(article.getTheme() != null) {
            title.setText(article.getTheme().toUpperCase());
        } else {
            // GONE removes the theme title from the layout when the article has no theme.
            title.setVisibility(View.GONE);
        }

        // Set the subtext
        HelveticaText content = (HelveticaText) getActivity().findViewById(R.id.article_subtitle);
        // The subtitle is HTML, rendered as styled text with clickable links.
        content.setText(Html.fromHtml(article.getSubtitle()));
        content.setLinksClickable(true);

        // Set youtube descr
        HelveticaText description = (HelveticaText) getActivity().findViewById(R.id.youtube_description);
        description.setText(Html.fromHtml(article.getYoutubeDescription()));

        LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.utube);
        // An empty video URL hides the whole video block, but the player WebView below is still
        // loaded.
        if(article.getYoutubeUrl().length() > 0) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }

        // Set the main body of the detailview
        WebView view = (WebView) getActivity().findViewById(R.id.content);
        // The body goes through the shared MainActivity.cssLoader, the same loader used for each
        // paragraph body.
        MainActivity.cssLoader.loadContent(view, article.getText());

        // Stored in the field so the pull listeners set above can change this label later.
        nextArticle = (HelveticaText) getActivity().findViewById(R.id.next_article_pull);

        OswaldText emailArticle = (OswaldText) getActivity().findViewById(R.id.email_article);
        emailArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current field value, which after a pull is the newly loaded article.
                callback.onSendArticle(article);
            }
        });

        OswaldText feedback = (OswaldText) getActivity().findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onButtonSelected(C.FEEDBACK);
            }
        });

        // Each paragraph becomes a collapsible entry made of a title row, a delimiter line and a
        // WebView body that starts GONE. The container is emptied first so that a later onStart
        // does not add the rows twice.
        if(article.getParagraphs().size() > 0) {
            LinearLayout c = (LinearLayout) getActivity().findViewById(R.id.ac);
            c.removeAllViews();
            View delimiter = new View(getActivity());
            delimiter.setBackgroundResource(R.drawable.line_delimiter);
            c.addView(delimiter);

            // Final so the click listener can reach this paragraph's own row.
            for (final Paragraph p : article.getParagraphs()) {
                final RelativeLayout gr = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.list_item_expand, null);
                ((OswaldText) gr.findViewById(R.id.title)).setText(p.getTitle().toUpperCase());
                ((OswaldText) gr.findViewById(R.id.title)).setTextSize(18f);
                ((OswaldText) gr.findViewById(R.id.title)).setTextColor(getActivity().getResources().getColor(R.color.home));
                c.addView(gr);
                View d = new View(getActivity());
                d.setBackgroundResource(R.drawable.line_delimiter);
                c.addView(d);

                // One WebView per paragraph body, loaded now even while hidden.
                final WebView t1 = new WebView(getActivity());
                MainActivity.cssLoader.loadContent(t1, p.getText());
                t1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                t1.setPadding(10, 10, 10, 10);
                t1.setVisibility(View.GONE);
                c.addView(t1);
                gr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap toggles only this body. Opening shows the up arrow and the
                        // date_color title, and closing restores the down arrow and the home
                        // color.
                        if (t1.getVisibility() == View.GONE) {
                            ((ImageView) gr.findViewById(R.id.exp)).setImageResource(R.drawable.arrow_up);
                            ((OswaldText) gr.findViewById(R.id.title)).setTextColor(getActivity().getResources().getColor(R.color.date_color));
                            t1.setVisibility(View.VISIBLE);
                        } else {
                            ((ImageView) gr.findViewById(R.id.exp)).setImageResource(R.drawable.arrow_down);
                            ((OswaldText) gr.findViewById(R.id.title)).setTextColor(getActivity().getResources().getColor(R.color.home));
                            t1.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        HelveticaText footer = (HelveticaText) getActivity().findViewById(R.id.footer_text);
        footer.setText(Html.fromHtml(article.getFooterText()));

        // This local shadows the nextArticle field; the pull labels keep using the field.
        OswaldText nextArticle = ((OswaldText)getActivity().findViewById(R.id.next_article));
        // Starts as the current title, then the next article's title replaces it below when a next
        // article exists.
        nextArticle.setText(article.getTitle().toUpperCase());
        LinearLayout next = (LinearLayout) getActivity().findViewById(R.id.go_to_next);
        // The teaser shows the article a bottom pull would load, at index currentArticlePosition.
        // When the last article is shown, the teaser is hidden.
        if(MainActivity.currentArticlePosition < MainActivity.articles.size()) {
            next.setVisibility(View.VISIBLE);

            ((OswaldText)getActivity().findViewById(R.id.next_article)).setText(MainActivity.articles.get(MainActivity.currentArticlePosition).getTitle().toUpperCase());
        } else {
            next.setVisibility(View.GONE);
        }

        WebView tube = (WebView) getActivity().findViewById(R.id.youtube_view);
        // JavaScript, automatic window opening, zoom and plugins are turned on, and caching is
        // off, for the video page loaded below.
        tube.getSettings().setJavaScriptEnabled(true);
        tube.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        tube.getSettings().setBuiltInZoomControls(true);
        tube.getSettings().setSupportZoom(true);
        tube.getSettings().setPluginState(WebSettings.PluginState.ON);
        tube.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        tube.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        tube.setWebChromeClient(new WebChromeClient());

        // Format template with one %s slot that receives the video id.
        String last = "<iframe class=\"youtube-player\" type=\"text/html\" width=\"320\" height=\"300\"" +
                "src=\"http://www.youtube.com/embed/%s\" frameborder=\"0\"></iframe>";

        // The video id is the text after the last slash, so a URL ending in /abc123 gives abc123.
        // Without a slash, lastIndexOf returns -1 and the whole string is used; an empty URL gives
        // an empty id.
        String videoId = article.getYoutubeUrl().substring(article.getYoutubeUrl().lastIndexOf("/") + 1);

        // API level 11 and up gets the embedded player page. Older versions get a thumbnail image
        // that links to the video page, with a play button image from the assets drawn over it.
        if(Build.VERSION.SDK_INT >= 11) {
			tube.loadData(String.format(last, videoId), "text/html", "utf-8");
		} else {
			String prevVersion="<html><body><a href='http://www.youtube.com/watch?v=%s' /><div style='position:relative; left:0; top:0;'>" +
					"<img src='http://img.youtube.com/vi/%s/0.jpg' alt='Play Video' height='300' width='320' style='position:relative; top:0; left:0;'>" +
					"<img src='file:///android_asset/youtube_play_button.png' style='position:absolute; top:135; left:135;' width='50' height='40'>" +
					"</div></a></body></html>";
			// The id fills both slots, the link and the thumbnail.
			tube.loadDataWithBaseURL(null, String.format(prevVersion, videoId, videoId), "text/html", "utf-8", null);
		}
    }

    public Article getArticle() {
        return this.article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    // Picks the pull directions from the position: above 1 means a previous article exists, and
    // below the list size means a next one exists. With 5 articles, position 1 gives
    // PULL_FROM_END, 3 gives BOTH and 5 gives PULL_FROM_START. A single article gives DISABLED.
    private void calculateScrollViewMode() {
        if (MainActivity.currentArticlePosition > 1) {
            if(MainActivity.currentArticlePosition < MainActivity.articles.size())
                this.scrollView.setMode(PullToRefreshBase.Mode.BOTH);
            else
                this.scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            if(MainActivity.currentArticlePosition < MainActivity.articles.size()) {
                this.scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            } else {
                this.scrollView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
        }
    }
}

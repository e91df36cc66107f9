/*
 * Hosts the single fragment container and drives most screen changes: fragments report user
 * actions through the implemented callbacks, and this activity swaps in the next fragment, usually
 * adding a back stack entry. On start it copies font assets and sets up the database helper. It
 * then runs a LoadingTask when today's update is not recorded, shows a blocking no-internet
 * dialog, or goes to the group picker or home. The sliding side menu is rebuilt from the database
 * whenever read state or the group changes. Each database use opens the DbTool if closed and
 * closes it afterwards. A lazily built ReflectionFragmentManager shares the container and receives
 * lifecycle, result and back events once it exists.
 */
package nl.galmefen.KNMG;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.agimind.widget.SlideHolder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.galmefen.KNMG.adapters.MenuAdapter;
import nl.galmefen.KNMG.callbacks.GeneralCallback;
import nl.galmefen.KNMG.callbacks.OnMapCreated;
import nl.galmefen.KNMG.custom.OnSwipeTouchListener;
import nl.galmefen.KNMG.db.DbTool;
import nl.galmefen.KNMG.fragments.AboutFragment;
import nl.galmefen.KNMG.fragments.AgendaFragment;
import nl.galmefen.KNMG.fragments.ArticleFragment;
import nl.galmefen.KNMG.fragments.BeginFragment;
import nl.galmefen.KNMG.fragments.EventFragment;
import nl.galmefen.KNMG.fragments.FeedbackFragment;
import nl.galmefen.KNMG.fragments.HomeFragment;
import nl.galmefen.KNMG.fragments.MapFragment;
import nl.galmefen.KNMG.fragments.MessageFragment;
import nl.galmefen.KNMG.fragments.MessagesFragment;
import nl.galmefen.KNMG.fragments.PersonalInfoFragment;
import nl.galmefen.KNMG.fragments.SearchFragment;
import nl.galmefen.KNMG.fragments.SettingsFragment;
import nl.galmefen.KNMG.fragments.SplashFragment;
import nl.galmefen.KNMG.fragments.ThemeFragment;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.ContactInfo;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.KNMG.models.Group;
import nl.galmefen.KNMG.models.Message;
import nl.galmefen.KNMG.models.Tag;
import nl.galmefen.KNMG.models.Theme;
import nl.galmefen.KNMG.tasks.LoadingTask;
import nl.galmefen.KNMG.utils.C;
import nl.galmefen.KNMG.utils.CssLoader;
import nl.galmefen.reflectionlib.IReflectionApplication;
import nl.galmefen.reflectionlib.IRefletionFragmentManagerActivity;
import nl.galmefen.reflectionlib.ISettingsCallback;
import nl.galmefen.reflectionlib.ReflectionFragmentManager;
import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;

/**
 * Every transaction in this activity targets R.id.fragment_container, so each new screen replaces
 * the previous one in that single view.
 */
public class MainActivity extends FragmentActivity implements
        GeneralCallback, OnMapCreated, IRefletionFragmentManagerActivity, ISettingsCallback {

    /**
     * Set in onCreate from the font asset and held statically, so it outlives this activity
     * instance and is shared by every reader.
     */
    public static Typeface oswald;

    /**
     * Replaced wholesale by onArticlesFound, which resets currentArticlePosition to 0 at the same
     * time.
     */
    public static List<Article> articles = new ArrayList<Article>();
    public static int currentArticlePosition = 0;
    public static int currentMessagePosition = 0;
    public static List<Message> messageList = new ArrayList<Message>();
    private SplashFragment splash;
    private HomeFragment home;
    private BeginFragment begin;
    private AgendaFragment agenda;
    private MessageFragment message;
    private ArticleFragment article;
    private MessagesFragment messages;
    private SettingsFragment settings;
    private AboutFragment about;
    private PersonalInfoFragment personal;
    private SearchFragment search;
    private FeedbackFragment feedback;
    private ThemeFragment theme;
    private EventFragment event;
    private MapFragment map;
    /**
     * Contact details read from the database in goHome and setDefaultGroupId; stays null until one
     * of those has run.
     */
    public static ContactInfo info;
    private File dir;
    private DbTool db;
    /**
     * Today as yyyy-MM-dd; compared with the stored last-update string in needsDbUpdate and handed
     * to LoadingTask.
     */
    private String date;
    /**
     * The same format five years before today, passed to LoadingTask as its second date.
     */
    private String calendarDate;
    /**
     * Backing list for the side menu, rebuilt by prepareItems: plain Strings for fixed entries and
     * headings, then Theme and Tag objects. Its index equals the ListView position minus one
     * because of the header row.
     */
    private List<Object> items;
    private ListView sliderList;
    private SlideHolder slider;
    private MenuAdapter adapter;
    public static CssLoader cssLoader;
    final int RQS_GooglePlayServices = 1;
    /**
     * Event whose location the map shows; set by onMapOptionSelected and read in onMapCreated, so
     * it must be set before the map callback arrives.
     */
    private Event selectedEvent = null;
    /**
     * Last theme opened through onThemeSelected, kept statically so backToTheme can rebuild the
     * ThemeFragment.
     */
    private static Theme curentTheme;

    /**
     * Created lazily by goToReflection, its two variants or getReflectionFragmentManager, each
     * with a menu-button callback that toggles the slider. It stays null until one of them runs,
     * which is why every lifecycle forward checks it first.
     */
    private ReflectionFragmentManager mReflectionFragmentManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the reflection manager; nothing happens if it has not been created
        // yet.
        if (mReflectionFragmentManager != null)
            mReflectionFragmentManager.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mReflectionFragmentManager != null) {
            mReflectionFragmentManager.onPostResumedActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        oswald = Typeface.createFromAsset(getAssets(), "font/Oswald-Light.otf");
        // Folder in external storage named after the package; mkdirs also creates any missing
        // parent folders.
        dir = new File(Environment.getExternalStorageDirectory() + "/nl.galmefen.KNMG/");
        if (!dir.exists())
            dir.mkdirs();
        // Both fonts are copied from assets into private app storage on every start, overwriting
        // earlier copies.
        copyFile(this, "helvetica.ttf");
        copyFile(this, "Oswald-Light.otf");
        cssLoader = new CssLoader(this);
        db = new DbTool(this);
        slider = (SlideHolder) findViewById(R.id.drawer_layout);
        slider.setOnSlideListener(new SlideHolder.OnSlideListener() {

            @Override
            public void onSlideCompleted(boolean isOpen) {
                // The shadow view is shown only while the menu is open.
                View shadow = findViewById(R.id.slider_shadow);
                if (isOpen)
                    shadow.setVisibility(View.VISIBLE);
                else
                    shadow.setVisibility(View.GONE);
            }
        });

        sliderList = (ListView) findViewById(R.id.left_drawer);
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.menu_header, sliderList, false);
        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                slider.toggle();
            }
        });

        // The header is added as not selectable, which shifts every menu item to list position
        // index + 1; onItemClick subtracts one to compensate.
        sliderList.addHeaderView(header, null, false);
        if (findViewById(R.id.fragment_container) != null) {
            // On recreation with saved state the method returns here, so the date strings, the
            // update check and the swipe and back stack listeners below are not set up in that
            // case.
            if (savedInstanceState != null)
                return;
            // Create a new Fragment to be placed in the activity layout
            splash = new SplashFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, splash).commit();
            ((IReflectionApplication) getApplication()).resetReflectionManager();
        }

        date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        Calendar c = Calendar.getInstance();
        // Moves the year back by five while month and day stay the same, so the second date opens
        // a five-year range ending today.
        c.add(c.YEAR, -5);
        calendarDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        // A due update with network runs LoadingTask, and without network the blocking dialog
        // takes over. When today's data is already stored, a saved group (non-zero id) leads home
        // and no group leads to the picker.
        if (needsDbUpdate()) {
            if (isNetworkAvailable()) {
                new LoadingTask(this, date, calendarDate, false, false).execute();
            } else {
                showNoInternetDialog();
            }
        } else {
            if (getDefaultGroupId() != 0)
                goHome();
            else
                goToBegin();
        }

        // Horizontal swipes in either direction toggle the side menu; vertical swipes are ignored.
        findViewById(R.id.fragment_container).setOnTouchListener(new OnSwipeTouchListener() {

            @Override
            public void onSwipeTop() {
            }

            @Override
            public void onSwipeRight() {
                slider.toggle();
            }

            @Override
            public void onSwipeLeft() {
                slider.toggle();
            }

            @Override
            public void onSwipeBottom() {
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
            }
        });

    }

    /**
     * Rebuilds items in a fixed order: seven navigation strings, the default group's themes, the
     * filters heading, then one merged Tag per distinct title. Every caller builds a new
     * MenuAdapter from items right afterwards, since replacing the list alone does not change the
     * ListView.
     */
    private void prepareItems() {
        items = new ArrayList<Object>();
        items.add(getString(R.string.home));
        items.add(getString(R.string.search));
        items.add(getString(R.string.messages));
        items.add(getString(R.string.settings));
        items.add(getString(R.string.agenda));
        items.add(getString(R.string.myData));
        items.add(getString(R.string.theme_overview));
        if (!db.isOpen())
            db.open();
        List<Theme> themes = db.getThemes(getDefaultGroupId());
        Map<String, List<Tag>> tags = new HashMap<String, List<Tag>>();
        for (Theme t : themes) {
            items.add(t);
            for (Tag tag : t.getTags()) {
                addTag(tags, tag);
            }
        }
        items.add(getString(R.string.filters));
        // Tags come from HashMap.values(), whose order is unspecified, so the tag entries may
        // appear in any order between rebuilds.
        items.addAll(distinctTags(tags));
        db.close();
    }

    /**
     * Groups tags by title, creating the bucket the first time a title is seen; equal titles from
     * different themes end up in one bucket.
     */
    private void addTag(Map<String, List<Tag>> tags, Tag tag) {
        List<Tag> tagsList = tags.get(tag.getTitle());
        if (tagsList == null) {
            tagsList = new ArrayList<Tag>();
            tags.put(tag.getTitle(), tagsList);
        }
        tagsList.add(tag);
    }

    /**
     * Each title becomes one new Tag taking title and colour from the first tag in its bucket and
     * the articles of all of them. Example: tag A in two themes with 2 and 3 articles yields one A
     * with 5 articles, and an article listed under both is kept twice.
     */
    private List<Tag> distinctTags(Map<String, List<Tag>> tags) {
        List<Tag> result = new ArrayList<Tag>();
        for (List<Tag> tagList : tags.values()) {
            Tag tag = new Tag();
            tag.setTitle(tagList.get(0).getTitle());
            tag.setColor(tagList.get(0).getColor());
            tag.setArticles(new ArrayList<Article>());
            for (Tag t : tagList)
                tag.getArticles().addAll(t.getArticles());
            result.add(tag);
        }
        return result;
    }

    /**
     * The group picker gets all groups from the database and is placed with a plain replace,
     * without a back stack entry.
     */
    protected void goToBegin() {
        if (!db.isOpen())
            db.open();
        begin = new BeginFragment(db.getGroups());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, begin).commit();
        db.close();
    }

    /**
     * Pops the top entry when it carries HomeFragment's class name, then rebuilds the menu and
     * reinstalls the click handler. Unread messages are counted by scanning for read == 0, and
     * unread events come from DbTool.
     */
    private void goHome() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0
                && getSupportFragmentManager()
                .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
                .getName().equals(HomeFragment.class.getName()))
            getSupportFragmentManager().popBackStack();
        prepareItems();
        int count = 0;
        if (!db.isOpen())
            db.open();
        info = db.getContactInfo();
        for (Message m : db.getMessages())
            if (m.getRead() == 0)
                count++;
        int events = db.getUnreadEventsCount();
        db.close();

        adapter = new MenuAdapter(this, R.layout.menu_item, items, count, events);
        sliderList.setAdapter(adapter);
        sliderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // pos counts the header as 0, so menu item 0 arrives as pos 1.
                Object selectedItem = items.get(pos - 1);
                // Fixed entries are matched by comparing with the localized resource strings; the
                // theme overview and filters headings do nothing when tapped.
                if (selectedItem instanceof String) {
                    String s = (String) selectedItem;
                    if (s.equals(getString(R.string.home))) {
                        goHome();
                        slider.toggle();
                    } else if (s.equals(getString(R.string.search))) {
                        goToSearch();
                        slider.toggle();
                    } else if (s.equals(getString(R.string.messages))) {
                        goMessages();
                        slider.toggle();
                    } else if (s.equals(getString(R.string.settings))) {
                        goToSettings();
                        slider.toggle();
                    } else if (s.equals(getString(R.string.agenda))) {
                        goAgenda();
                        slider.toggle();
                    } else if (s.equals(getString(R.string.myData))) {
                        goToReflection();
                        slider.toggle();
                    } else if (s.equals(getString(R.string.theme_overview))) {

                    } else if (s.equals(getString(R.string.filters))) {

                    }
                } else if (selectedItem instanceof Tag) {
                    // A tapped tag is shown through a new Theme that holds only that merged tag
                    // and an empty intro text, then opened like any theme.
                    Theme custom = new Theme();
                    List<Tag> cTags = new ArrayList<Tag>();
                    cTags.add((Tag) selectedItem);
                    custom.setTags(cTags);
                    custom.setIntroText("");
                    onThemeSelected(custom);
                    slider.toggle();
                } else {
                    // Anything that is neither a String nor a Tag is taken to be a Theme.
                    onThemeSelected((Theme) selectedItem);
                    slider.toggle();
                }
            }
        });
        // goToBegin commits the group picker, and the replace just below puts HomeFragment in its
        // place; neither transaction adds a back stack entry.
        goToBegin();
        home = new HomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, home).commit();
    }

    /**
     * Loads the calendar while the database is open and pushes the agenda, naming the back stack
     * entry after the fragment class as the other screens do.
     */
    private void goAgenda() {
        if (!db.isOpen())
            db.open();
        agenda = new AgendaFragment(db.getCalendar());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, agenda)
                .addToBackStack(AgendaFragment.class.getName()).commit();
        db.close();
    }

    private void goMessages() {
        if (!db.isOpen())
            db.open();
        messages = new MessagesFragment(db.getMessages());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, messages)
                .addToBackStack(MessagesFragment.class.getName()).commit();
        db.close();
    }

    private void goToSettings() {
        settings = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settings)
                .addToBackStack(SettingsFragment.class.getName()).commit();
    }

    private void goToAbout() {
        if (!db.isOpen())
            db.open();
        // The about text is the formatted page content that the database returns for the
        // about_query string.
        about = new AboutFragment(db.getFormattedPageContent(getString(R.string.about_query)));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, about)
                .addToBackStack(AboutFragment.class.getName()).commit();
        db.close();
    }

    private void goToFeedback() {
        feedback = new FeedbackFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, feedback)
                .addToBackStack(FeedbackFragment.class.getName()).commit();
    }

    private void goToPersonal() {
        if (!db.isOpen())
            db.open();
        personal = new PersonalInfoFragment(db.getGroups());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, personal)
                .addToBackStack(PersonalInfoFragment.class.getName()).commit();
        db.close();
    }

    private void goToMessage(Message m) {
        message = new MessageFragment(m);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, message)
                .addToBackStack(MessageFragment.class.getName()).commit();
    }

    /**
     * Needs at least one back stack entry, since it reads the entry at count - 1. When that entry
     * is a message it is popped first, so stepping through messages swaps the open one instead of
     * stacking entries, and Back leads to whatever was under the first message.
     */
    private void goToNextMessage(Message m) {
        if (getSupportFragmentManager()
                .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName()
                .equals(MessageFragment.class.getName()))
            getSupportFragmentManager().popBackStack();
        message = new MessageFragment(m);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, message)
                .addToBackStack(MessageFragment.class.getName()).commit();
    }

    private void goToArticle(Article a) {
        article = new ArticleFragment(a);
        // Calling addToBackStack before replace builds the same transaction as the order used
        // elsewhere.
        getSupportFragmentManager().beginTransaction().addToBackStack(ArticleFragment.class.getName())
                .replace(R.id.fragment_container, article).commit();
    }

    /**
     * Same swap-in-place scheme as goToNextMessage, keyed on ArticleFragment's class name, with
     * the same need for a non-empty back stack.
     */
    private void goToNextArticle(Article a) {
        if (getSupportFragmentManager()
                .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName()
                .equals(ArticleFragment.class.getName()))
            getSupportFragmentManager().popBackStack();
        article = new ArticleFragment(a);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, article)
                .addToBackStack(ArticleFragment.class.getName()).commit();
    }

    private void goToSearch() {
        search = new SearchFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, search)
                .addToBackStack(SearchFragment.class.getName()).commit();
    }

    /**
     * Creates the manager on first use, then asks it to start its flow in the shared container.
     */
    private void goToReflection() {
        if (mReflectionFragmentManager == null) {
            mReflectionFragmentManager =
                    new ReflectionFragmentManager(this, getSupportFragmentManager(),
                            R.id.fragment_container,
                            new ReflectionBaseFragment.MainMenuButtonCallback() {
                                @Override
                                public void onMenuButtonPressed() {
                                    MainActivity.this.toggleMenu();
                                }
                            });
        }
        mReflectionFragmentManager.start();
    }

    /**
     * Same lazy creation as goToReflection, but goes straight to the manager's synchronisation
     * settings entry.
     */
    private void goToReflectionSynchronisation() {
        if (mReflectionFragmentManager == null) {
            mReflectionFragmentManager =
                    new ReflectionFragmentManager(this, getSupportFragmentManager(),
                            R.id.fragment_container,
                            new ReflectionBaseFragment.MainMenuButtonCallback() {
                                @Override
                                public void onMenuButtonPressed() {
                                    MainActivity.this.toggleMenu();
                                }
                            });
        }
        mReflectionFragmentManager.onSettingsMainSynchronisationSelected();
    }

    /**
     * Same lazy creation again, going to the manager's about entry.
     */
    private void goToReflectionAbout() {
        if (mReflectionFragmentManager == null) {
            mReflectionFragmentManager =
                    new ReflectionFragmentManager(this, getSupportFragmentManager(),
                            R.id.fragment_container,
                            new ReflectionBaseFragment.MainMenuButtonCallback() {
                                @Override
                                public void onMenuButtonPressed() {
                                    MainActivity.this.toggleMenu();
                                }
                            });
        }
        mReflectionFragmentManager.onSettingsMainAboutSelected();
    }

    private void goToEvent(Event e) {
        event = new EventFragment(e);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, event)
                .addToBackStack(EventFragment.class.getName()).commit();
    }

    @Override
    public void onButtonSelected(int number) {
        // Button codes sent by the fragments
        switch (number) {
            case C.REFLECTIEAPP:
                goToReflection();
                break;
            case C.MESSAGES:
                goMessages();
                break;
            case C.SETTINGS:
                goToSettings();
                break;
            case C.AGENDA:
                goAgenda();
                break;
            case C.SETTINGS_PERSONAL:
                goToPersonal();
                break;
            // SETTINGS_FEEDBACK and FEEDBACK lead to the same screen; codes not listed fall to
            // default and do nothing.
            case C.SETTINGS_FEEDBACK:
                goToFeedback();
                break;
            case C.SETTINGS_ABOUT:
                goToAbout();
                break;
            case C.FEEDBACK:
                goToFeedback();
                break;
            case C.SETTINGS_SYNCHRONISATION:
                goToReflectionSynchronisation();
                break;
            case C.SETTINGS_RAPP_IT_ABOUT:
                goToReflectionAbout();
                break;
            default:
                break;
        }
    }

    @Override
    public void onGroupsLoaded() {
    }

    @Override
    public void onGroupThemesLoaded(int groupId) {

    }

    /**
     * Remembers the theme statically for backToTheme before opening it.
     */
    @Override
    public void onThemeSelected(Theme t) {
        if (!db.isOpen())
            db.open();
        MainActivity.curentTheme = t;
        goToTheme(t);
        db.close();
    }

    private void goToTheme(Theme t) {
        theme = new ThemeFragment(t);
        // The "theme" tag lets the fragment be found later with findFragmentByTag.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, theme, "theme")
                .addToBackStack(ThemeFragment.class.getName()).commit();
    }

    @Override
    public void onCalendarLoaded(nl.galmefen.KNMG.models.Calendar calendar) {
    }

    /**
     * Saving the group already rebuilds the menu; goHome then rebuilds it again and shows the home
     * screen.
     */
    @Override
    public void onGroupSelected(Group g) {
        setDefaultGroupId(g.getId());
        goHome();
    }

    @Override
    public void onMessagesLoaded() {
        goMessages();
    }

    @Override
    public void onThemeLoaded(int remoteId, int groupId) {
    }

    @Override
    public void toggleMenu() {
        slider.toggle();
    }

    /**
     * An update is due unless the date stored under LAST_SUCCESSFUL_UPDATE_DATE equals today's
     * string; a missing value (null) also counts as due. These prefs live in a named file,
     * separate from the activity preferences used by getDefaultGroupId.
     */
    private boolean needsDbUpdate() {
        String lastUpdateDate = getSharedPreferences("APPLICATION_PREFS", MODE_PRIVATE).getString(
                "LAST_SUCCESSFUL_UPDATE_DATE", null);
        if (lastUpdateDate != null && lastUpdateDate.equals(date)) {
            return false;
        } else
            return true;
    }

    /**
     * True only when no calendar update was ever recorded and there is no network; this is what
     * keeps the no-internet dialog coming back.
     */
    private boolean cantGoOn() {
        if (!db.isOpen())
            db.open();
        boolean result = false;
        if (db.getLastCalendarUpdate() == null && !isNetworkAvailable())
            result = true;
        db.close();
        return result;
    }

    /**
     * Marks the message read in memory and in the database, rebuilds the menu with fresh counts,
     * then shows it. add pushes a new entry; otherwise goToNextMessage swaps the open message
     * entry.
     */
    @Override
    public void onMessageRead(Message m, boolean add) {
        m.setRead(1);
        if (!db.isOpen())
            db.open();
        db.markMessageAsRead(m);
        int unread = db.getUnreadMessagesCount();
        int events = db.getUnreadEventsCount();
        db.close();
        prepareItems();
        adapter = new MenuAdapter(this, R.layout.menu_item, items, unread, events);
        sliderList.setAdapter(adapter);
        if (add)
            goToMessage(m);
        else
            goToNextMessage(m);
    }

    /**
     * After the delete is stored and the menu rebuilt, two back stack entries are popped and a
     * fresh message list, read from the database again, is pushed. A pop on an empty back stack
     * does nothing.
     */
    @Override
    public void onMessageDelete(Message message) {
        message.setDeleted(1);
        if (!db.isOpen())
            db.open();
        db.markMessageAsDeleted(message);
        int unread = db.getUnreadMessagesCount();
        int events = db.getUnreadEventsCount();
        db.close();
        prepareItems();
        adapter = new MenuAdapter(this, R.layout.menu_item, items, unread, events);
        sliderList.setAdapter(adapter);
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().popBackStack();
        goMessages();
    }

    /**
     * Same flow as onMessageRead for articles; the menu still gets the unread message and event
     * counts, as everywhere else.
     */
    @Override
    public void onArticleRead(Article a, boolean add) {
        a.setRead(1);
        if (!db.isOpen())
            db.open();
        db.markArticleAsRead(a);
        int unread = db.getUnreadMessagesCount();
        int events = db.getUnreadEventsCount();
        db.close();
        prepareItems();
        adapter = new MenuAdapter(this, R.layout.menu_item, items, unread, events);
        sliderList.setAdapter(adapter);
        if (add)
            goToArticle(a);
        else
            goToNextArticle(a);
    }

    /**
     * Marks the event read before counting, so the events figure in the rebuilt menu already
     * excludes it, then pushes the event screen.
     */
    @Override
    public void onEventSelected(Event e) {
        e.setRead(1);
        if (!db.isOpen())
            db.open();
        db.markEventAsRead(e);
        int unread = db.getUnreadMessagesCount();
        int events = db.getUnreadEventsCount();
        db.close();
        prepareItems();
        adapter = new MenuAdapter(this, R.layout.menu_item, items, unread, events);
        sliderList.setAdapter(adapter);
        goToEvent(e);
    }

    /**
     * Activity-private preferences; 0 is the no-group value that sends users to the group picker.
     */
    public int getDefaultGroupId() {
        return getPreferences(MODE_PRIVATE).getInt("default_group", 0);
    }

    /**
     * commit writes synchronously, so the new id is in place when prepareItems reads it just
     * after.
     */
    public void setDefaultGroupId(int id) {
        getPreferences(MODE_PRIVATE).edit().putInt("default_group", id).commit();
        prepareItems();
        int count = 0;
        if (!db.isOpen())
            db.open();
        info = db.getContactInfo();
        for (Message m : db.getMessages())
            if (m.getRead() == 0)
                count++;
        int events = db.getUnreadEventsCount();
        db.close();
        adapter = new MenuAdapter(this, R.layout.menu_item, items, count, events);
        sliderList.setAdapter(adapter);
    }

    /**
     * Returns null when unset, unlike the name and email getters, which fall back to an empty
     * string.
     */
    public String getGender() {
        return getPreferences(MODE_PRIVATE).getString("gender", null);
    }

    public void setGender(String gender) {
        getPreferences(MODE_PRIVATE).edit().putString("gender", gender).commit();
    }

    public String getFirstName() {
        return getPreferences(MODE_PRIVATE).getString("first_name", "");
    }

    public void setFirstName(String firstName) {
        getPreferences(MODE_PRIVATE).edit().putString("first_name", firstName).commit();
    }

    public String getLastName() {
        return getPreferences(MODE_PRIVATE).getString("last_name", "");
    }

    public void setLastName(String lastName) {
        getPreferences(MODE_PRIVATE).edit().putString("last_name", lastName).commit();
    }

    public String getEmail() {
        return getPreferences(MODE_PRIVATE).getString("email", "");
    }

    public void setEmail(String email) {
        getPreferences(MODE_PRIVATE).edit().putString("email", email).commit();
    }

    /**
     * Counts any active network as available; whether it is actually connected is not checked.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean result = activeNetworkInfo != null;
        return result;
    }

    public void showNoInternetDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.internet_dialog_title));
        alertDialogBuilder.setMessage(getString(R.string.internet_dialog_message)).setCancelable(false)
                .setPositiveButton(getString(R.string.internet_dialo_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The dialog cannot be cancelled, so it keeps coming back every 5000 ms
                        // until cantGoOn turns false. Then a due update runs as in onCreate when the
                        // network is back; otherwise the app carries on with the data it has.
                        if (cantGoOn()) {
                            // The Handler is created on the UI thread, so the dialog is shown
                            // again there after 5000 ms.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    showNoInternetDialog();
                                }
                            }, 5000);
                        } else if (needsDbUpdate() && isNetworkAvailable()) {
                            new LoadingTask(MainActivity.this, date, calendarDate, false, false).execute();
                        } else {
                            if (getDefaultGroupId() != 0)
                                goHome();
                            else
                                goToBegin();
                        }
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Scales by horizontal physical density (xdpi) over the 160 dpi baseline. Example: xdpi 320
     * and dp 10 give 10 * 2.0 = 20 px, rounded to the nearest int.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Reads selectedEvent, so onMapOptionSelected must have run first. Places one marker titled
     * with the event's location and moves the camera there at the event's stored zoom.
     */
    @Override
    public void onMapCreated(GoogleMap map) {
        Log.e("Lat: ", "" + selectedEvent.getLocationCoordinates().getLatitude());
        Log.e("Lon: ", "" + selectedEvent.getLocationCoordinates().getLongitude());
        Log.e("Zoom: ", "" + selectedEvent.getLocationCoordinates().getZoom());
        LatLng currentPosition = new LatLng(selectedEvent.getLocationCoordinates().getLatitude(), selectedEvent.getLocationCoordinates().getLongitude());
        Log.e("Current position", "lat:" + currentPosition.latitude + " lon: " + currentPosition.longitude);
        map.addMarker(new MarkerOptions().position(currentPosition).title(selectedEvent.getLocation()));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, selectedEvent.getLocationCoordinates().getZoom()));
    }

    /**
     * Passes the activity's launch extras as the map fragment's arguments; the back stack entry is
     * named with the app name instead of a class name.
     */
    @Override
    public void onMapOptionSelected(Event e) {
        selectedEvent = e;
        map = new MapFragment();
        map.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, map)
                .addToBackStack(getString(R.string.app_name)).commit();
    }

    /**
     * Builds a mailto URI with toEmail as recipient, name as subject and the sender's email, a
     * newline and the text as body. Each part goes through Uri.encode, so characters such as &, ?
     * or spaces cannot break the query.
     */
    @Override
    public void onSendPressed(String name, String email, String text, String toEmail) {
        Intent send = new Intent(Intent.ACTION_SENDTO);
        String uriText;

        send.setType("message/rfc822");
        uriText = "mailto:" + Uri.encode(toEmail) +
                "?subject=" + Uri.encode(name) +
                "&body=" + Uri.encode(email + "\n" + text);

        Uri uri = Uri.parse(uriText);

        send.setData(uri);
        startActivity(Intent.createChooser(send, "Send mail..."));
    }

    @Override
    public void onSendArticle(Article a) {
        // Shares the article as text formatted from mailing_article with the full name and the
        // article's mail link; with no names stored, the name part is a single space.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.mailing_article), getFirstName() + " " + getLastName(), a.getMailToUrl()));
        startActivity(Intent.createChooser(i, "Send mail..."));
    }

    /**
     * Copies an asset into app-private storage under the same name, and MODE_PRIVATE truncates any
     * earlier file. Reads in 1024-byte chunks until read returns -1; returns true on success and
     * false after logging any exception.
     */
    private boolean copyFile(Context context, String fileName) {
        boolean status = false;
        try {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            InputStream in = context.getAssets().open(fileName);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", e.getMessage(), e);
            status = false;
        }
        return status;
    }

    /**
     * Stores the read mark and rebuilds the menu; onArticleRead then repeats both and swaps the
     * open article entry for this one.
     */
    @Override
    public void onNextArticle(Article a) {
        if (!db.isOpen())
            db.open();
        db.markArticleAsRead(a);
        int unread = db.getUnreadMessagesCount();
        int events = db.getUnreadEventsCount();
        db.close();
        prepareItems();
        adapter = new MenuAdapter(this, R.layout.menu_item, items, unread, events);
        sliderList.setAdapter(adapter);
        onArticleRead(a, false);
    }

    @Override
    public void backToTheme() {
        goToTheme(curentTheme);
    }

    /**
     * Replaces the shared article list, resets the position to 0 and opens the selected article as
     * a new back stack entry.
     */
    @Override
    public void onArticlesFound(List<Article> as, Article selected) {
        articles = as;
        currentArticlePosition = 0;
        onArticleRead(selected, true);
    }

    @Override
    public void onBackPressed() {
        // Back is only passed on when the reflection manager allows it
        if (mReflectionFragmentManager == null || mReflectionFragmentManager.canGoBack())
            super.onBackPressed();
    }

    @Override
    public void onGoToReflectionApp() {
        goToReflection();
    }

    @Override
    public void onGoToSearch() { goToSearch(); }

    /**
     * Same sequence as onNextArticle for messages, ending in onMessageRead with add false, which
     * replaces the open message entry.
     */
    @Override
    public void onNextMessage(Message m) {
        if (!db.isOpen())
            db.open();
        db.markMessageAsRead(m);
        int unread = db.getUnreadMessagesCount();
        int events = db.getUnreadEventsCount();
        db.close();
        prepareItems();
        adapter = new MenuAdapter(this, R.layout.menu_item, items, unread, events);
        sliderList.setAdapter(adapter);
        onMessageRead(m, false);

    }

    /**
     * Picks the first screen once loading ends: no saved group (0) leads to the group picker,
     * otherwise home.
     */
    @Override
    public void onAllDataLoaded() {
        if (getDefaultGroupId() == 0)
            goToBegin();
        else
            goHome();
    }

    /**
     * If the manager's onResume returns false, its flow is restarted through goToReflection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mReflectionFragmentManager != null) {
            if (!mReflectionFragmentManager.onResume()) {
                goToReflection();
            }
        }
    }

    @Override
    protected void onPause() {
        // The manager is paused before the activity's own onPause runs.
        if (mReflectionFragmentManager != null) {
            mReflectionFragmentManager.onPause();
        }
        super.onPause();
    }

    /**
     * Same lazy creation as the goToReflection helpers, so every caller gets the one shared
     * instance.
     */
    @Override
    public ReflectionFragmentManager getReflectionFragmentManager() {
        if (mReflectionFragmentManager == null) {
            mReflectionFragmentManager =
                    new ReflectionFragmentManager(this, getSupportFragmentManager(),
                            R.id.fragment_container,
                            new ReflectionBaseFragment.MainMenuButtonCallback() {
                                @Override
                                public void onMenuButtonPressed() {
                                    MainActivity.this.toggleMenu();
                                }
                            });
        }
        return mReflectionFragmentManager;
    }

    @Override
    public void onOpenSettings() {
        goToSettings();
    }

}

package nl.galmefen.KNMG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.galmefen.KNMG.db.DbTool;
import nl.galmefen.KNMG.fragments.AgendaFragment;
import nl.galmefen.KNMG.fragments.ArticleFragment;
import nl.galmefen.KNMG.fragments.BeginFragment;
import nl.galmefen.KNMG.fragments.EventFragment;
import nl.galmefen.KNMG.fragments.HomeFragment;
import nl.galmefen.KNMG.fragments.MessagesFragment;
import nl.galmefen.KNMG.fragments.SearchFragment;
import nl.galmefen.KNMG.fragments.SettingsFragment;
import nl.galmefen.KNMG.fragments.ThemeFragment;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.KNMG.models.Group;
import nl.galmefen.KNMG.models.Theme;
import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

/** Jobs A1 to A7 (first start, group, Home, side menu, theme, article, search) and their rules. */
public class ContentJobsTest extends AppTestBase {

    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    // A1: the first start loads everything into the database, records the date and shows Begin.
    @Test
    public void firstStartLoadsContentAndShowsBegin() {
        startApp();
        assertTrue(shown() instanceof BeginFragment);
        assertEquals(TODAY, activity.getSharedPreferences("APPLICATION_PREFS", Context.MODE_PRIVATE)
                .getString("LAST_SUCCESSFUL_UPDATE_DATE", null));
        DbTool db = db();
        List<Group> groups = db.getGroups();
        assertEquals(Arrays.asList("AIOS", "Opleider"), Arrays.asList(groups.get(0).getTitle(), groups.get(1).getTitle()));
        List<Theme> themes = db.getThemes(groups.get(0).getId());
        assertEquals(Arrays.asList("Beroepshouding", "Communicatie"), titles(themes));
        Article a = themes.get(0).getTags().get(0).getArticles().get(0);
        assertEquals("Een lastig gesprek", a.getTitle());
        assertEquals(2, a.getParagraphs().size());
        assertEquals(new File("stubs/data/content/media/header.png").length(), new File(a.getHeaderPath()).length());
        assertEquals(2, db.getThemes(groups.get(1).getId()).size());
        List<Event> events = db.getCalendar().getEvents();
        assertEquals(4, events.size());
        assertEquals(51.9244, events.get(2).getLocationCoordinates().getLatitude(), 1e-6);
        assertEquals(3, db.getMessages().size());
        assertTrue(db.getFormattedPageContent("Over").contains("artsen in opleiding"));
        assertEquals("feedback@example.org", db.getContactInfo().getFeedbackEmail());
    }

    // A1, the harmless mistake: no network on the first start asks for one, and asks again; once the
    // network is back, the retry loads the content and shows Begin with the groups.
    @Test
    public void firstStartWithoutNetworkShowsNoInternetDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        noNetwork();
        startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.internet_dialog_title), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(shown() instanceof BeginFragment || shown() instanceof HomeFragment);
        assertEquals(0, db().getGroups().size());
        shadowOf(cm).setActiveNetworkInfo(network);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown() instanceof BeginFragment);
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.groups)).getChildCount());
    }

    // Issue 7 slip 1: a second start on the same day reloads nothing and needs no network.
    @Test
    public void secondStartSameDayNeitherReloadsNorAsksForNetwork() throws Exception {
        toHome();
        addMessage("Tweede bericht");
        startApp();
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(3, db().getMessages().size());
        noNetwork();
        startApp();
        assertTrue(shown() instanceof HomeFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // A2: tapping a group stores it as the default group and opens Home.
    @Test
    public void choosingGroupStoresItAndOpensHome() {
        startApp();
        // recreated, and then left and come back to, Begin lists each group once
        recreate();
        controller.pause().stop().restart().start().resume();
        LinearLayout rows = view(R.id.groups);
        assertEquals(5, rows.getChildCount());
        assertEquals("OPLEIDER", ((TextView) rows.getChildAt(3).findViewById(R.id.user_type)).getText().toString());
        rows.getChildAt(3).performClick();
        idle();
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(db().getGroups().get(1).getId(), activity.getDefaultGroupId());
        assertEquals(Arrays.asList("ZOEKEN", "BEROEPSHOUDING", "BEGELEIDING", "MYDATA"), rows(R.id.options, 0));
    }

    // A3: Home rows, counters and buttons; the refresh button reloads behind a progress dialog.
    @Test
    public void homeShowsRowsCountersButtonsAndRefreshes() throws Exception {
        toHome();
        assertEquals(Arrays.asList("ZOEKEN", "BEROEPSHOUDING", "COMMUNICATIE", "MYDATA"), rows(R.id.options, 0));
        assertEquals("3", text(R.id.messages));
        assertEquals("2", text(R.id.agenda));
        int[] buttons = {R.id.agenda, R.id.messages, R.id.settings};
        Class<?>[] screens = {AgendaFragment.class, MessagesFragment.class, SettingsFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue(screens[i].isInstance(shown()));
            back();
        }
        addMessage("Nieuw bericht");
        click(R.id.main_menu_refresh);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertTrue(shown() instanceof HomeFragment);
        assertEquals("4", text(R.id.messages));
    }

    // A4: header and swipes toggle the menu; its rows in order; each row opens its screen.
    @Test
    public void sideMenuTogglesAndItsRowsOpenTheirScreens() {
        toHome();
        View drawer = view(R.id.left_drawer);
        menu().getAdapter().getView(0, null, menu()).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.slider_shadow).getVisibility());
        swipe(300);
        assertEquals(View.GONE, drawer.getVisibility());
        swipe(-300);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        List<String> rows = rows(R.id.left_drawer, 1);
        assertEquals(Arrays.asList("Home", "Zoeken", "Berichten", "Instellingen", "Agenda", "myData", "Thema's",
                "BEROEPSHOUDING", "COMMUNICATIE", "Filters"), rows.subList(0, 10));
        List<String> tags = new ArrayList<>(rows.subList(10, rows.size()));
        Collections.sort(tags);
        assertEquals(Arrays.asList("ACHTERGROND", "CASUS", "WETGEVING"), tags);
        String[] labels = {"Zoeken", "Berichten", "Instellingen", "Agenda", "Home", "COMMUNICATIE", "myData"};
        Class<?>[] screens = {SearchFragment.class, MessagesFragment.class, SettingsFragment.class, AgendaFragment.class,
                HomeFragment.class, ThemeFragment.class, ReflectionBaseFragment.class};
        for (int i = 0; i < labels.length; i++) {
            tapMenu(labels[i]);
            assertTrue(labels[i] + ": " + shown(), screens[i].isInstance(shown()));
        }
    }

    // A4 rules: a tag title shared by two themes is one row counting both themes' unread
    // articles; unread badges; reading an article lowers its theme's and its tag's badge.
    @Test
    public void menuMergesTagsByTitleAndBadgesFollowReading() {
        toHome();
        String[] rows = {"Berichten", "Agenda", "BEROEPSHOUDING", "COMMUNICATIE", "CASUS", "WETGEVING"};
        assertEquals(Arrays.asList("3", "2", "3", "2", "3", "1"), badges(rows));
        tap(R.id.options, 2);
        tap(R.id.articles_list, 2);
        assertTrue(shown() instanceof ArticleFragment);
        assertEquals(Arrays.asList("3", "2", "3", "1", "2", "1"), badges(rows));
    }

    // A5: a theme lists each tag as a section row followed by its articles newest first; a tag
    // from the menu is shown the same way; tapping an article opens it.
    @Test
    public void themeListsTagsWithArticlesNewestFirst() {
        toHome();
        tap(R.id.options, 1);
        assertEquals("BEROEPSHOUDING", text(R.id.title));
        assertEquals(Arrays.asList("CASUS", "FOUTEN MELDEN", "EEN LASTIG GESPREK", "ACHTERGROND", "DE GEDRAGSREGELS"),
                rows(R.id.articles_list, 1));
        tapMenu("CASUS");
        // recreated, the theme lists the same rows
        recreate();
        assertEquals(Arrays.asList("CASUS", "SLECHT NIEUWS BRENGEN", "FOUTEN MELDEN", "EEN LASTIG GESPREK"),
                rows(R.id.articles_list, 1));
        tap(R.id.articles_list, 2);
        assertEquals("SLECHT NIEUWS BRENGEN", text(R.id.article_title2));
    }

    // A6: the article's parts; opening marks it read; e-mail sends the mailing text; back key
    // returns to the theme.
    @Test
    public void articleShowsMarksReadMailsAndGoesBack() {
        toHome();
        tap(R.id.options, 1);
        tap(R.id.articles_list, 3);
        // recreated, the article shows again with its place in the theme
        recreate();
        assertEquals("EEN LASTIG GESPREK", text(R.id.article_title2));
        assertEquals("BEROEPSHOUDING", text(R.id.title));
        assertEquals(View.VISIBLE, view(R.id.utube).getVisibility());
        assertEquals("Casus 1", text(R.id.footer_text));
        assertEquals("DE GEDRAGSREGELS", text(R.id.next_article));
        LinearLayout paragraphs = view(R.id.ac);
        assertEquals(7, paragraphs.getChildCount());
        paragraphs.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, paragraphs.getChildAt(3).getVisibility());
        int read = 0;
        for (Article a : db().searchArticles("lastig"))
            read += a.getRead();
        assertEquals(1, read);
        activity.findViewById(R.id.email_article).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.example.org/artikel/301"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(shown() instanceof ThemeFragment);
        assertEquals("BEROEPSHOUDING", text(R.id.title));
    }

    // A6, issue 7 slip 3: with two tags, pulling for the previous article from the first article
    // of the second tag shows the last article of the first tag, and pulling for the next one
    // comes back.
    @Test
    public void pullingFromSecondTagGivesPreviousAndNextArticle() {
        toHome();
        tap(R.id.options, 1);
        tap(R.id.articles_list, 5);
        assertEquals("DE GEDRAGSREGELS", text(R.id.article_title2));
        pull(scrollView(), 800);
        assertEquals("EEN LASTIG GESPREK", text(R.id.article_title2));
        assertEquals("DE GEDRAGSREGELS", text(R.id.next_article));
        pull(scrollView(), -800);
        assertEquals("DE GEDRAGSREGELS", text(R.id.article_title2));
    }

    // A7: typing lists matching articles (title or text) and events once each with the count;
    // the clear button empties it; tapping opens the article or the event.
    @Test
    public void searchListsMatchesOnceAndOpensThem() {
        toHome();
        tap(R.id.options, 0);
        EditText field = view(R.id.search_field);
        field.setText("regels");
        assertEquals(Arrays.asList("DE GEDRAGSREGELS"), rows(R.id.result_list, 0));
        field.setText("fouten");
        assertEquals(activity.getString(R.string.results_found, 2), text(R.id.results));
        assertEquals(Arrays.asList("FOUTEN MELDEN", "AVOND OVER FOUTEN"), rows(R.id.result_list, 0));
        activity.findViewById(R.id.clear_text_button).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(0, ((ListView) view(R.id.result_list)).getAdapter().getCount());
        field.setText("fouten");
        tap(R.id.result_list, 1);
        assertTrue(shown() instanceof EventFragment);
        back();
        tap(R.id.result_list, 0);
        assertEquals("FOUTEN MELDEN", text(R.id.article_title2));
    }

    // A7, issue 7 slip 4: the found articles become the article list from its start, and a
    // second tap in the same results hands each one on once.
    @Test
    public void searchResultsBecomeTheArticleList() throws Exception {
        File themes = new File(contentDir, "themes.json");
        write("themes.json", new String(Files.readAllBytes(themes.toPath()), "UTF-8").replace("[11, 12]", "[11]"));
        toHome();
        tap(R.id.options, 1);
        tap(R.id.articles_list, 5);
        tapMenu("Zoeken");
        ((EditText) view(R.id.search_field)).setText("gesprek");
        assertEquals(Arrays.asList("EEN LASTIG GESPREK", "HET VOORTGANGSGESPREK", "CURSUS COMMUNICATIE"), rows(R.id.result_list, 0));
        tap(R.id.result_list, 0);
        assertEquals(View.VISIBLE, view(R.id.go_to_next).getVisibility());
        assertEquals("HET VOORTGANGSGESPREK", text(R.id.next_article));
        pull(scrollView(), -800);
        assertEquals("HET VOORTGANGSGESPREK", text(R.id.article_title2));
        back();
        tap(R.id.result_list, 1);
        assertEquals(Arrays.asList("Een lastig gesprek"), titles(MainActivity.articles));
        assertEquals("EEN LASTIG GESPREK", text(R.id.next_article));
    }

    private void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private void addMessage(String title) throws Exception {
        File f = new File(contentDir, "messages.json");
        String json = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
        json = json.substring(0, json.length() - 1) + ", {\"Title\": \"" + title + "\", \"MessageText\": \"<p>Tekst.</p>\","
                + " \"HeaderImage\": \"\", \"CreateDate\": \"{today-1}T09:00:00\", \"UpdateDate\": \"{today-1}T09:00:00\"}]";
        write("messages.json", json);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private ListView menu() {
        return view(R.id.left_drawer);
    }

    /** The titles of a list's rows from position from on. */
    private List<String> rows(int listId, int from) {
        ListView list = view(listId);
        List<String> result = new ArrayList<>();
        for (int i = from; i < list.getAdapter().getCount(); i++)
            result.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return result;
    }

    private void tapMenu(String title) {
        tap(R.id.left_drawer, rows(R.id.left_drawer, 1).indexOf(title) + 1);
    }

    /** The unread badges of the menu rows with these titles ("" where none shows). */
    private List<String> badges(String... titles) {
        List<String> result = new ArrayList<>();
        for (String title : titles) {
            int position = rows(R.id.left_drawer, 1).indexOf(title) + 1;
            TextView badge = menu().getAdapter().getView(position, null, menu()).findViewById(R.id.new_items);
            result.add(badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "");
        }
        return result;
    }

    private void swipe(float dx) {
        View container = view(R.id.fragment_container);
        View.OnTouchListener listener = shadowOf(container).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        float x = 400;
        listener.onTouch(container, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        listener.onTouch(container, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 200, 0));
        listener.onTouch(container, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 200, 0));
    }

    private static List<String> titles(List<?> items) {
        List<String> result = new ArrayList<>();
        for (Object o : items)
            result.add(o instanceof Theme ? ((Theme) o).getTitle() : ((Article) o).getTitle());
        return result;
    }
}

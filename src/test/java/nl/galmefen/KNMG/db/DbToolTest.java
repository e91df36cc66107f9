/*
 * Tests DbTool queries against content the app loads itself. The @Before step writes JSON files
 * for groups, themes with tags and articles, a calendar and messages, with dates given relative to
 * today as {today±n}. Each test starts the app through AppTestBase and opens its own DbTool. The
 * tests cover unread counts under mark-read and soft delete, the search screen's de-duplicated
 * results, and whether group, theme, tag, article and paragraph rows stay linked after a refresh
 * reloads every file.
 */
package nl.galmefen.KNMG.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import nl.galmefen.KNMG.AppTestBase;
import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.KNMG.models.Group;
import nl.galmefen.KNMG.models.Message;
import nl.galmefen.KNMG.models.Paragraph;
import nl.galmefen.KNMG.models.Theme;

/**
 * The DbTool queries the jobs rest on, on content that the app's own LoadingTask stores: a theme shared by two
 * groups (so its articles are stored twice), a tag title used by two themes, events before, during and after today.
 */
public class DbToolTest extends AppTestBase {

    /**
     * Runs before each test, so every test starts from the same files. Theme 1 is listed for
     * groups 11 and 12, and theme 2 for group 11 only. Each theme has one tag titled "Casus", with
     * ids 5 and 6. Group 12 is written before group 11.
     */
    @Before
    public void writeContent() throws IOException {
        write("groups.json", "[{\"Id\": 12, \"Title\": \"Opleider\"}, {\"Id\": 11, \"Title\": \"AIOS\"}]");
        // Theme 1 holds article 31, with the paragraphs "Wie?" and "Wat?", and article 32, which
        // has none. Theme 2 holds article 33.
        write("themes.json", "[" + theme(1, "11, 12", "Thuis", 5, article(31, "Zorg thuis", "Thuiszorg kost tijd.",
                        "{\"Title\": \"Wie?\", \"Text\": \"a\"}, {\"Title\": \"Wat?\", \"Text\": \"b\"}")
                        + ", " + article(32, "Melden", "Goede zorg begint bij melden.", ""))
                + ", " + theme(2, "11", "Recht", 6, article(33, "Wetten", "Regels.", "")) + "]");
        // Day offsets: 41 is at +10, 42 runs from -1 to +1 and so spans today, 43 from -2 to -1
        // and is over, and 44 is at +2. Through event(), each event's latitude is its id plus 0.5.
        write("calendar.json", "{\"Title\": \"Agenda\", \"Text\": \"\", \"Events\": [" + event(41, "Later", "Een avond over zorg.", 10, 10)
                + ", " + event(42, "Zorgdag", "", -1, 1) + ", " + event(43, "Voorbij", "", -2, -1)
                + ", " + event(44, "Straks", "", 2, 2) + "]}");
        // Created 9, 5 and 1 days ago.
        write("messages.json", "[" + message("Eerste", 9) + ", " + message("Tweede", 5) + ", " + message("Derde", 1) + "]");
    }

    @Test
    public void unreadMessagesFollowMarkReadAndSoftDelete() {
        startApp();
        DbTool db = db();
        List<Message> messages = db.getMessages();
        assertEquals(3, messages.size());
        assertEquals(3, db.getUnreadMessagesCount());

        // The Message objects from this first fetch are reused for the later calls. Index 0 is
        // "Eerste" and index 1 is "Tweede", as the title lists below confirm.
        db.markMessageAsRead(messages.get(0));
        assertEquals(2, db.getUnreadMessagesCount());
        // A read message reports getRead() as 1.
        assertEquals(1, db.getMessageByTitle("Eerste").getRead());

        // an unread message deleted: gone from the list, the lookup and the count
        db.markMessageAsDeleted(messages.get(1));
        assertEquals(Arrays.asList("Eerste", "Derde"), titles(db.getMessages()));
        assertNull(db.getMessageByTitle("Tweede"));
        assertEquals(1, db.getUnreadMessagesCount());

        // a read message deleted leaves the count alone
        db.markMessageAsDeleted(messages.get(0));
        assertEquals(Arrays.asList("Derde"), titles(db.getMessages()));
        // The count stays at 1 because "Eerste" was already read; "Derde" is the only unread
        // message left.
        assertEquals(1, db.getUnreadMessagesCount());
        db.close();
    }

    @Test
    public void searchFindsTitleOrTextOnceEachAndEventsByTitleOrDescription() {
        startApp();
        chooseFirstGroup();
        tap(R.id.options, 0);
        // For "zorg", the expected hits are articles 31 and 32, event "Zorgdag" by its title and
        // event "Later" by its description. The capitalised "Zorgdag" and "Zorg thuis" count as
        // hits, so the match ignores case.
        type(R.id.search_field, "zorg");

        // article 31 matches by title and text and 32 by text, each stored for two groups: one row each
        ListAdapter results = ((ListView) activity.findViewById(R.id.result_list)).getAdapter();
        List<Integer> articles = new ArrayList<>();
        List<String> events = new ArrayList<>();
        for (int i = 0; i < results.getCount(); i++) {
            Object o = results.getItem(i);
            if (o instanceof Article)
                articles.add(((Article) o).getRemoteId());
            else
                events.add(((Event) o).getTitle());
        }
        // Articles 31 and 32 are each stored once per group of theme 1, so four rows hold them,
        // yet only two results may appear.
        assertEquals(2, articles.size());
        assertEquals(new HashSet<>(Arrays.asList(31, 32)), new HashSet<>(articles));
        assertEquals(new HashSet<>(Arrays.asList("Zorgdag", "Later")), new HashSet<>(events));
        // 4 is the two articles plus the two events.
        assertEquals(activity.getString(R.string.results_found, 4), text(R.id.results));
    }

    @Test
    public void groupsThemesTagsArticlesAndPagesStayLinkedAcrossAReload() throws IOException {
        startApp();
        checkLinks();
        DbTool db = db();
        // A page title that isn't stored gives null.
        assertNull(db.getFormattedPageContent("Onbekend"));
        db.close();

        // the refresh button loads everything again: the new event comes in, nothing is stored twice
        write("calendar.json", "{\"Title\": \"Agenda\", \"Text\": \"\", \"Events\": [" + event(41, "Later", "", 10, 10)
                + ", " + event(45, "Nieuw", "", 20, 20) + "]}");
        chooseFirstGroup();
        click(R.id.main_menu_refresh);
        checkLinks();
        db = db();
        // The first load stored events 41 to 44. The new file holds only 41 and 45, so five events
        // means 41 wasn't stored twice and 42 to 44 were kept.
        assertEquals(5, db.getEvents().size());
        // The fifth event is 45, whose latitude from event() is 45.5.
        assertEquals(45.5, db.getEvents().get(4).getLocationCoordinates().getLatitude(), 0.001);
        db.close();
    }

    private void checkLinks() {
        DbTool db = db();
        // The file lists group 12 first, yet group 11, "AIOS", comes back first.
        List<Group> groups = db.getGroups();
        assertEquals(2, groups.size());
        Group aios = groups.get(0), opleider = groups.get(1);
        assertEquals(11, aios.getGroupId());
        // getInnerGroupId maps the remote id 12 to the local row id of that group.
        assertEquals(opleider.getId(), db.getInnerGroupId(12));

        List<Theme> aiosThemes = db.getThemes(aios.getId());
        List<Theme> opleiderThemes = db.getThemes(opleider.getId());
        assertEquals(2, aiosThemes.size());
        assertEquals(1, opleiderThemes.size());
        Theme shared = opleiderThemes.get(0);
        // Theme 1 is stored once per group, and each copy has its own local id. The AIOS copy is
        // listed first, as the title check in the loop confirms.
        assertNotEquals(aiosThemes.get(0).getId(), shared.getId());
        // The group's local id picks which stored copy of remote theme 1 is returned.
        assertEquals(shared.getId(), db.getThemeByRemoteId(1, opleider.getId()).getId());

        for (Theme t : Arrays.asList(aiosThemes.get(0), shared)) {
            assertEquals("Thuis", t.getTitle());
            assertEquals(1, t.getTags().size());
            // Remote tag 5 exists once per copy of theme 1, and the local theme id picks this
            // copy's tag.
            int tagId = db.getTagId(5, t.getId());
            List<Article> articles = t.getTags().get(0).getArticles();
            assertEquals(2, articles.size());
            Article a = articles.get(0);
            assertEquals(31, a.getRemoteId());
            // Each article copy points to its own theme and tag copy and carries the theme's
            // title.
            assertEquals(t.getId(), a.getThemeId());
            assertEquals(tagId, a.getTagId());
            assertEquals("Thuis", a.getTheme());
            List<String> paragraphs = new ArrayList<>();
            for (Paragraph p : a.getParagraphs())
                paragraphs.add(p.getTitle());
            assertEquals(Arrays.asList("Wie?", "Wat?"), paragraphs);
            assertEquals("Zorg thuis", db.getArticle(31, t.getId(), tagId).getTitle());
        }
        // the tag title "Casus" of both themes, over all three stored tags
        assertEquals(3, db.getTagIdsByName("Casus").size());
        // Articles 31 and 32 twice each, plus article 33.
        assertEquals(5, db.getArticlesByTagName("Casus").size());
        // All three tag rows share the title "Casus", so only one distinct tag remains.
        assertEquals(1, db.getDistinctTags().size());
        db.close();
    }

    private static List<String> titles(List<Message> messages) {
        List<String> result = new ArrayList<>();
        for (Message m : messages)
            result.add(m.getTitle());
        return result;
    }

    /**
     * Every theme gets exactly one tag titled "Casus" with the colour #000000 and an empty intro
     * text.
     */
    private static String theme(int id, String groupIds, String title, int tagId, String articles) {
        return String.format("{\"Id\": %d, \"GroupIds\": [%s], \"Title\": \"%s\", \"IntroText\": \"\", \"Tags\": "
                + "[{\"Id\": %d, \"Title\": \"Casus\", \"Color\": \"#000000\", \"Articles\": [%s]}]}", id, groupIds, title, tagId, articles);
    }

    private static String article(int id, String title, String text, String paragraphs) {
        return String.format("{\"Id\": %d, \"Title\": \"%s\", \"Text\": \"<p>%s</p>\", \"HeaderImage\": \"\", \"Paragraphs\": [%s], "
                + "\"CreateDate\": \"{today-9}T09:00:00\", \"UpdateDate\": \"{today-9}T09:00:00\"}", id, title, text, paragraphs);
    }

    private static String event(int id, String title, String description, int startDay, int endDay) {
        // %+d always writes a sign, so startDay 10 gives "{today+10}" and -1 gives "{today-1}".
        // The latitude is the id followed by ".5".
        return String.format("{\"Id\": %d, \"Title\": \"%s\", \"EventDescription\": \"<p>%s</p>\", \"StartDate\": \"{today%+d}T09:00:00\", "
                + "\"EndDate\": \"{today%+d}T17:00:00\", \"LocationCoords\": {\"Latitude\": %d.5, \"Longitude\": 5.1, \"Zoom\": 14}}",
                id, title, description, startDay, endDay, id);
    }

    private static String message(String title, int daysAgo) {
        // The title doubles as the message text, and the create and update dates share the same
        // day offset.
        return String.format("{\"Title\": \"%s\", \"MessageText\": \"<p>%s</p>\", \"HeaderImage\": \"\", "
                + "\"CreateDate\": \"{today-%d}T09:00:00\", \"UpdateDate\": \"{today-%d}T09:00:00\"}", title, title, daysAgo, daysAgo);
    }
}

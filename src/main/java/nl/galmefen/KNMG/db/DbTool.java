/*
 * Keeps the app's downloaded content in a local SQLite file and rebuilds model objects from it.
 * The content covers articles with their paragraphs, tags, themes and groups, events with
 * locations, the calendar, messages, app pages and contact addresses. open() must run before any
 * other call, because every insert, query and update goes through the db field, which stays null
 * until then. Read methods build nested objects by calling each other: getThemes calls getTags,
 * which calls getArticles, which calls getParagraphs; getCalendar calls getEvents, which calls
 * getLocations. Child rows are matched against the parent's local id column, while remote_id
 * columns hold server ids. Lookup methods such as getTagId and getArticleId translate server ids
 * to local ids and return 0 when there is no match.
 */
package nl.galmefen.KNMG.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.galmefen.KNMG.models.AppPage;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Calendar;
import nl.galmefen.KNMG.models.ContactInfo;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.KNMG.models.Group;
import nl.galmefen.KNMG.models.LocationModel;
import nl.galmefen.KNMG.models.Message;
import nl.galmefen.KNMG.models.Paragraph;
import nl.galmefen.KNMG.models.Tag;
import nl.galmefen.KNMG.models.Theme;

/**
 * Is able to store data in a local SQLite database.
 */
public class DbTool {

    /**
     * Contains the context of the act of which is DbTool is used.
     */
    private final Context context;

    /**
     * Creates the schema or upgrades it the first time open() asks for the database, and hands out
     * the SQLiteDatabase that db then holds.
     */
    private myDbHelper dbHelper;
    /**
     * Handles database access.
     */
    private SQLiteDatabase db;
    /**
     * Contains the name of the database file.
     */
    private static final String DATABASE_NAME = "knmg_db.db";
    /**
     * Contains the database version of the database file.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Table names shared by the create statements, queries, inserts and updates, so a rename here
     * reaches every statement that builds on the constant.
     */
    private static final String ARTICLE_TABLE = "articles";
    private static final String GROUPS_TABLE = "groups";
    private static final String EVENT_TABLE = "events";
    private static final String THEMES_TABLE = "themes";
    private static final String TAGS_TABLE = "tags";
    private static final String CONTACT_INFO = "contact_info";
    private static final String PARAGRAPH_TABLE = "paragraphs";
    private static final String CALENDAR_TABLE = "calendar";
    private static final String MESSAGES_TABLE = "messages";
    private static final String APP_PAGES_TABLE = "pages";
    private static final String LOCATION_TABLE = "locations";

    /**
     * Drops the existing article table.
     */
    private static final String DROP_ARTICLES = "drop table if exists " + ARTICLE_TABLE + ";";
    private static final String DROP_GROUPs = "drop table if exists " + GROUPS_TABLE + ";";
    private static final String DROP_EVENTS = "drop table if exists " + EVENT_TABLE + ";";
    private static final String DROP_THEMES = "drop table if exists " + THEMES_TABLE + ";";
    private static final String DROP_TAGS = "drop table if exists " + TAGS_TABLE + ";";
    private static final String DROP_LOCATIONS = "drop table if exists " + LOCATION_TABLE + ";";
    private static final String DROP_CONTACT_INFO = "drop table if exists " + CONTACT_INFO + ";";
    private static final String DROP_PAGES = "drop table if exists " + APP_PAGES_TABLE;
    private static final String DROP_PARAGRAPHS = "drop table if exists " + PARAGRAPH_TABLE + ";";
    private static final String DROP_CALENDAR = "drop table if exists " + CALENDAR_TABLE + ";";
    private static final String DROP_MESSAGES = "drop table if exists " + MESSAGES_TABLE + ";";

    /**
     * Creates a new article table with the given fields.
     */
    private static final String CREATE_ARTICLES = "create table " +
            ARTICLE_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "remote_id integer, " +
            "current_theme text, " +
            "date_created text, " +
            "date_updated text, " +
            "footer_text text, " +
            "header_image text, " +
            "header_path text, " +
            "subtitle text, " +
            "tag_id integer, " +
            "text text, " +
            "title text, " +
            "youtube_url text, " +
            "youtube_description text, " +
            "read integer, " +
            "theme_id integer, " +
            "mail_to_url text);";
    /**
     * Every table has only the autoincrement id as a key and no unique constraints, so inserting
     * the same remote row twice stores two rows; the lookups then return whichever match the
     * cursor yields first or last.
     */
    private static final String CREATE_GROUPS = "create table " +
            GROUPS_TABLE + " (" +
            "id integer primary key autoincrement, " +
            "title text, " +
            "group_id integer);";
    /**
     * Each insertCalendar call adds a row; getCalendar reads only the first row the cursor
     * returns, and getLastCalendarUpdate reads the last.
     */
    private static final String CREATE_CALENDAR = "create table " +
            CALENDAR_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "text text, " +
            "title text, " +
            "date_requested text);";
    /**
     * Dates are text columns holding Date.toGMTString output, and the read methods turn them back
     * into Date objects; subscribed and read are 0/1 flags.
     */
    private static final String CREATE_EVENTS = "create table " +
            EVENT_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "remote_id integer, " +
            "acc_company text, " +
            "acc_points text, " +
            "acc_status text, " +
            "calendar_id integer, " +
            "end_date text, " +
            "event_description text, " +
            "header_image text, " +
            "header_path text, " +
            "location text, " +
            "start_date text, " +
            "subject text, " +
            "time text, " +
            "title text, " +
            "subscribed integer, " +
            "register_url text, " +
            "read integer);";
    /**
     * location_id is the key getLocations filters on; lat and lon get REAL affinity in SQLite, so
     * getDouble reads them without loss.
     */
    private static final String CREATE_LOCATIONS = "create table " +
            LOCATION_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "location_id integer, " +
            "lat double, " +
            "lon double, " +
            "zoom integer);";
    /**
     * group_id is compared with the server group id passed to getThemes and getThemeByRemoteId.
     */
    private static final String CREATE_THEMES = "create table " +
            THEMES_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "intro_text text, " +
            "remote_id integer, " +
            "title text, " +
            "group_id integer);";
    /**
     * read and deleted are 0/1 flags; deleting a message only sets deleted to 1, and the message
     * queries filter on deleted=0.
     */
    private static final String CREATE_MESSAGES = "create table " +
            MESSAGES_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "title text, " +
            "message_text text, " +
            "date_created text, " +
            "date_updated text, " +
            "header_image text, " +
            "header_path text, " +
            "read integer, " +
            "deleted integer);";
    /**
     * theme_id is matched against a theme's local id by getTags; title is the key getDistinctTags
     * groups by.
     */
    private static final String CREATE_TAGS = "create table " +
            TAGS_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "remote_id integer, " +
            "theme_id integer, " +
            "title text, " +
            "color text);";
    /**
     * article_id holds the local id of the owning article, because getParagraphs is called with
     * the articles table's id column.
     */
    private static final String CREATE_PARAGRAPHS = "create table " + PARAGRAPH_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "article_id integer, " +
            "text text, " +
            "title text);";
    /**
     * Pages are looked up by exact title in pageExists and getFormattedPageContent.
     */
    private static final String CREATE_PAGES = "create table " + APP_PAGES_TABLE + "(" +
            "id integer primary key autoincrement, " +
            "title text, " +
            "text text);";
    /**
     * Holds two email texts; getContactInfo builds its result from the first row only.
     */
    private static final String CREATE_CONTACT_INFO = "create table " + CONTACT_INFO + "(" +
            "id integer primary key autoincrement, " +
            "feedback text, " +
            "events text);";

    /**
     * Constructor.
     *
     * @param ctx Contains the context of the act of which is DbTool is used.
     */
    public DbTool(Context ctx) {
        this.context = ctx;
        // The helper opens no file yet; the file is created, or onCreate and onUpgrade run, only
        // when open() asks for a database.
        dbHelper = new myDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Tries for a writable database and falls back to a read-only one when SQLiteException is
     * thrown, such as when the storage cannot be written. Inserts and updates on a read-only
     * database then fail. Returns this, so construction and opening can be chained in one
     * expression.
     */
    public DbTool open() throws SQLException {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
        return this;
    }

    /**
     * Reports false before open() has run, as well as after close().
     */
    public boolean isOpen() {
        if (db != null)
            return db.isOpen();
        return false;
    }

    /**
     * Does nothing before open(); after closing, db still points to the closed database, so
     * isOpen() reports false until open() runs again.
     */
    public void close() {
        if (db != null)
            db.close();
    }

    /**
     * Requires open() first, because db is used directly here. The expected order is
     * beginTransaction, the inserts or updates, commitTransaction, then endTransaction.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Only marks the transaction as successful. The write happens in endTransaction, and without
     * this call endTransaction rolls every change back.
     */
    public void commitTransaction() {
        if (db != null)
            db.setTransactionSuccessful();
    }

    /**
     * Commits or rolls back, depending on whether commitTransaction ran since beginTransaction; it
     * must run once for each beginTransaction.
     */
    public void endTransaction() {
        if (db != null)
            db.endTransaction();
    }


    /**
     * Inserts an article in the article table with the given input.
     *
     * @param a Contains an Article object.
     */
    public void insertArticle(Article a) {
        // Stores the two dates as GMT text, which the read methods parse back with new
        // Date(String); a null date throws NullPointerException here. read starts at 0 so the
        // article counts as unread. db.insert returns -1 on failure instead of throwing, and that
        // result is dropped.
        ContentValues values = new ContentValues();
        values.put("remote_id", a.getRemoteId());
        values.put("current_theme", a.getTheme());
        values.put("date_created", a.getDateCreated().toGMTString());
        values.put("date_updated", a.getDateUpdated().toGMTString());
        values.put("footer_text", a.getFooterText());
        values.put("header_image", a.getHeaderImage());
        values.put("header_path", a.getHeaderPath());
        values.put("subtitle", a.getSubtitle());
        values.put("tag_id", a.getTagId());
        values.put("text", a.getText());
        values.put("title", a.getTitle());
        values.put("youtube_url", a.getYoutubeUrl());
        values.put("youtube_description", a.getYoutubeDescription());
        values.put("current_theme", a.getTheme());
        values.put("read", 0);
        values.put("theme_id", a.getThemeId());
        values.put("mail_to_url", a.getMailToUrl());
        db.insert(ARTICLE_TABLE, null, values);
    }

    /**
     * Inserts a calendar given the calendar model.
     *
     * @param c    Contains a Calendar object.
     * @param date Contains the date of the last calendar request.
     */
    public void insertCalendar(Calendar c, String date) {
        // The date text is stored as given and read back unchanged by getLastCalendarUpdate and
        // getCalendar.
        ContentValues values = new ContentValues();
        values.put("text", c.getText());
        values.put("title", c.getTitle());
        values.put("date_requested", date);
        db.insert(CALENDAR_TABLE, null, values);
    }

    /**
     * Adds a row even when a page with the same title exists; callers can check pageExists first.
     */
    public void insertAppPage(AppPage page) {
        ContentValues values = new ContentValues();
        values.put("text", page.getText());
        values.put("title", page.getTitle());
        db.insert(APP_PAGES_TABLE, null, values);
    }

    /**
     * subscribed starts at 0; read is not set, so the column holds NULL until markEventAsRead
     * stores 1. Both dates go in as GMT text for getEvents and getUnreadEventsCount to parse.
     */
    public void insertEvent(Event e) {
        ContentValues values = new ContentValues();
        values.put("remote_id", e.getRemoteId());
        values.put("acc_company", e.getAccreditationCompany());
        values.put("acc_points", e.getAccreditationPoints());
        values.put("acc_status", e.getAccreditationStatus());
        values.put("calendar_id", e.getCalendarId());
        values.put("end_date", e.getEndDate().toGMTString());
        values.put("event_description", e.getEventDescription());
        values.put("location", e.getLocation());
        values.put("start_date", e.getStartDate().toGMTString());
        values.put("subject", e.getSubject());
        values.put("time", e.getTime());
        values.put("title", e.getTitle());
        values.put("subscribed", 0);
        values.put("register_url", e.getRegisterUrl());
        values.put("header_image", e.getHeaderImage());
        values.put("header_path", e.getHeaderPath());
        db.insert(EVENT_TABLE, null, values);
    }

    /**
     * Translates a server event id into the local id column, returning 0 when no row matches;
     * SQLite autoincrement ids start at 1, so 0 cannot be a real id.
     */
    public int getEventId(int remoteId) {
        int id = 0;
        Cursor c = db.query(EVENT_TABLE, new String[]{"id"},
                "remote_id=?", new String[]{String.valueOf(remoteId)}, null, null, null);
        if (c.moveToFirst()) {
            id = c.getInt(0);
        }
        c.close();
        return id;
    }

    /**
     * group_id keeps the server id that getGroupByRemoteId and getInnerGroupId search for.
     */
    public void insertGroup(Group g) {
        ContentValues values = new ContentValues();
        values.put("group_id", g.getGroupId());
        values.put("title", g.getTitle());
        db.insert(GROUPS_TABLE, null, values);
    }

    /**
     * The location is tied to its event through location_id; getEvents looks it up with the
     * event's local id.
     */
    public void insertLocation(LocationModel l) {
        ContentValues values = new ContentValues();
        values.put("location_id", l.getLocationId());
        values.put("lat", l.getLatitude());
        values.put("lon", l.getLongitude());
        values.put("zoom", l.getZoom());
        db.insert(LOCATION_TABLE, null, values);
    }

    /**
     * Both flags start at 0, so a new message counts toward getUnreadMessagesCount and shows in
     * getMessages.
     */
    public void insertMessage(Message m) {
        ContentValues values = new ContentValues();
        values.put("title", m.getTitle());
        values.put("date_created", m.getCreateDate().toGMTString());
        values.put("date_updated", m.getUpdateDate().toGMTString());
        values.put("header_image", m.getHeaderImage());
        values.put("header_path", m.getHeaderPath());
        values.put("message_text", m.getMessageText());
        values.put("read", 0);
        values.put("deleted", 0);
        db.insert(MESSAGES_TABLE, null, values);
    }

    /**
     * getArticleId can supply the local article id that article_id needs for getParagraphs to find
     * the paragraph.
     */
    public void insertParagraph(Paragraph p) {
        ContentValues values = new ContentValues();
        values.put("article_id", p.getArticleId());
        values.put("title", p.getTitle());
        values.put("text", p.getText());
        db.insert(PARAGRAPH_TABLE, null, values);
    }

    /**
     * theme_id must be the theme's local id for getTags to return this tag under its theme.
     */
    public void insertTag(Tag t) {
        ContentValues values = new ContentValues();
        values.put("remote_id", t.getRemoteId());
        values.put("theme_id", t.getThemeId());
        values.put("title", t.getTitle());
        values.put("color", t.getColor());
        db.insert(TAGS_TABLE, null, values);
    }

    /**
     * group_id is the server group id, the same value getThemes filters on.
     */
    public void insertTheme(Theme t) {
        ContentValues values = new ContentValues();
        values.put("remote_id", t.getRemoteId());
        values.put("title", t.getTitle());
        values.put("intro_text", t.getIntroText());
        values.put("group_id", t.getGroupId());
        db.insert(THEMES_TABLE, null, values);
    }

    /**
     * Each call adds a row, but getContactInfo only returns the first.
     */
    public void insertContactInfo(ContactInfo info) {
        ContentValues values = new ContentValues();
        values.put("feedback", info.getFeedbackEmail());
        values.put("events", info.getEventsEmail());
        db.insert(CONTACT_INFO, null, values);
    }

    /**
     * Needs both the local tag id and the local theme id to match. Each row triggers one
     * getParagraphs query, so n articles cost n + 1 queries. Cursor indexes follow the projection,
     * and index 9, footer_text, goes to the constructor after the paragraph list.
     */
    public List<Article> getArticles(int tagId, int themeId) {
        List<Article> result = new ArrayList<>();
        Cursor c = db.query(ARTICLE_TABLE,
                new String[]{"id", "remote_id",
                        "title", "subtitle", "header_image", "header_path",
                        "text", "youtube_url", "youtube_description", "footer_text",
                        "date_created", "date_updated", "current_theme", "tag_id",
                        "read", "theme_id", "mail_to_url"},
                "tag_id=? AND theme_id=?", new String[]{String.valueOf(tagId), String.valueOf(themeId)}, null, null, null);
        // moveToFirst is false on an empty result, so no match gives an empty list rather than
        // null.
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Article((c.getInt(0)),
                                (c.getInt(1)),
                                (c.getString(2)),
                                (c.getString(3)),
                                (c.getString(4)),
                                (c.getString(5)),
                                (c.getString(6)),
                                (c.getString(7)),
                                (c.getString(8)),
                                getParagraphs(c.getInt(0)),
                                (c.getString(9)),
                                new Date(c.getString(10)),
                                new Date(c.getString(11)),
                                (c.getString(12)),
                                (c.getInt(13)),
                                (c.getInt(14)),
                                (c.getInt(15)),
                                (c.getString(16))
                        )
                );
            } while (c.moveToNext());
        }
        // Closed before returning, so the cursor is not held open after the list is built.
        c.close();
        return result;
    }

    /**
     * Returns null when the calendar table is empty. The events passed in come from getEvents, so
     * they include every stored event, whatever its calendar_id. Title (index 2) goes to the
     * constructor before text (index 1).
     */
    public Calendar getCalendar() {
        Calendar result = null;
        Cursor c = db.query(CALENDAR_TABLE,
                new String[]{"id", "text", "title", "date_requested"},
                null, null, null, null, null);
        if (c.moveToFirst()) {
            result = new Calendar(c.getInt(0),
                    c.getString(2),
                    c.getString(1),
                    getEvents(),
                    c.getString(3)
            );
        }
        c.close();
        return result;
    }

    /**
     * Returns all events in no set order. Each row costs an extra getLocations query keyed by the
     * event's local id, and both date columns are parsed back from GMT text.
     */
    public List<Event> getEvents() {
        List<Event> result = new ArrayList<>();
        Cursor c = db.query(EVENT_TABLE,
                new String[]{"id", "remote_id", "title", "start_date", "end_date", "time", "location",
                        "subject", "acc_status", "acc_points", "acc_company", "event_description",
                        "calendar_id", "subscribed", "register_url", "header_image", "header_path", "read"},
                null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Event(
                                c.getInt(0),
                                c.getInt(1),
                                c.getString(2),
                                new Date(c.getString(3)),
                                new Date(c.getString(4)),
                                c.getString(5),
                                c.getString(6),
                                getLocations(c.getInt(0)),
                                c.getString(7),
                                c.getString(8),
                                c.getString(9),
                                c.getString(10),
                                c.getString(11),
                                c.getInt(12),
                                c.getInt(13),
                                c.getString(14),
                                c.getString(15),
                                c.getString(16),
                                c.getInt(17)
                        )
                );
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Sorted by title; the result is empty, not null, when no groups are stored.
     */
    public List<Group> getGroups() {
        List<Group> result = new ArrayList<>();
        Cursor c = db.query(GROUPS_TABLE,
                new String[]{"id", "title", "group_id"},
                null, null, null, null, "title ASC");
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Group(c.getInt(0), c.getString(1), c.getInt(2)));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * The loop overwrites result on each row, so with duplicate server ids the last row in title
     * order wins; null when none match. remoteId is an int, so concatenating it yields a plain
     * number in the SQL.
     */
    public Group getGroupByRemoteId(int remoteId) {
        Group result = null;
        Cursor c = db.query(GROUPS_TABLE,
                new String[]{"id", "title", "group_id"},
                "group_id=" + remoteId, null, null, null, "title ASC");
        if (c.moveToFirst()) {
            do {
                result = new Group(c.getInt(0), c.getString(1), c.getInt(2));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Returns only the first match, or null. The model's last field is the locationId argument,
     * which equals the stored location_id because the query filtered on it.
     */
    public LocationModel getLocations(int locationId) {
        LocationModel result = null;
        Cursor c = db.query(LOCATION_TABLE,
                new String[]{"id", "lat", "lon", "zoom", "location_id"},
                "location_id=" + locationId, null, null, null, null);
        if (c.moveToFirst()) {
            result = new LocationModel(c.getInt(0), c.getDouble(1), c.getDouble(2),
                    c.getInt(3), locationId);
        }
        c.close();
        return result;
    }

    /**
     * Leaves out soft-deleted messages; read messages stay in the list with their flag set.
     */
    public List<Message> getMessages() {
        List<Message> result = new ArrayList<>();
        Cursor c = db.query(MESSAGES_TABLE,
                new String[]{"id", "title", "message_text", "header_image", "header_path",
                        "date_created", "date_updated", "read", "deleted"},
                "deleted=0", null, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(new Message(c.getInt(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), new Date(c.getString(5)),
                        new Date(c.getString(6)), c.getInt(7), c.getInt(8)));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * The argument is trimmed, but the stored title is compared exactly, so a stored title with
     * surrounding spaces does not match. A null title throws NullPointerException at trim().
     * Returns the first non-deleted match or null.
     */
    public Message getMessageByTitle(String title) {
        Message result = null;

        Cursor c = db.query(MESSAGES_TABLE,
                new String[]{"id", "title", "message_text", "header_image", "header_path",
                        "date_created", "date_updated", "read", "deleted"},
                "title=? AND deleted=0", new String[]{title.trim()}, null, null, null);
        if (c.moveToFirst()) {
            result = new Message(c.getInt(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), new Date(c.getString(5)),
                    new Date(c.getString(6)), c.getInt(7), c.getInt(8));
        }
        c.close();
        return result;
    }

    /**
     * Empty list when the article has no paragraphs; order is whatever SQLite returns.
     */
    public List<Paragraph> getParagraphs(int articleId) {
        List<Paragraph> result = new ArrayList<>();
        Cursor c = db.query(PARAGRAPH_TABLE,
                new String[]{"id", "article_id", "title", "text"},
                "article_id=" + articleId, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(new Paragraph(
                        c.getInt(0),
                        c.getInt(1),
                        c.getString(2),
                        c.getString(3)
                ));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Each tag gets its articles through getArticles with the tag's local id and the same themeId,
     * so articles must store local tag and theme ids to appear.
     */
    public List<Tag> getTags(int themeId) {
        List<Tag> result = new ArrayList<>();
        Cursor c = db.query(TAGS_TABLE,
                new String[]{"id", "remote_id", "title", "theme_id", "color"},
                "theme_id=" + themeId, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Tag(c.getInt(0),
                                c.getInt(1),
                                c.getString(2),
                                getArticles(c.getInt(0), themeId),
                                c.getInt(3),
                                c.getString(4))
                );
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Each theme pulls its tags, each tag its articles and each article its paragraphs. For
     * example, 2 themes with 3 tags each and 4 articles per tag cost 1 + 2 + 6 + 24 = 33 queries.
     */
    public List<Theme> getThemes(int groupId) {
        List<Theme> result = new ArrayList<>();
        Cursor c = db.query(THEMES_TABLE,
                new String[]{"id", "remote_id", "title", "intro_text", "group_id"},
                "group_id=" + groupId, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Theme(c.getInt(0),
                                c.getInt(1),
                                getTags(c.getInt(0)),
                                c.getString(2),
                                c.getString(3),
                                c.getInt(4))
                );
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Same nesting and query cost as getThemes, over every theme regardless of group.
     */
    public List<Theme> getAllThemes() {
        List<Theme> result = new ArrayList<>();
        Cursor c = db.query(THEMES_TABLE,
                new String[]{"id", "remote_id", "title", "intro_text", "group_id"},
                null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Theme(c.getInt(0),
                                c.getInt(1),
                                getTags(c.getInt(0)),
                                c.getString(2),
                                c.getString(3),
                                c.getInt(4))
                );
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Both ids must match; when several rows match, the loop keeps the last one. Returns null when
     * none match.
     */
    public Theme getThemeByRemoteId(int remoteId, int groupID) {
        Theme result = null;
        Cursor c = db.query(THEMES_TABLE,
                new String[]{"id", "remote_id", "title", "intro_text", "group_id"},
                "remote_id=? AND group_id=?", new String[]{String.valueOf(remoteId), String.valueOf(groupID)}, null, null, null);
        if (c.moveToFirst()) {
            do {
                result = new Theme(c.getInt(0),
                        c.getInt(1),
                        getTags(c.getInt(0)),
                        c.getString(2),
                        c.getString(3),
                        c.getInt(4));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Takes the first matching row and loads its articles through getArticles; returns null when
     * none match.
     */
    public Tag getTag(int remoteId, int themeId) {
        Tag tag = null;
        Cursor c = db.query(TAGS_TABLE,
                new String[]{"id", "remote_id", "title", "theme_id", "color"},
                "theme_id=? AND remote_id=?", new String[]{String.valueOf(themeId), String.valueOf(remoteId)},
                null, null, null);
        if (c.moveToFirst()) {
            tag = new Tag(c.getInt(0),
                    c.getInt(1),
                    c.getString(2),
                    getArticles(c.getInt(0), themeId),
                    c.getInt(3),
                    c.getString(4));
        }
        c.close();
        return tag;
    }

    /**
     * Returns the local tag id, or 0 when no tag has this server id in this theme, without loading
     * articles as getTag does.
     */
    public int getTagId(int remoteId, int themeId) {
        int tag = 0;
        Cursor c = db.query(TAGS_TABLE,
                new String[]{"id"},
                "theme_id=? AND remote_id=?", new String[]{String.valueOf(themeId), String.valueOf(remoteId)},
                null, null, null);
        if (c.moveToFirst()) {
            tag = c.getInt(0);
        }
        c.close();
        return tag;
    }

    /**
     * Matches on tag, theme and server id together and loads the paragraphs of the first match;
     * null when none.
     */
    public Article getArticle(int remoteId, int themeId, int tagId) {
        Article result = null;
        Cursor c = db.query(ARTICLE_TABLE,
                new String[]{"id", "remote_id", "title", "subtitle", "header_image", "header_path",
                        "text", "youtube_url", "youtube_description", "footer_text", "date_created",
                        "date_updated", "current_theme", "tag_id", "read", "theme_id", "mail_to_url"},
                "tag_id=? AND theme_id=? AND remote_id=?",
                new String[]{String.valueOf(tagId), String.valueOf(themeId), String.valueOf(remoteId)}, null, null, null);
        if (c.moveToFirst()) {
            result = new Article(c.getInt(0),
                    c.getInt(1),
                    c.getString(2),
                    c.getString(3),
                    c.getString(4),
                    c.getString(5),
                    c.getString(6),
                    c.getString(7),
                    c.getString(8),
                    getParagraphs(c.getInt(0)),
                    c.getString(9),
                    new Date(c.getString(10)),
                    new Date(c.getString(11)),
                    c.getString(12),
                    c.getInt(13),
                    c.getInt(14),
                    c.getInt(15),
                    c.getString(16));
        }
        c.close();
        return result;
    }

    /**
     * 0 means no article matched; any real id is at least 1.
     */
    public int getArticleId(int remoteId, int themeId, int tagId) {
        int result = 0;
        Cursor c = db.query(ARTICLE_TABLE,
                new String[]{"id"},
                "tag_id=? AND theme_id=? AND remote_id=?",
                new String[]{String.valueOf(tagId), String.valueOf(themeId), String.valueOf(remoteId)}, null, null, null);
        if (c.moveToFirst()) {
            result = c.getInt(0);
        }
        c.close();
        return result;
    }

    /**
     * Translates a server group id into the local id; group_id is selected but only column 0 is
     * read. Returns 0 when absent.
     */
    public int getInnerGroupId(int remoteId) {
        int result = 0;
        Cursor c = db.query(GROUPS_TABLE,
                new String[]{"id", "group_id"},
                "group_id=" + remoteId, null, null, null, null);
        if (c.moveToFirst()) {
            result = c.getInt(0);
        }
        c.close();
        return result;
    }

    /**
     * Walks every row and keeps the last value visited, so it returns the date of the row the
     * cursor yields last, or null when the table is empty.
     */
    public String getLastCalendarUpdate() {
        String result = null;
        Cursor c = db.query(CALENDAR_TABLE,
                new String[]{"date_requested"},
                null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                result = c.getString(0);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Matches on the local id from m.getId(); a message never stored, or stored under another id,
     * updates no rows and raises no error.
     */
    public void markMessageAsRead(Message m) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update(MESSAGES_TABLE, values, "id=" + m.getId(), null);
    }

    /**
     * Soft delete: the row stays, but getMessages, getMessageByTitle and getUnreadMessagesCount
     * skip it from now on.
     */
    public void markMessageAsDeleted(Message m) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        db.update(MESSAGES_TABLE, values, "id=" + m.getId(), null);
    }

    /**
     * Sets read to 1, so getUnreadEventsCount stops counting the event.
     */
    public void markEventAsRead(Event e) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update(EVENT_TABLE, values, "id=" + e.getId(), null);
    }

    /**
     * Matched by the article's local id, the value every article read method puts first in the
     * Article constructor.
     */
    public void markArticleAsRead(Article article) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update(ARTICLE_TABLE, values, "id=" + article.getId(), null);
    }

    /**
     * Only sets the flag to 1; no method here sets it back to 0.
     */
    public void markEventAsSubscribed(Event e) {
        ContentValues values = new ContentValues();
        values.put("subscribed", 1);
        db.update(EVENT_TABLE, values, "id=" + e.getId(), null);
    }

    /**
     * Counts in Java over non-deleted rows instead of using SQL COUNT; each row with read equal to
     * 0 adds one.
     */
    public int getUnreadMessagesCount() {
        int result = 0;
        Cursor c = db.query(MESSAGES_TABLE,
                new String[]{"read"},
                "deleted= 0", null, null, null, null);
        if (c.moveToFirst()) {
            do {
                if (c.getInt(0) == 0) {
                    result++;
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Counts an event only if it is unread and its end date has not passed. An event ending
     * exactly now counts, since the check is <=; one that ended a millisecond ago does not. Every
     * row's end_date is parsed from GMT text.
     */
    public int getUnreadEventsCount() {
        int result = 0;
        Cursor c = db.query(EVENT_TABLE,
                new String[]{"read", "end_date"},
                null, null, null, null, null);
        Date currentDate = new Date();
        if (c.moveToFirst()) {
            do {
                if (c.getInt(0) == 0 && currentDate.getTime() <= new Date(c.getString(1)).getTime()) {
                    result++;
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Wraps the keyword in % so it matches anywhere in the title; SQLite LIKE ignores ASCII case
     * by default. A % or _ inside the keyword acts as a wildcard, and an empty keyword matches
     * every non-null title.
     */
    public List<Article> searchArticles(String keyword) {
        List<Article> result = new ArrayList<>();
        Cursor c = db.query(ARTICLE_TABLE,
                new String[]{"id", "remote_id",
                        "title", "subtitle", "header_image", "header_path",
                        "text", "youtube_url", "youtube_description", "footer_text",
                        "date_created", "date_updated", "current_theme", "tag_id",
                        "read", "theme_id", "mail_to_url"},
                "title like ?", new String[]{"%" + keyword + "%"}, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Article((c.getInt(0)),
                                (c.getInt(1)),
                                (c.getString(2)),
                                (c.getString(3)),
                                (c.getString(4)),
                                (c.getString(5)),
                                (c.getString(6)),
                                (c.getString(7)),
                                (c.getString(8)),
                                getParagraphs(c.getInt(0)),
                                (c.getString(9)),
                                new Date(c.getString(10)),
                                new Date(c.getString(11)),
                                (c.getString(12)),
                                (c.getInt(13)),
                                (c.getInt(14)),
                                (c.getInt(15)),
                                (c.getString(16))
                        )
                );
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Same matching as searchArticles, applied to the body text column instead of the title.
     */
    public List<Article> searchArticlesByText(String keyword) {
        List<Article> result = new ArrayList<>();
        Cursor c = db.query(ARTICLE_TABLE,
                new String[]{"id", "remote_id",
                        "title", "subtitle", "header_image", "header_path",
                        "text", "youtube_url", "youtube_description", "footer_text",
                        "date_created", "date_updated", "current_theme", "tag_id",
                        "read", "theme_id", "mail_to_url"},
                "text like ?", new String[]{"%" + keyword + "%"}, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Article((c.getInt(0)),
                                (c.getInt(1)),
                                (c.getString(2)),
                                (c.getString(3)),
                                (c.getString(4)),
                                (c.getString(5)),
                                (c.getString(6)),
                                (c.getString(7)),
                                (c.getString(8)),
                                getParagraphs(c.getInt(0)),
                                (c.getString(9)),
                                new Date(c.getString(10)),
                                new Date(c.getString(11)),
                                (c.getString(12)),
                                (c.getInt(13)),
                                (c.getInt(14)),
                                (c.getInt(15)),
                                (c.getString(16))
                        )
                );
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }


    /**
     * Substring match on the event title with the same LIKE rules as searchArticles; each hit also
     * loads its location.
     */
    public List<Event> searchEvents(String keyword) {
        List<Event> result = new ArrayList<>();
        Cursor c = db.query(EVENT_TABLE,
                new String[]{"id", "remote_id", "title", "start_date", "end_date", "time", "location",
                        "subject", "acc_status", "acc_points", "acc_company", "event_description",
                        "calendar_id", "subscribed", "register_url", "header_image", "header_path", "read"},
                "title like ?", new String[]{"%" + keyword + "%"}, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Event(
                                c.getInt(0),
                                c.getInt(1),
                                c.getString(2),
                                new Date(c.getString(3)),
                                new Date(c.getString(4)),
                                c.getString(5),
                                c.getString(6),
                                getLocations(c.getInt(0)),
                                c.getString(7),
                                c.getString(8),
                                c.getString(9),
                                c.getString(10),
                                c.getString(11),
                                c.getInt(12),
                                c.getInt(13),
                                c.getString(14),
                                c.getString(15),
                                c.getString(16),
                                c.getInt(17)
                        )
                );
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Same LIKE matching, over event_description; an event that also matches by title is returned
     * by both searches.
     */
    public List<Event> searchEventsByDescription(String keyword) {
        List<Event> result = new ArrayList<>();
        Cursor c = db.query(EVENT_TABLE,
                new String[]{"id", "remote_id", "title", "start_date", "end_date", "time", "location",
                        "subject", "acc_status", "acc_points", "acc_company", "event_description",
                        "calendar_id", "subscribed", "register_url", "header_image", "header_path", "read"},
                "event_description like ?", new String[]{"%" + keyword + "%"}, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(
                        new Event(
                                c.getInt(0),
                                c.getInt(1),
                                c.getString(2),
                                new Date(c.getString(3)),
                                new Date(c.getString(4)),
                                c.getString(5),
                                c.getString(6),
                                getLocations(c.getInt(0)),
                                c.getString(7),
                                c.getString(8),
                                c.getString(9),
                                c.getString(10),
                                c.getString(11),
                                c.getInt(12),
                                c.getInt(13),
                                c.getString(14),
                                c.getString(15),
                                c.getString(16),
                                c.getInt(17)
                        )
                );
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * True when at least one page has exactly this title; the comparison is case sensitive because
     * it uses =.
     */
    public boolean pageExists(String title) {
        boolean exists = false;

        Cursor c = db.query(APP_PAGES_TABLE,
                new String[]{"title"},
                "title=?", new String[]{title}, null, null, null);
        if (c.moveToFirst()) {
            exists = true;
        }

        c.close();
        return exists;
    }

    /**
     * Returns the stored text of the first page with this title, or null when none exists.
     */
    public String getFormattedPageContent(String title) {
        String content = null;

        Cursor c = db.query(APP_PAGES_TABLE,
                new String[]{"text"},
                "title=?", new String[]{title}, null, null, null);
        if (c.moveToFirst()) {
            content = c.getString(0);
        }

        c.close();
        return content;
    }

    /**
     * Overload that finds an event by exact title instead of server id; 0 when none match.
     */
    public int getEventId(String title) {
        int result = 0;
        Cursor c = db.query(EVENT_TABLE,
                new String[]{"id"},
                "title=?", new String[]{title}, null, null, null);
        if (c.moveToFirst()) {
            result = c.getInt(0);
        }
        c.close();
        return result;
    }

    /**
     * Groups tags by title, so tags with the same title under different themes collapse into one
     * Tag. A later row replaces an earlier one in the map, but each stored Tag carries the
     * articles of every tag with that title. getArticlesByTagName runs once per row, including
     * rows that are replaced later.
     */
    public List<Tag> getDistinctTags() {
        List<Tag> result = new ArrayList<>();
        Map<String, Tag> map = new HashMap<>();

        Cursor c = db.query(TAGS_TABLE,
                new String[]{"id", "remote_id", "title", "theme_id", "color"},
                null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                map.put(c.getString(2),
                        new Tag(c.getInt(0),
                                c.getInt(1),
                                c.getString(2),
                                getArticlesByTagName(c.getString(2)),
                                c.getInt(3),
                                c.getString(4))
                );
            } while (c.moveToNext());
        }

        // HashMap iteration order is unspecified, so the returned list has no set order.
        for (Tag v : map.values()) {
            result.add(v);
        }

        c.close();
        return result;
    }

    /**
     * Gathers the local ids of every tag with this title, then queries the articles of each id in
     * turn. Articles are grouped by tag in the order getTagIdsByName returned the ids.
     */
    public List<Article> getArticlesByTagName(String name) {
        List<Article> result = new ArrayList<>();

        for (Integer i : getTagIdsByName(name)) {
            Cursor c = db.query(ARTICLE_TABLE,
                    new String[]{"id", "remote_id", "title", "subtitle", "header_image", "header_path",
                            "text", "youtube_url", "youtube_description", "footer_text", "date_created",
                            "date_updated", "current_theme", "tag_id", "read", "theme_id", "mail_to_url"},
                    "tag_id=" + i, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    result.add(
                            new Article(c.getInt(0),
                                    c.getInt(1),
                                    c.getString(2),
                                    c.getString(3),
                                    c.getString(4),
                                    c.getString(5),
                                    c.getString(6),
                                    c.getString(7),
                                    c.getString(8),
                                    getParagraphs(c.getInt(0)),
                                    c.getString(9),
                                    new Date(c.getString(10)),
                                    new Date(c.getString(11)),
                                    c.getString(12),
                                    c.getInt(13),
                                    c.getInt(14),
                                    c.getInt(15),
                                    c.getString(16))
                    );
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    /**
     * Exact, case-sensitive title match; empty list when no tag has the name.
     */
    public List<Integer> getTagIdsByName(String name) {
        List<Integer> result = new ArrayList<>();

        Cursor c = db.query(TAGS_TABLE,
                new String[]{"id"},
                "title=?", new String[]{name}, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(c.getInt(0));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Fetches the contact information from the database.
     *
     * @return Returns a contact info item with the fetched information from the database.
     */
    public ContactInfo getContactInfo() {
        // The projection puts events at index 0 and feedback at 1, and the constructor takes
        // feedback first. Returns null when nothing is stored.
        ContactInfo result = null;
        Cursor c = db.query(CONTACT_INFO,
                new String[]{"events", "feedback"},
                null, null, null, null, null);
        if (c.moveToFirst()) {
            result = new ContactInfo(
                    c.getString(1),
                    c.getString(0)
            );
        }
        c.close();
        return result;
    }

    /**
     * Contains all the methods needed to create and upgrade the database.
     */
    private static class myDbHelper extends SQLiteOpenHelper {
        /**
         * name and version come from DbTool's constants; a higher version than the one in the file
         * makes the framework call onUpgrade.
         */
        public myDbHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only when the database file does not exist yet, during the first open(); it creates
         * all eleven tables with the current columns.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_ARTICLES);
            db.execSQL(CREATE_CALENDAR);
            db.execSQL(CREATE_EVENTS);
            db.execSQL(CREATE_GROUPS);
            db.execSQL(CREATE_LOCATIONS);
            db.execSQL(CREATE_MESSAGES);
            db.execSQL(CREATE_PARAGRAPHS);
            db.execSQL(CREATE_TAGS);
            db.execSQL(CREATE_THEMES);
            db.execSQL(CREATE_PAGES);
            db.execSQL(CREATE_CONTACT_INFO);
        }

        /**
         * The framework stores the new version only after this returns without an exception; if it
         * throws, the next open() runs it again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int _oldVersion, int _newVersion) {
            // Runs on any version increase, whatever _oldVersion is, and only adds the event
            // header columns and the message deleted flag. Fresh installs get these columns from
            // the create statements in onCreate instead. Message rows that existed before the
            // upgrade are set to 0 in deleted, so the deleted=0 filters used by the message queries
            // match them.
            db.execSQL(
                    "ALTER TABLE " + EVENT_TABLE + " ADD COLUMN header_image text;"
            );
            db.execSQL(
                    "ALTER TABLE " + EVENT_TABLE + " ADD COLUMN header_path text;"
            );
            db.execSQL(
                    "ALTER TABLE " + MESSAGES_TABLE + " ADD COLUMN deleted integer;"
            );
            // Pre-existing rows would otherwise hold NULL, and NULL never equals 0 in SQL, so the
            // deleted=0 filters would hide those messages.
            db.execSQL("UPDATE " + MESSAGES_TABLE + " SET deleted = ?;", new Object[]{0});
        }
    }
}

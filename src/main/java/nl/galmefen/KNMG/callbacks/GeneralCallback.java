/*
 * Events that the hosting activity must handle for its fragments. Each fragment casts its activity
 * to this type in onAttach. It then reports taps, finished loads, navigation and send actions
 * through these methods.
 */
package nl.galmefen.KNMG.callbacks;

import java.util.List;

import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Calendar;
import nl.galmefen.KNMG.models.Event;
import nl.galmefen.KNMG.models.Group;
import nl.galmefen.KNMG.models.Message;
import nl.galmefen.KNMG.models.Theme;

public interface GeneralCallback {
    void onGroupsLoaded();
    void onButtonSelected(int id);
    void onMessagesLoaded();
    void onGroupSelected(Group selectedGroup);
    void onMessageRead(Message message, boolean updateMessages);
    void onThemeSelected(Theme theme);
    void onArticleRead(Article article, boolean updateMessages);
    void onArticlesFound(List<Article> articlesFound, Article currentlySelectedArticle);
    void onGroupThemesLoaded(int groupId);
    void onThemeLoaded(int id, int size);
    void onAllDataLoaded();
    void onMapOptionSelected(Event event);
    void onEventSelected(Event event);
    /**
     * ArticleFragment calls this after a pull. By then it has already moved
     * MainActivity.currentArticlePosition to the article passed in.
     */
    void onNextArticle(Article article);
    void onNextMessage(Message message);
    void onCalendarLoaded(Calendar agenda);
    /**
     * AgendaFragment calls this from the menu button it wires up in the activity layout.
     */
    void toggleMenu();
    void backToTheme();
    void onSendArticle(Article article);
    void onMessageDelete(Message message);
    void onSendPressed(String format, String name, String email, String subject);
    void onGoToSearch();
    void onGoToReflectionApp();
}

package nl.galmefen.KNMG.models;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for Tag
 */
public class Tag implements Serializable {

    private int id;

    /**
     * The server's "Id" is stored as remoteId. themeId has no JSON key; it holds the local id of
     * the theme.
     */
    @JsonProperty("Id")
    private int remoteId;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("Articles")
    private List<Article> articles;

    private int themeId;

    /**
     * A colour as Color.parseColor reads it, such as "#RRGGBB".
     */
    @JsonProperty("Color")
    private String color;

    /**
     * Empty constructor for Jackson.
     */
    public Tag() {
    }

    /**
     * Tag object constructor.
     * @param id
     * @param remoteId
     * @param title
     * @param articles
     * @param themeId
     * @param color
     */
    public Tag(int id, int remoteId, String title, List<Article> articles, int themeId, String color) {
        this.id = id;
        this.remoteId = remoteId;
        this.title = title;
        this.articles = articles;
        this.themeId = themeId;
        this.color = color;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}

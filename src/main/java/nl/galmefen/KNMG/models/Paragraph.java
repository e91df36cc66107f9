package nl.galmefen.KNMG.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for a paragraph of an article.
 */
public class Paragraph implements Serializable {

    private int id;

    /**
     * Local id of the article; it has no JSON key.
     */
    private int articleId;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("Text")
    private String text;

    /**
     * Empty constructor for Jackson.
     */
    public Paragraph() {
    }

    /**
     * Paragraph object constructor.
     * @param id
     * @param articleId
     * @param title
     * @param text
     */
    public Paragraph(int id, int articleId, String title, String text) {
        this.id = id;
        this.articleId = articleId;
        this.title = title;
        this.text = text;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}

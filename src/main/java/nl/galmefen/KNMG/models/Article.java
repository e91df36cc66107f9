/*
 * Holds one article as a plain data object: Jackson fills each field marked with @JsonProperty
 * from the capitalised JSON key it names. The fields id, headerPath, tagRemoteId, read and themeId
 * carry no JSON key name and are set through the full constructor or the setters. The snake_case
 * string constants give each stored value a name for code outside this class. Getters and setters
 * hold no logic and share nothing but the fields, so no call order is needed. Getters hand back
 * the stored Date and List references themselves, so changes made to those objects show in the
 * article.
 */
package nl.galmefen.KNMG.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for Article
 */
public class Article implements Serializable {
    public static final String ID = "id";

    /**
     * remoteId comes from the JSON key "Id", while the separate id field below has no JSON key;
     * setId and setRemoteId change them independently, so the two numbers need not match.
     */
    @JsonProperty("Id")
    private int remoteId;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("SubTitle")
    private String subtitle;

    @JsonProperty("HeaderImage")
    private String headerImage;

    private String headerPath;

    @JsonProperty("Text")
    private String text;

    @JsonProperty("YoutubeUrl")
    private String youtubeUrl;

    @JsonProperty("YoutubeDescription")
    private String youtubeDescription;

    /**
     * Paragraphs arrive as a JSON list mapped to Paragraph objects; the list reference is stored
     * and returned as given, so a caller that later edits its list also edits this article.
     */
    @JsonProperty("Paragraphs")
    private List<Paragraph> paragraphs;

    @JsonProperty("FooterText")
    private String footerText;

    /**
     * Both dates are mutable java.util.Date objects kept by reference, so changing a Date returned
     * by a getter changes the article's own value.
     */
    @JsonProperty("CreateDate")
    private Date dateCreated;

    @JsonProperty("UpdateDate")
    private Date dateUpdated;

    /**
     * theme holds the text from "CurrentTheme", while themeId below is a separate int with no JSON
     * key; setting one never updates the other.
     */
    @JsonProperty("CurrentTheme")
    private String theme;

    private int id;

    /**
     * This field is read and written through getTagId, setTagId and the constructor's tagId
     * parameter, and is paired with the TAG_ID constant rather than a name of its own.
     */
    private int tagRemoteId;

    /**
     * Like any int field, read starts at 0 until the constructor or setRead gives another value.
     */
    private int read;
    
    private int themeId;

    // custom mail to link for the article.
    @JsonProperty("MailToUrl")
    private String mailToUrl;

    public static final String TAG_ID = "tag_id";

    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";
    public static final String HEADER_IMAGE = "header_image";
    public static final String HEADER_PATH = "header_path";
    public static final String TEXT = "text";
    public static final String DATE_UPDATED = "date_updated";
    public static final String CURRENT_THEME = "current_theme";
    public static final String REMOTE_ID = "remote_id";
    public static final String DARE_CREATED = "date_created";
    public static final String FOOTER_TEXT = "footer_text";
    public static final String READ = "read";
    public static final String THEME_ID = "theme_id";
    public static final String YOUTUBE_URL = "youtube_url";
    public static final String YOUTUBE_DESCRIPTION = "youtube_description";
    public static final String MAIL_TO_URL = "mail_to_url";

    /**
     * Jackson builds articles through this no-argument constructor before setting the annotated
     * fields, so removing it would break deserialization.
     */
    public Article() {

    }

    /**
     * Article object constructor.
     * @param id
     * @param remoteId
     * @param title
     * @param subtitle
     * @param headerImage
     * @param headerPath
     * @param text
     * @param footerText
     * @param dateCreated
     * @param dateUpdated
     * @param theme
     * @param tagId
     * @param read
     * @param themeId
     * @param mailToLink
     */
    public Article(int id, int remoteId, String title, String subtitle, String headerImage, String headerPath,
                   String text, String youtubeUrl, String youtubeDescription, List<Paragraph> paragraphs, String footerText, Date dateCreated,
                   Date dateUpdated, String theme, int tagId, int read, int themeId, String mailToLink) {
        // Every one of the eighteen fields is assigned, with no checks, so null strings, dates and
        // lists pass straight through; tagId lands in tagRemoteId and mailToLink in mailToUrl.
        this.id = id;
        this.remoteId = remoteId;
        this.title = title;
        this.subtitle = subtitle;
        this.headerImage = headerImage;
        this.headerPath = headerPath;
        this.text = text;
        this.youtubeUrl = youtubeUrl;
        this.youtubeDescription = youtubeDescription;
        this.paragraphs = paragraphs;
        this.footerText = footerText;
        this.dateCreated = dateCreated;
        this.dateUpdated = dateUpdated;
        this.theme = theme;
        this.tagRemoteId = tagId;
        this.read = read;
        this.themeId = themeId;
        this.mailToUrl = mailToLink;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public void setHeaderImage(String headerImage) {
        this.headerImage = headerImage;
    }

    public String getHeaderPath() {
        return headerPath;
    }

    public void setHeaderPath(String headerPath) {
        this.headerPath = headerPath;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
    }

    public String getYoutubeDescription() {
        return youtubeDescription;
    }

    public void setYoutubeDescription(String youtubeDescription) {
        this.youtubeDescription = youtubeDescription;
    }

    public List<Paragraph> getParagraphs() {
        return paragraphs;
    }

    public void setParagraphs(List<Paragraph> paragraphs) {
        this.paragraphs = paragraphs;
    }

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public int getTagId() {
        return this.tagRemoteId;
    }

    public void setTagId(int tagId) {
        this.tagRemoteId = tagId;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }
    
    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public String getMailToUrl() {
        return mailToUrl;
    }

    public void setMailToUrl(String mailToUrl) {
        this.mailToUrl = mailToUrl;
    }
    
}

/*
 * Holds one message: Jackson fills title, messageText, headerImage and the two dates from the JSON
 * keys Title, MessageText, HeaderImage, CreateDate and UpdateDate. The fields id, headerPath, read
 * and deleted have no JSON key name and come from the full constructor or the setters. The
 * snake_case constants name each value for code outside this class. Getters and setters hold no
 * logic and return the stored Date objects by reference.
 */
package nl.galmefen.KNMG.models;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for Message
 */
public class Message implements Serializable {
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String MESSAGE_TEXT = "message_text";
    public static final String HEADER_IMAGE = "header_image";
    public static final String HEADER_PATH = "header_path";
    public static final String DATE_CREATED = "date_created";
    public static final String DATE_UPDATED = "date_updated";
    public static final String READ = "read";
    public static final String DELETED = "deleted";

    private int id;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("MessageText")
    private String messageText;

    @JsonProperty("HeaderImage")
    private String headerImage;

    @JsonProperty("CreateDate")
    private Date createDate;

    @JsonProperty("UpdateDate")
    private Date updateDate;

    private String headerPath;

    /**
     * read and deleted are plain ints that start at 0; this class only stores them and attaches no
     * meaning to any value.
     */
    private int read;
    
    private int deleted;

    /**
     * Jackson builds messages through this no-argument constructor before setting the annotated
     * fields, so removing it would break deserialization.
     */
    public Message() {
    }

    /**
     * Message object constructor.
     * @param id
     * @param title
     * @param messageText
     * @param headerImage
     * @param headerImagePath
     * @param createDate
     * @param updateDate
     * @param read
     * @param deleted
     */
    public Message(int id, String title, String messageText, String headerImage, String headerImagePath, 
                   Date createDate, Date updateDate, int read, int deleted) {
        // The constructor takes headerImage before headerImagePath, and headerImagePath is stored
        // in headerPath. All nine fields are assigned without checks, so nulls pass through
        // unchanged.
        this.id = id;
        this.title = title;
        this.messageText = messageText;
        this.headerImage = headerImage;
        this.createDate = createDate;
        this.updateDate = updateDate;
        this.headerPath = headerImagePath;
        this.read = read;
        this.deleted = deleted;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public void setHeaderImage(String headerImage) {
        this.headerImage = headerImage;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
    
    public String getHeaderPath() {
        return headerPath;
    }

    public void setHeaderPath(String headerPath) {
        this.headerPath = headerPath;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }
    
    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}

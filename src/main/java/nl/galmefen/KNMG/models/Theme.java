package nl.galmefen.KNMG.models;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for Theme
 */
public class Theme implements Serializable {

    private int id;

    /**
     * The server's "Id" is stored as remoteId. groupId has no JSON key; it holds the local id of
     * the group the theme was loaded for.
     */
    @JsonProperty("Id")
    private int remoteId;

    @JsonProperty("Tags")
    private List<Tag> tags;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("IntroText")
    private String introText;

    private int groupId;

    /**
     * Empty constructor for Jackson.
     */
    public Theme() {
    }

    /**
     * Theme object constructor.
     * @param id
     * @param remoteId
     * @param tags
     * @param title
     * @param introText
     * @param groupId
     */
    public Theme(int id, int remoteId, List<Tag> tags, String title, String introText, int groupId) {
        this.id = id;
        this.remoteId = remoteId;
        this.tags = tags;
        this.title = title;
        this.introText = introText;
        this.groupId = groupId;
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

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntroText() {
        return introText;
    }

    public void setIntroText(String introText) {
        this.introText = introText;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}

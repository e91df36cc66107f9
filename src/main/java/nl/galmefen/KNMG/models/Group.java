package nl.galmefen.KNMG.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for Group
 */
public class Group implements Serializable {

    private int id;

    /**
     * The server's "Id" is stored here; the local id has no JSON key.
     */
    @JsonProperty("Id")
    private int groupId;

    @JsonProperty("Title")
    private String title;

    /**
     * Empty constructor for Jackson.
     */
    public Group() {
    }

    /**
     * Group object constructor.
     * @param id
     * @param title
     * @param groupId
     */
    public Group(int id, String title, int groupId) {
        this.id = id;
        this.title = title;
        this.groupId = groupId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getGroupId() {
        return groupId;
    }
}

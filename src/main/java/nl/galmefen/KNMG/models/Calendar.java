package nl.galmefen.KNMG.models;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for the calendar with its events.
 */
public class Calendar implements Serializable {

    private int id;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("Text")
    private String text;

    @JsonProperty("Events")
    private List<Event> events;

    /**
     * The date the calendar was requested for; it has no JSON key.
     */
    private String dateRequested;

    /**
     * Empty constructor for Jackson.
     */
    public Calendar() {
    }

    /**
     * Calendar object constructor.
     * @param id
     * @param title
     * @param text
     * @param events
     * @param dateRequested
     */
    public Calendar(int id, String title, String text, List<Event> events, String dateRequested) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.events = events;
        this.dateRequested = dateRequested;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public List<Event> getEvents() {
        return events;
    }

    public String getDateRequested() {
        return dateRequested;
    }
}

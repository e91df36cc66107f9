/*
 * Holds the two email addresses read from the JSON keys FeedbackEmail and EventsEmail, with plain
 * getters and setters that do no checks, so either value may be null.
 */
package nl.galmefen.KNMG.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for contact info.
 * Holds needed email addresses.
 */
public class ContactInfo {

    public static final String ID = "id";
    /**
     * FEEDBACK and EVENTS pair with feedbackEmail and eventsEmail as names for code outside this
     * class.
     */
    public static final String FEEDBACK = "feedback";
    public static final String EVENTS = "events";

    @JsonProperty("FeedbackEmail")
    private String feedbackEmail;

    @JsonProperty("EventsEmail")
    private String eventsEmail;

    /**
     * Jackson creates instances through this no-argument constructor and then sets the two fields.
     */
    public ContactInfo() {
    }

    /**
     * ContactInfo object constructor.
     * @param feedbackEmail
     * @param eventsEmail
     */
    public ContactInfo(String feedbackEmail, String eventsEmail) {
        this.feedbackEmail = feedbackEmail;
        this.eventsEmail = eventsEmail;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public void setFeedbackEmail(String feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
    }

    public String getEventsEmail() {
        return eventsEmail;
    }

    public void setEventsEmail(String eventsEmail) {
        this.eventsEmail = eventsEmail;
    }
}

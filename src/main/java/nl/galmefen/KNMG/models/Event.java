/*
 * Holds one calendar event: Jackson fills the @JsonProperty fields from capitalised JSON keys,
 * including a nested LocationModel from "LocationCoords". The fields id, calendarId, subsctibed,
 * read and headerPath have no JSON key name and come from the full constructor or the setters. The
 * snake_case constants name each value for code outside this class. Equality and hashing use
 * remoteId alone, so any two Event objects with the same remote number count as the same event
 * whatever their other fields hold. Getters return stored references, including the mutable Date
 * and LocationModel objects.
 */
package nl.galmefen.KNMG.models;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for calendar event.
 */
public class Event implements Serializable {

    public static final String ID = "id";
    public static final String REMOTE_ID = "remote_id";
    public static final String TITLE = "title";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String TIME = "time";
    public static final String LOCATION = "location";
    public static final String SUBJECT = "subject";
    public static final String ACC_STATUS = "acc_status";
    public static final String ACC_POINTS = "acc_points";
    public static final String ACC_COMPANY = "acc_company";
    public static final String EVENT_DESCRIPTION = "event_description";
    public static final String CALENDAR_ID = "calendar_id";
    public static final String SUBSCRIBED = "subscribed";
    public static final String REGISTER_URL = "register_url";
    public static final String HEADER_IMAGE = "header_image";
    public static final String HEADER_PATH = "header_path";
    public static final String READ = "read";

    @JsonProperty("CreateDate")
    private Date createDate;

    @JsonProperty("UpdateDate")
    private Date updateDate;

    /**
     * Both subsctibed and read start at 0 from their initializers, so an event built by Jackson or
     * the no-argument constructor holds 0 in each until a setter or the full constructor changes
     * it.
     */
    private int subsctibed = 0;

    private int read = 0;

    /**
     * id is a separate number from remoteId and plays no part in equals or hashCode.
     */
    private int id;

    @JsonProperty("Id")
    private int remoteId;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("StartDate")
    private Date startDate;

    @JsonProperty("EndDate")
    private Date endDate;

    /**
     * time is free text kept apart from startDate and endDate; nothing here parses it or checks it
     * against those dates.
     */
    @JsonProperty("Time")
    private String time;

    @JsonProperty("Location")
    private String location;

    @JsonProperty("LocationCoords")
    private LocationModel locationCoordinates;

    @JsonProperty("Subject")
    private String subject;

    @JsonProperty("AccreditationStatus")
    private String accreditationStatus;

    /**
     * accreditationPoints is kept as a String, so values are neither parsed nor range-checked in
     * this class.
     */
    @JsonProperty("AccreditationPoints")
    private String accreditationPoints;

    @JsonProperty("AccreditationCompany")
    private String accreditationCompany;

    @JsonProperty("EventDescription")
    private String eventDescription;

    /**
     * calendarId has no JSON key; it is set through the constructor's calebdarId parameter or
     * setCalendarId.
     */
    private int calendarId;

    @JsonProperty("RegisterUrl")
    private String registerUrl;

    /**
     * headerImage comes from the JSON key "HeaderImage" or the constructor's headerImageRemote
     * parameter, while headerPath below comes from headerImageLocal or setHeaderPath.
     */
    @JsonProperty("HeaderImage")
    private String headerImage;

    private String headerPath;

    /**
     * Jackson builds events through this no-argument constructor before setting the annotated
     * fields, so removing it would break deserialization.
     */
    public Event() {

    }

    /**
     * Event object constructor.
     * @param id
     * @param remoteId
     * @param title
     * @param startDate
     * @param endDate
     * @param time
     * @param location
     * @param coordinate
     * @param subject
     * @param accreditationStatus
     * @param accreditationPoint
     * @param accreditationCompany
     * @param eventDescription
     * @param calebdarId
     * @param subscribed
     * @param registerUrl
     * @param headerImageRemote
     * @param headerImageLocal
     * @param read
     */
    public Event(int id, int remoteId, String title, 
                 Date startDate, Date endDate, String time, 
                 String location, LocationModel coordinate, String subject, 
                 String accreditationStatus, String accreditationPoint, 
                 String accreditationCompany, String eventDescription, int calebdarId,
                 int subscribed, String registerUrl,
                 String headerImageRemote, String headerImageLocal, int read) {
        // Assigns every field except createDate and updateDate, without checks. calebdarId goes to
        // calendarId, subscribed to subsctibed, headerImageRemote to headerImage and
        // headerImageLocal to headerPath.
        this.id = id;
        this.remoteId = remoteId;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.time = time;
        this.location = location;
        this.locationCoordinates = coordinate;
        this.subject = subject;
        this.accreditationStatus = accreditationStatus;
        this.accreditationPoints = accreditationPoint;
        this.accreditationCompany = accreditationCompany;
        this.eventDescription = eventDescription;
        this.calendarId = calebdarId;
        this.subsctibed = subscribed;
        this.registerUrl = registerUrl;
        this.headerImage = headerImageRemote;
        this.headerPath = headerImageLocal;
        this.read = read;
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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public LocationModel getLocationCoordinates() {
        return locationCoordinates;
    }

    public void setLocationCoordinates(LocationModel locationCoordinates) {
        this.locationCoordinates = locationCoordinates;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAccreditationStatus() {
        return accreditationStatus;
    }

    public void setAccreditationStatus(String accreditationStatus) {
        this.accreditationStatus = accreditationStatus;
    }

    public String getAccreditationPoints() {
        return accreditationPoints;
    }

    public void setAccreditationPoints(String accreditationPoints) {
        this.accreditationPoints = accreditationPoints;
    }

    public String getAccreditationCompany() {
        return accreditationCompany;
    }

    public void setAccreditationCompany(String accreditationCompany) {
        this.accreditationCompany = accreditationCompany;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public int getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(int calendarId) {
        this.calendarId = calendarId;
    }

    public int getSubsctibed() {
        return subsctibed;
    }

    public void setSubsctibed(int subsctibed) {
        this.subsctibed = subsctibed;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public String getHeaderPath() {
        return headerPath;
    }

    public void setHeaderPath(String headerPath) {
        this.headerPath = headerPath;
    }

    // SearchFragment skips an event already in its results by contains, so two copies of one
    // stored event are equal.
    @Override
    public boolean equals(Object o) {
        // Example: two events with remoteId 12 but different titles are equal. An Event compared
        // with a non-Event or with null gives false, because instanceof fails for both. Events
        // whose remoteId was never set all hold 0 and so all equal each other.
        return o instanceof Event && ((Event) o).remoteId == remoteId;
    }

    @Override
    public int hashCode() {
        // Returns remoteId itself, so equal events always share a hash. If setRemoteId changes an
        // event while it sits in a HashSet or is a HashMap key, the event stays in its old bucket
        // and lookups then miss it.
        return remoteId;
    }
}

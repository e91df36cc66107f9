package nl.galmefen.KNMG.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for the coordinates of an event's location.
 */
public class LocationModel implements Serializable {

    private int id;

    @JsonProperty("Latitude")
    private double latitude;

    @JsonProperty("Longitude")
    private double longitude;

    @JsonProperty("Zoom")
    private int zoom;

    /**
     * Local id of the event; it has no JSON key.
     */
    private int locationId;

    /**
     * Empty constructor for Jackson.
     */
    public LocationModel() {
    }

    /**
     * LocationModel object constructor.
     * @param id
     * @param latitude
     * @param longitude
     * @param zoom
     * @param locationId
     */
    public LocationModel(int id, double latitude, double longitude, int zoom, int locationId) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.locationId = locationId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }
}

/*
 * Public mutable pair of coordinates; the constructor takes longitude first, then latitude.
 */
package app.prayer;

public class LatLng {
    public double longitude;
    public double latitude;

    public LatLng(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}

/*
 * Plain settings holder with map fields. The constructor presets mapsrc to "gm", and every other
 * field keeps its Java default, so maptype starts as the zero char.
 */
package com.evvirel.model;

public class MessagesOptions {
    public String service;
    public String mcc;
    public String mnc;
    public String statKey;
    public double lat;
    public double lon;
    public double userLat;
    public double userLon;
    public String mapsrc;
    public int zoom;
    public char maptype;

    public MessagesOptions() {
        super();
        this.mapsrc = "gm";
    }
}

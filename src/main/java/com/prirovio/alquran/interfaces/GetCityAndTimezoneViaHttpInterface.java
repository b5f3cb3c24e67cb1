package com.prirovio.alquran.interfaces;

public interface GetCityAndTimezoneViaHttpInterface {
    void onCityAndTimezoneViaHttpLoaded(String city);
}

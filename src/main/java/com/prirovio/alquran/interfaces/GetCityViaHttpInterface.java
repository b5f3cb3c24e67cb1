package com.prirovio.alquran.interfaces;

public interface GetCityViaHttpInterface {
    void onCityViaHttpLoaded(String city);
}

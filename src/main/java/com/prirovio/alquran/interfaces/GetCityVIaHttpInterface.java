package com.prirovio.alquran.interfaces;

public interface GetCityVIaHttpInterface {
    void onCityViaHttpLoaded(String city);
}

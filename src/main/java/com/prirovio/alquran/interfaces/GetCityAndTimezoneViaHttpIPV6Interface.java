package com.prirovio.alquran.interfaces;

public interface GetCityAndTimezoneViaHttpIPV6Interface {
    void onCityAndTimezoneViaHttpIPV6Loaded(String city);
}

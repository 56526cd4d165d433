package com.talvenor.time4work.holidays;

import com.talvenor.android.util.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kayaposoft data connector.
 */
public final class HolidayLoader {

    /**
     * Fetches the list of holidays from Kayaposoft webservice.
     * @param year the year (4-digit)
     * @param countryCode the country code.
     * @return the list of holidays, or null if the request failed
     */
    public static Set<Date> fetchHolidays(int year, String countryCode) {
        HttpURLConnection connection = null;
        // Stays null unless the server answers HTTP 200 with a list that parses whole.
        Set<Date> holidays = null;
        try {
            String url = String.format(
                    "http://kayaposoft.com/enrico/json/v1.0/?action=getPublicHolidaysForYear&year=%d&country=%s&region=",
                    year, countryCode);
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Fetch data
                holidays = new HashSet<Date>();
                String responseJson = AppUtils.readStream(connection.getInputStream());
                // Convert to holidays
                JSONArray jsonHolidays = new JSONArray(responseJson);
                // One Calendar is reused for every entry. set(year, month, day) keeps the current
                // time of day, so each Date carries the time of this call, not midnight.
                Calendar calendar = Calendar.getInstance();
                for (int i = 0; i < jsonHolidays.length(); i++) {
                    JSONObject holidayObject = jsonHolidays.getJSONObject(i);
                    JSONObject date = holidayObject.getJSONObject("date");
                    if (date != null) {
                        int day = date.getInt("day");
                        int month = date.getInt("month");
                        // The JSON month is 1-based and Calendar months are 0-based: month 12
                        // becomes 11. The year comes from the argument, not from the response.
                        calendar.set(year, month - 1, day);
                        holidays.add(calendar.getTime());
                    }
                }
            }
        } catch (Exception ex) {
            // A failed load is told apart from an empty one.
            holidays = null;
        } finally {
            // Null when building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return holidays;
    }

}

/*
 * Checks ServicesTable's availability rules against a fixed table of New York services. Each query
 * pins Joda's clock to a UTC instant and lists the display names isServiceAvailable offers.
 * Opening days and hours are read in New York time through the location's offset of -5 in
 * serviceTimes. The preferences hold the location and language that select those entries. tearDown
 * restores the real clock so later tests are not left on the fixed instant.
 */
package com.drarimex.contact.models;

import com.drarimex.contact.AppTest;
import static org.junit.Assert.assertEquals;

import androidx.collection.ArrayMap;

import com.drarimex.contact.App;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTableTest extends AppTest {
    /**
     * Common leading fields that put every entry in New York and English. The V entry repeats
     * fallbackId after this prefix, and the later 'N' is the value its fallback test relies on.
     */
    private static final String NY = "{select_Location:'New+York',R_Language:'EN',fallbackId:'',showOrder:'0',";
    private ServicesTable table;

    @Before
    public void setUp() {
        App.instance.getPreferences().edit().putString("location", "New York").putString("lang", "EN").commit();
        App.instance.serviceTimes = new ArrayMap<>();
        App.instance.serviceTimes.put("New York", new ServiceTime(-5, 0, "New+York"));
        table = new ServicesTable();
        table.setTable(new Gson().<List<ServiceDefinition>>fromJson("["
                + NY + "serviceDefinitionID:'C',serviceType:'CHAT',displayName:'NY chat',opening_days:'1,2,3,4,5',opening_time:'09:00',closing_time:'17:00'},"
                + NY + "serviceDefinitionID:'E',serviceType:'CHAT',displayName:'Evening',opening_days:'1',opening_time:'18:00',closing_time:'23:00'},"
                + NY + "serviceDefinitionID:'V',serviceType:'VOICE',displayName:'Hotline',opening_days:'1,2,3,4,5',opening_time:'09:00',closing_time:'17:00',fallbackId:'N'},"
                + NY + "serviceDefinitionID:'N',serviceType:'VOICE',displayName:'Night line',opening_days:'6,7',opening_time:'00:00',closing_time:'23:59'},"
                + NY + "serviceDefinitionID:'B',serviceType:'CALLBACK',displayName:'Callback',opening_days:'2',opening_time:'10:00',closing_time:'11:00'}]",
                new TypeToken<List<ServiceDefinition>>() {}.getType()));
        App.instance.servicesTable = table;
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private String subjects(String utc, String type) {
        // The clock stays fixed after this call, so assertions that follow on the table, such as
        // nearServiceDateLocal, see the same instant.
        DateTimeUtils.setCurrentMillisFixed(DateTime.parse(utc).getMillis());
        StringBuilder names = new StringBuilder();
        for (ServiceDefinition sd : table.isServiceAvailable(type).getSubjects())
            names.append(names.length() == 0 ? "" : ",").append(sd.getDisplayName());
        return names.toString();
    }

    /** Opening days and hours are those of the location's offset; a closed service records its next opening. */
    @Test
    public void availabilityFollowsTheLocationTime() {
        // 2024-03-04 is a Monday. 14:30 UTC is 09:30 in New York, inside the 09:00 to 17:00 hours
        // on day 1, but before the evening chat's 18:00 start.
        assertEquals("NY chat", subjects("2024-03-04T14:30:00Z", "CHAT"));
        // 13:30 UTC is 08:30 in New York, so nothing is open yet. The next opening is Monday 09:00
        // New York time, which is 14:00 UTC and prints as "1 14:00" with Joda's day-of-week
        // pattern.
        assertEquals("", subjects("2024-03-04T13:30:00Z", "CHAT"));
        assertEquals(ServicesTable.Availability.NO_AVAILABLE, table.isServiceAvailable("CHAT").getAvailability());
        assertEquals("1 14:00", table.nearServiceDateLocal.withZone(DateTimeZone.UTC).toString("e HH:mm"));
        // Tuesday 02:00 UTC is Monday 21:00 in New York: the evening chat is open.
        assertEquals("Evening", subjects("2024-03-05T02:00:00Z", "CHAT"));
        // 2024-03-09 is a Saturday, day 6, which no chat lists, so the next opening found is again
        // Monday 14:00 UTC.
        assertEquals("", subjects("2024-03-09T15:00:00Z", "CHAT"));
        assertEquals("1 14:00", table.nearServiceDateLocal.withZone(DateTimeZone.UTC).toString("e HH:mm"));
        // No entry has type EMAIL, so the result is NO_SERVICE rather than NO_AVAILABLE.
        assertEquals(ServicesTable.Availability.NO_SERVICE, table.isServiceAvailable("EMAIL").getAvailability());
    }

    /** A closed service gives way to its open fallback; an open one hides the fallback; bookings ignore hours. */
    @Test
    public void fallbackReplacesAClosedService() {
        // Saturday 10:00 in New York: the Hotline is closed and its fallback, Night line, is open
        // on days 6 and 7. Night line is offered once, not listed twice.
        assertEquals("Night line", subjects("2024-03-09T15:00:00Z", "VOICE"));
        // Monday 10:00 in New York: the Hotline is open. Night line is not open on Mondays and is
        // not shown as a fallback.
        assertEquals("Hotline", subjects("2024-03-04T15:00:00Z", "VOICE"));
        // Monday 18:00 in New York: the Hotline has closed and Night line does not open on Monday,
        // so nothing is offered.
        assertEquals("", subjects("2024-03-04T23:00:00Z", "VOICE"));
        // The callback lists only Tuesday from 10:00 to 11:00, yet it is offered on Saturday
        // because callback bookings ignore opening hours.
        assertEquals("Callback", subjects("2024-03-09T15:00:00Z", "CALLBACK"));
        // Closed services naming each other, or themselves, as fallback offer nothing.
        table.setTable(new Gson().<List<ServiceDefinition>>fromJson("["
                + NY + "serviceDefinitionID:'A',serviceType:'VOICE',displayName:'A',opening_days:'1',opening_time:'09:00',closing_time:'17:00',fallbackId:'B'},"
                + NY + "serviceDefinitionID:'B',serviceType:'VOICE',displayName:'B',opening_days:'1',opening_time:'09:00',closing_time:'17:00',fallbackId:'A'},"
                + NY + "serviceDefinitionID:'S',serviceType:'CHAT',displayName:'S',opening_days:'1',opening_time:'09:00',closing_time:'17:00',fallbackId:'S'}]",
                new TypeToken<List<ServiceDefinition>>() {}.getType()));
        // A and B each name the other, and S names itself. The fallback lookup must end on such
        // loops and offer nothing.
        assertEquals("", subjects("2024-03-09T15:00:00Z", "VOICE"));
        assertEquals("", subjects("2024-03-09T15:00:00Z", "CHAT"));
    }
}

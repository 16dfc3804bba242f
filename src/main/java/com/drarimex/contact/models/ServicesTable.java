/*
 * Picks which contact services to offer for the user's stored location and language from a table
 * of service definitions supplied through setTable. getSubjects filters the table by type,
 * location and language. For candidates not taken by the callback and tech-bar rule, it checks the
 * opening window from calculateDate; when one is closed it follows the fallback chain in
 * getFallbackSubject or records the next opening in calculateNearAvailableSlot. The result is
 * deduplicated by removeDuplicates and ordered by sortSubjects. isServiceAvailable wraps
 * getSubjects and reports whether a type exists, is open or is closed, while fallback marks stay
 * on the shared definitions until resetFallbackServices clears them.
 */
package com.drarimex.contact.models;

import android.content.SharedPreferences;

import com.drarimex.contact.App;
import com.drarimex.contact.utils.Log;
import com.drarimex.contact.utils.TimeHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds the service definitions and filters them by type, location, language and opening hours.
 * nearServiceDate, nearServiceDef and nearServiceDateLocal record the next opening found when a service is closed.
 */
public class ServicesTable {
    public DateTime nearServiceDateLocal;
    public DateTime nearServiceDate;
    public ServiceDefinition nearServiceDef;
    /**
     * Supplies the "lang" and "location" strings behind every filter; they are read again at each
     * call, so a changed preference applies to the next query.
     */
    SharedPreferences prefs;
    /**
     * Null until setTable is called; every lookup iterates it, so it must be set before any query.
     */
    private List<ServiceDefinition> Table;

    public ServicesTable() {
        prefs = App.instance.getPreferences();
    }

    /**
     * Returns the first entry whose type is exactly "CHAT", or null when there is none, ignoring
     * location, language and hours.
     */
    public ServiceDefinition getChatServ() {
        for (ServiceDefinition servDef : Table) {
            if (servDef.getServiceType().contentEquals("CHAT")) {
                return servDef;
            }

        }
        return null;
    }

    public List<ServiceDefinition> getSubjects(String ServiceType) {
        Log.debug("SPXGetSubjects", "entered class");
        // Cleared so the nearest-opening search in calculateNearAvailableSlot starts fresh for
        // this query.
        nearServiceDate = null;
        nearServiceDef = null;
        String lang = prefs.getString("lang", "");
        String curCountry = prefs.getString("location", "");
        // Supplies the UTC offset used to read this location's opening hours.
        ServiceTime st = App.instance.serviceTimes.get(prefs.getString("location", ""));
        Log.debug("SPXGetSubjects", "Location:" + prefs.getString("location", ""));
        ArrayList<ServiceDefinition> options = new ArrayList<ServiceDefinition>();
        for (ServiceDefinition tempServ : Table) {

            // Entries with no location are never offered.
            if (!tempServ.getSelect_Location().isEmpty()) {

                try {
                    // Callback and tech-bar entries need the stored country inside their decoded
                    // location and an exact language match, and are added with no opening-hours
                    // check.
                    if (((ServiceType.equals("CALLBACK") && tempServ.getServiceType().equals("CALLBACK"))
                            || (ServiceType.equals("TECHBAR") && tempServ.getServiceType().equals("TECHBAR")))
                            && URLDecoder.decode(tempServ.getSelect_Location(), "UTF-8").contains(curCountry)
                            && lang.contentEquals(tempServ.getR_Language())) {
                        options.add(tempServ);
                        continue;

                    } else if (ServiceType.contentEquals(tempServ.getServiceType()) && ((tempServ.isFallback()) || (!tempServ.isFallback() && lang.contentEquals(tempServ.getR_Language())))) {

                        // Other matching types pass either by an exact language match or because
                        // an earlier query marked them as a fallback target, which lets a fallback
                        // in another language through.
                        String decodedLocation;
                        // Any failure below, such as an opening time not in HH:mm form or a
                        // non-numeric opening day, is swallowed and the entry is left out.
                        try {
                            decodedLocation = URLDecoder.decode(tempServ.getSelect_Location(), "UTF-8");
                            if (decodedLocation.isEmpty())
                                decodedLocation="\"default\"";
                            // With no service time, or when the entry's location contains the
                            // decoded service-time location, the entry goes on to the hours check.
                            if (st == null || (decodedLocation.contains(URLDecoder.decode(st.getLocation(), "UTF-8")))) {

                                CalculatedDateModel calcModel = calculateDate(st, tempServ);

                                int myDayOfWeek = calcModel.getMyDayOfWeek();
                                DateTime myUTCCurTime = calcModel.getMyUTCCurTime();
                                DateTime srvcStart = calcModel.getSrvcStart();
                                DateTime srvcEnd = calcModel.getSrvcEnd();

                                // Open when the location's day number (1 for Monday to 7 for
                                // Sunday) appears in the opening-days string and now lies strictly
                                // between start and end; the day test is a substring match on a
                                // list such as "1,2,3,4,5".
                                if (tempServ.getOpening_days().contains("" + myDayOfWeek) && myUTCCurTime.isBefore(srvcEnd) && myUTCCurTime.isAfter(srvcStart)) {
                                    options.add(tempServ);
                                    Log.debug("SPXGetSubjects", "Added: " + tempServ.getDisplayName());
                                    continue;
                                } else {

                                    Log.debug("SPXGetSubjects", "Not Added: " + tempServ.getDisplayName() + " checking fallback...");

                                    //Fallback starts
                                    ServiceDefinition servDef = null;
                                    // A new seen set for each entry lets each chain be walked on
                                    // its own while still stopping loops inside it.
                                    if ((servDef = getFallbackSubject(tempServ, new HashSet<String>())) != null) {
                                        Log.debug("SPXGetSubjects", "Added fallback: " + servDef.getDisplayName());
                                        options.add(servDef);
                                        continue;
                                    }
                                    //Fallback ends

                                    //No fallback
                                    calculateNearAvailableSlot(tempServ, myDayOfWeek, myUTCCurTime, srvcStart);

                                }

                            }
                        } catch (Exception e) {
                        }
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    continue;
                }


            }

        }

        //Removing duplicate services
        options = removeDuplicates(options);

        // Runs after removeDuplicates, so the ordering sees each service once.
        return sortSubjects(options);
    }

    /**
     * Turns an entry's HH:mm opening and closing times, read as location time, into UTC instants
     * for the window nearest now; with offset +2:00, opening 09:00 and closing 17:00 the window is
     * today 07:00 to 15:00 UTC.
     */
    private CalculatedDateModel calculateDate(ServiceTime st, ServiceDefinition tempServ) {
        int offsetHours = st.getOffsetHours();
        int offsetMinutes = st.getOffsetMinutes();

        Log.debug("SPXGetSubjects", "SD-open: " + tempServ.getDisplayName() + "\t" + tempServ.getOpening_time() + "\t" + tempServ.getClosing_time() + "\t" + tempServ.getOpening_days());
        Log.debug("SPXGetSubjects", "ServTime-hrs: " + offsetHours);
        Log.debug("SPXGetSubjects", "ServTime-min: " + offsetMinutes);
        Log.debug("SPXGetSubjects", "ServTime-loc: " + st.getLocation());

        DateTimeZone zone = DateTimeZone.getDefault();
        Log.debug("SPXGetSubjects", "MyTimeZone: " + zone.getID() + "\t" + TimeHelper.getTimeZoneOffsetHours() + ":" + TimeHelper.getTimeZoneOffsetMinutes());

        DateTime dtU = new DateTime(DateTimeZone.UTC);
        // Used only for the log line below.
        DateTime dtL = dtU.withZone(zone);
        // Shifting UTC by the location offset gives the day of week at the location, not on the
        // device.
        int myDayOfWeek = dtU.plusHours(offsetHours).plusMinutes(offsetMinutes).getDayOfWeek();
        Log.debug("SPXGetSubjects", "MyLocalTime: " + dtL.toString());
        Log.debug("SPXGetSubjects", "MyUTCTime: " + dtU.toString());
        Log.debug("SPXGetSubjects", "MyDayOfWeek: " + myDayOfWeek);

        DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");
        // withTime keeps today's UTC date and replaces only the time; a string that does not match
        // HH:mm makes the parse throw IllegalArgumentException.
        DateTime openingTime = new DateTime(DateTimeZone.UTC).withTime(timeFormat.parseLocalTime(tempServ.getOpening_time()));
        DateTime closingTime = new DateTime(DateTimeZone.UTC).withTime(timeFormat.parseLocalTime(tempServ.getClosing_time()));


        // Subtracting the offset turns location time into UTC and may cross into another UTC day.
        DateTime start = openingTime.minusHours(offsetHours).minusMinutes(offsetMinutes);
        DateTime end = closingTime.minusHours(offsetHours).minusMinutes(offsetMinutes);

        Log.debug("SPXGetSubjects", "StartOf-open: " + start.toString());
        Log.debug("SPXGetSubjects", "StartOf-close: " + end.toString());

        Log.debug("SPXGetSubjects", "Compare to end: " + dtU.compareTo(end));
        Log.debug("SPXGetSubjects", "Compare to start" + dtU.compareTo(start));

        // When now is past both bounds the window moves to the next day, and when it is before
        // both, to the previous day, so an overnight window still matches; with offset -5:00,
        // opening 09:00, closing 22:00 and now 01:00 UTC, start today 14:00 and end tomorrow 03:00
        // both lie ahead, so they become yesterday 14:00 and today 03:00, which contain now.
        if (dtU.compareTo(end) > 0 && dtU.compareTo(start) > 0) {
            Log.debug("SPXGetSubjects", "Add one day");
            start = start.plusDays(1);
            end = end.plusDays(1);
        } else if (dtU.compareTo(end) < 0 && dtU.compareTo(start) < 0) {
            Log.debug("SPXGetSubjects", "Minus one day");
            start = start.minusDays(1);
            end = end.minusDays(1);
        }

        Log.debug("SPXGetSubjects", "curGMT " + dtU.toString() + " before end(" + end.toString() + "): " + dtU.isBefore(end));
        Log.debug("SPXGetSubjects", "curGMT " + dtU.toString() + " after start(" + start.toString() + "): " + dtU.isAfter(start));

        return new CalculatedDateModel(dtU, myDayOfWeek, start, end);
    }

    /**
     * For each listed opening day, moves srvcStart to that weekday in the same Monday-to-Sunday
     * week and pushes it a week later if it has already passed; the earliest future start across
     * all closed entries of this query is kept.
     */
    private void calculateNearAvailableSlot(ServiceDefinition tempServ, int myDayOfWeek, DateTime dtU, DateTime srvcStart) {
        Log.debug("SPXGetSubjects", "No fallback.");
        // The first closed entry of a query becomes nearServiceDef with a ten-week placeholder
        // date, even if none of its days beats that placeholder.
        if (nearServiceDate == null) {
            nearServiceDate = new DateTime(DateTimeZone.UTC).plusWeeks(10);
            nearServiceDef = tempServ;
        }

        List<String> days = Arrays.asList(tempServ.getOpening_days().split(","));

        for (int i = 0; i < days.size(); i++) {
            // With now on a Wednesday and days "1,5", this gives Monday and Friday of the current
            // week; Monday has passed, so it becomes next Monday.
            DateTime start = srvcStart.dayOfWeek().setCopy(Integer.parseInt(days.get(i)));
            DateTime unshiftedStart = srvcStart.dayOfWeek().setCopy(Integer.parseInt(days.get(i)));
            if (dtU.compareTo(start) > 0) {
                start = start.plusWeeks(1);
            }

            if (dtU.compareTo(start) < 0 && start.compareTo(nearServiceDate) < 0) {
                DateTimeZone zone = DateTimeZone.getDefault();
                nearServiceDate = start;
                // nearServiceDateLocal takes the date before the one-week shift, in the device zone.
                nearServiceDateLocal = unshiftedStart.withZone(zone);
                nearServiceDef = tempServ;
            }
        }

    }

    /**
     * Follows fallbackId to an entry of the same type, which must be VOICE or CHAT. An open target
     * is returned; a closed one passes on to its own fallback, unless seen already holds it.
     */
    private ServiceDefinition getFallbackSubject(ServiceDefinition closedServ, Set<String> seen) {

        ServiceTime st = App.instance.serviceTimes.get(prefs.getString("location", ""));
        String refId = closedServ.getFallbackId();

        // seen.add returns false for an entry already visited, so a cycle such as A to B to A ends
        // with null instead of recursing forever; an empty fallbackId ends the chain at once.
        if (!refId.isEmpty() && seen.add(closedServ.getServiceDefinitionID())) {
            for (ServiceDefinition fallbackServ : Table) {
                // Only a target of the same type, where that type is VOICE or CHAT, is followed;
                // the first match returns either way, and later entries with the same id are tried
                // only after an exception.
                if (fallbackServ.getServiceDefinitionID().equals(refId) && fallbackServ.getServiceType().equals(closedServ.getServiceType()) && ((fallbackServ.getServiceType().equals("VOICE")) || (fallbackServ.getServiceType().equals("CHAT")))) {

                    try {
                        CalculatedDateModel calcModel = calculateDate(st, fallbackServ);

                        int myDayOfWeek = calcModel.getMyDayOfWeek();
                        DateTime myUTCCurTime = calcModel.getMyUTCCurTime();
                        DateTime srvcStart = calcModel.getSrvcStart();
                        DateTime srvcEnd = calcModel.getSrvcEnd();

                        if (fallbackServ.getOpening_days().contains("" + myDayOfWeek) && myUTCCurTime.isBefore(srvcEnd) && myUTCCurTime.isAfter(srvcStart)) {
                            // The mark stays on the shared definition, so later getSubjects calls
                            // accept it whatever its language until resetFallbackServices clears
                            // it.
                            fallbackServ.setFallback(true);
                            return fallbackServ;
                        } else {
                            return getFallbackSubject(fallbackServ, seen);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The set removes entries that ServiceDefinition's equals and hashCode treat as equal and
     * loses list order, which sortSubjects then restores.
     */
    private ArrayList<ServiceDefinition> removeDuplicates(ArrayList<ServiceDefinition> options) {

        Set<ServiceDefinition> set = new HashSet<ServiceDefinition>();
        set.addAll(options);
        options.clear();
        options.addAll(set);

        // Drops any entry that is another listed entry's fallback target: with A (fallbackId B)
        // and B both present, B is removed and A kept. Removals are gathered first because
        // removing during the loop would throw ConcurrentModificationException.
        List<ServiceDefinition> toRemove = new ArrayList<ServiceDefinition>();
        for (ServiceDefinition serv1 : options) {
            for (ServiceDefinition serv2 : options) {
                if (serv1.getServiceDefinitionID().equals(serv2.getFallbackId())) {
                    toRemove.add(serv1);
                }
            }
        }

        for (ServiceDefinition serv : toRemove) {
            options.remove(serv);
        }
        return options;
    }

    /**
     * Entries with a real show order come first, in ServiceDefinition's own compareTo order,
     * followed by those with an empty, single-space or "0" order sorted case-insensitively by
     * display name. An entry whose show order is null goes into neither list and is missing from
     * the result.
     */
    private ArrayList<ServiceDefinition> sortSubjects(ArrayList<ServiceDefinition> options) {
        ArrayList<ServiceDefinition> sorted = new ArrayList<ServiceDefinition>();
        ArrayList<ServiceDefinition> notSorted = new ArrayList<ServiceDefinition>();
        for (ServiceDefinition sd : options) {
            if (sd.getShowOrder() != null) {
                if (sd.getShowOrder().isEmpty() || sd.getShowOrder().equals(" ") || sd.getShowOrder().equals("0")) {
                    notSorted.add(sd);

                    //Sorted
                } else {
                    sorted.add(sd);
                }
            }
        }
        //SORT

        Collections.sort(sorted);

        Collections.sort(notSorted, new Comparator<ServiceDefinition>() {
            public int compare(ServiceDefinition sd1, ServiceDefinition sd2) {
                return sd1.getDisplayName().compareToIgnoreCase(sd2.getDisplayName());
            }
        });

        sorted.addAll(notSorted);

        return sorted;
    }

    /**
     * Pairs the subjects from getSubjects with their Availability; as an inner class, each
     * instance keeps a reference to its ServicesTable.
     */
    public class ServiceAvType {
        private java.util.List<ServiceDefinition> subjects;
        private Availability availability;

        public ServiceAvType(java.util.List<ServiceDefinition> subjects, Availability availability) {
            this.subjects = subjects;
            this.availability = availability;
        }

        public Availability getAvailability() {
            return availability;
        }

        public List<ServiceDefinition> getSubjects() {
            return subjects;
        }
    }

    /**
     * NO_SERVICE means no entry of the type for this location and language, NO_AVAILABLE means
     * such entries exist but none is offered now, and AVAILABLE means at least one subject is
     * offered.
     */
    public enum Availability {
        NO_SERVICE, AVAILABLE, NO_AVAILABLE
    }


    /**
     * The existence check matches language by substring, unlike the exact match in getSubjects,
     * and ignores hours; subjects are computed only when it passes.
     */
    public ServiceAvType isServiceAvailable(String ServiceType) {
        boolean res = false;
        for (ServiceDefinition servDef : Table) {
            String decodedLocation = null;
            try {
                decodedLocation = URLDecoder.decode(servDef.getSelect_Location(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (ServiceType.contentEquals(servDef.getServiceType()) && decodedLocation.contains(prefs.getString("location", "")) && servDef.getR_Language().contains(prefs.getString("lang", ""))) {
                res = true;
                break;
            }
        }

        if (res) {
            // Goes through the app-wide servicesTable, whose nearest-opening fields this call
            // updates as a side effect.
            List<ServiceDefinition> subjects = App.instance.servicesTable.getSubjects(ServiceType);
            Log.debug("SPXPrePreCHAT", "subjects length: " + subjects.size());
            if (subjects.size() == 0) {
                return (new ServiceAvType(subjects, Availability.NO_AVAILABLE));
            } else {
                return (new ServiceAvType(subjects, Availability.AVAILABLE));
            }
        }

        return (new ServiceAvType(new ArrayList<ServiceDefinition>(), Availability.NO_SERVICE));
    }

    /**
     * Returns the display names of the services of the given type, keeping their order.
     */
    public static List<String> toSubjectsTxt(List<ServiceDefinition> services, String servType) {
        List<String> subjectsTxt = new ArrayList<String>();

        for (ServiceDefinition sd : services) {
            if (sd.getServiceType().equals(servType)) subjectsTxt.add(sd.getDisplayName());
        }

        return subjectsTxt;
    }


    public List<ServiceDefinition> getTable() {
        return Table;
    }

    /**
     * Clears the marks set by getFallbackSubject, so entries in another language stop passing the
     * language check in getSubjects.
     */
    public void resetFallbackServices() {
        for (ServiceDefinition servDef : Table)
            servDef.setFallback(false);
    }

    /**
     * Stores the given list itself, so later changes to that list show through.
     */
    public void setTable(List<ServiceDefinition> table) {
        Table = table;
    }

}

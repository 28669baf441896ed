/*
 * Lists the time choices a user can pick from, each carrying a German display text that toString
 * returns, and says whether a choice can be written into a URI.
 */
package de.evlator.gong.model;

public enum Time {
    Now("Jetzt"),
    Soon("Gleich"),
    PrimeTime("20:15"),
    NightTime("22:00"),
    OtherDateTime("Tag, Zeit"),
    Tomorrow("Morgen"),
    DayAfterTomorrow("Übermorgen"),
    Yesterday("Gestern"),
    Today("Heute"),
    OtherDate("Tag"),
    User("Auswahl");

private String mText;

private Time(String toString) {
    mText = toString;
}

@Override
public String toString() {
    return mText;
}

/**
 * The index is an ordinal into values(), so an index outside 0..10 throws
 * ArrayIndexOutOfBoundsException.
 */
public static boolean isAcceptableForUri(int index) {
    return isAcceptableForUri(values()[index]);
}

public static boolean isAcceptableForUri(Time time) {
    // Only OtherDateTime, OtherDate and User are rejected.
    return time != OtherDateTime && time != OtherDate && time != User;
}
}

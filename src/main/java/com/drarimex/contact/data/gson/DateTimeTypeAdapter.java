/*
 * Gson adapter that stores a Joda DateTime as one JSON string. Writing formats the value with
 * TimeHelper's ISO formatter, and reading turns the string back into a DateTime with the matching
 * TimeHelper parser. A JSON null maps to a Java null in both directions.
 */
package com.drarimex.contact.data.gson;

import com.drarimex.contact.utils.TimeHelper;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.joda.time.DateTime;

public class DateTimeTypeAdapter extends TypeAdapter<DateTime> {

    @Override
    public void write(JsonWriter out, DateTime value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        String dateString = TimeHelper.formatIsoDateTime(value);
        out.value(dateString);
    }

    @Override
    public DateTime read(JsonReader in) throws IOException {
        // A null token must be consumed with nextNull, or the reader would stay on it and the next
        // read would fail.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String dateString = in.nextString();
        return TimeHelper.parseIsoDateTime(dateString);
    }

}

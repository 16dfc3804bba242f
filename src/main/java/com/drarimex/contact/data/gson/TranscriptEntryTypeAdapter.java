/*
 * Gson adapter that stores a TranscriptEntry as a compact positional JSON array rather than an
 * object, in this order: chat event, nickname, text, party id, party type, and an optional voice
 * recording URL. The constructor builds two lookup maps between ChatEvent constants and their wire
 * names, using each constant's @SerializedName value when one is present and its Java name
 * otherwise. read and write use these maps, so an event is encoded the same way in both
 * directions. Both methods rely on the same fixed element order, so a change to one needs the same
 * change in the other.
 */
package com.drarimex.contact.data.gson;

import com.drarimex.contact.data.api.pojo.ChatEvent;
import com.drarimex.contact.data.api.pojo.ChatPartyType;
import com.drarimex.contact.data.api.pojo.TranscriptEntry;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TranscriptEntryTypeAdapter extends TypeAdapter<TranscriptEntry> {

    private final Map<String, ChatEvent> nameToConstant = new HashMap<String, ChatEvent>();
    private final Map<ChatEvent, String> constantToName = new HashMap<ChatEvent, String>();

    /**
     * getField finds the public field behind each enum constant, so NoSuchFieldException is not
     * expected for a declared constant; if it ever happened, construction would fail with
     * AssertionError.
     */
    public TranscriptEntryTypeAdapter() {
        for (ChatEvent constant : ChatEvent.class.getEnumConstants()) {
            try {
                final String name = constant.name();
                final String value;
                    SerializedName annotation = ChatEvent.class.getField(name).getAnnotation(SerializedName.class);
                    value = (annotation != null) ? annotation.value() : name;
                nameToConstant.put(value, constant);
                constantToName.put(constant, value);
            } catch (NoSuchFieldException e) {
                throw new AssertionError();
            }
        }
    }

    @Override
    public TranscriptEntry read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        in.beginArray();

        String chatEventString = in.nextString();
        // An event string that is in neither form yields a null chatEvent rather than an
        // exception, because HashMap.get returns null for unknown keys.
        ChatEvent chatEvent = nameToConstant.get(chatEventString);
        String nickname = in.nextString();
        String text = in.nextString();
        String partyId = in.nextString();
        // The party type is matched by its Java constant name, without the SerializedName mapping
        // used for events, and an unknown name throws IllegalArgumentException from valueOf.
        ChatPartyType chatPartyType = ChatPartyType.valueOf(in.nextString());

        String voiceRecordingUrl = null;
        // hasNext is true only when a sixth element remains, so a five-element array gives a null
        // voiceRecordingUrl.
        if(in.hasNext()) {
            voiceRecordingUrl = in.nextString();
        }

        in.endArray();

        return new TranscriptEntry(chatEvent, nickname, text, partyId, chatPartyType, voiceRecordingUrl);
    }

    @Override
    public void write(JsonWriter out, TranscriptEntry value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        out.beginArray();

        ChatEvent chatEvent = value.getChatEvent();
        // A null event is written as JSON null so that the later elements keep their positions.
        out.value(chatEvent == null ? null : constantToName.get(chatEvent));

        out.value(value.getNickname());
        out.value(value.getText());
        out.value(value.getPartyId());
        out.value(value.getChatPartyType().name());
        // The sixth element is written only when there is a URL, as read treats it as optional.
        if (value.getVoiceRecordingUrl() != null)
            out.value(value.getVoiceRecordingUrl());

        out.endArray();
    }

}

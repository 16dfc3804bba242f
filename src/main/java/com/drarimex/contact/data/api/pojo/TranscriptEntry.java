/*
 * Immutable value for one transcript line. It holds the event, the sender's nickname and party id,
 * the party type, the text and a voice recording URL, all fixed in the constructor.
 */
package com.drarimex.contact.data.api.pojo;

/**
 * One transcript line; TranscriptEntryTypeAdapter reads and writes it as a positional array.
 */
public class TranscriptEntry {

    private final ChatEvent chatEvent;
    private final String nickname;
    private final String text;
    private final String partyId;
    private final ChatPartyType chatPartyType;
    private final String voiceRecordingUrl;

    /**
     * Arguments are stored as given with no checks, so any of them may be null and getters return
     * them unchanged.
     */
    public TranscriptEntry(ChatEvent chatEvent, String nickname, String text, String partyId, ChatPartyType chatPartyType, String voiceRecordingUrl) {
        this.chatEvent = chatEvent;
        this.nickname = nickname;
        this.text = text;
        this.partyId = partyId;
        this.chatPartyType = chatPartyType;
        this.voiceRecordingUrl = voiceRecordingUrl;
    }

    public ChatEvent getChatEvent() {
        return chatEvent;
    }

    public String getNickname() {
        return nickname;
    }

    public String getText() {
        return text;
    }

    public String getPartyId() {
        return partyId;
    }

    public ChatPartyType getChatPartyType() {
        return chatPartyType;
    }

    public String getVoiceRecordingUrl() {
        return voiceRecordingUrl;
    }
}

/*
 * Holds one chat state: the interaction state, the transcript position and the entries to show.
 * The entries are null when the JSON omits them.
 */
package com.drarimex.contact.data.api.pojo;

import java.util.List;

/**
 * Reply of the GMS chat calls and data of its CometD notifications. Field names are the JSON keys.
 */
public class ChatResponse {

    private ChatState chatIxnState;
    /**
     * Stays 0 when the JSON has no transcriptPosition.
     */
    private int transcriptPosition;
    private List<TranscriptEntry> transcriptToShow;

    public ChatState getChatIxnState() {
        return chatIxnState;
    }

    public int getTranscriptPosition() {
        return transcriptPosition;
    }

    public List<TranscriptEntry> getTranscriptToShow() {
        return transcriptToShow;
    }
}

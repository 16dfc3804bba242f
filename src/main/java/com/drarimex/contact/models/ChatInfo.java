/*
 * Immutable record of one chat. It holds the token and session values, the organization, language,
 * phone and email, the chat's type, subject, target and message, and date-time and location
 * strings, all set in one constructor call.
 */
package com.drarimex.contact.models;

public class ChatInfo {
    private String token;
    private String sessionId;
    /**
     * Holds whatever string the caller passes; nothing here parses it.
     */
    private String chatHappended;
    private String organization;
    private String language;
    private String phone;
    private String email;
    private String type;
    private String subject;
    private String target;
    private String message;
    private String dateTime;
    private String location;

    /**
     * Takes thirteen String parameters with no checks. Swapping two of them still compiles, so
     * callers must follow the field order, e.g. phone comes before email and subject before
     * target.
     */
    public ChatInfo(String token, String sessionId, String chatHappended, String organization, String language, String phone, String email, String type, String subject, String target, String message, String dateTime, String location) {
        this.token = token;
        this.sessionId = sessionId;
        this.chatHappended = chatHappended;
        this.organization = organization;
        this.language = language;
        this.phone = phone;
        this.email = email;
        this.type = type;
        this.subject = subject;
        this.target = target;
        this.message = message;
        this.dateTime = dateTime;
        this.location = location;
    }

    public String getToken() {
        return token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getChatHappended() {
        return chatHappended;
    }

    public String getOrganization() {
        return organization;
    }

    public String getLanguage() {
        return language;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getTarget() {
        return target;
    }

    public String getMessage() {
        return message;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getLocation() {
        return location;
    }
}

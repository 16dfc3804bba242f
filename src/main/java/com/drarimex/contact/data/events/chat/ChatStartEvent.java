/*
 * Carries every argument of ChatService.startChat except the gms_user header, notify_by and the
 * callback, so that a start request can travel as one event.
 */
package com.drarimex.contact.data.events.chat;

public class ChatStartEvent {

    public final String serviceId;
    public final boolean verbose;
    public final String firstName;
    public final String lastName;
    public final String email;
    public final String subject;
    public final String subscriptionId;
    public final String userDisplayName;
    public final String pushNotificationDeviceId;
    public final String pushNotificationType;
    public final String pushNotificationLanguage;
    /**
     * Sent as push_notification_debug.
     */
    public final boolean pushNotificationDebug;

    /**
     * Values are stored as given. The parameters follow the startChat order, so the two booleans
     * are second and last, and any string may be null.
     */
    public ChatStartEvent(String serviceId, boolean verbose, String firstName, String lastName, String email, String subject,
                          String subscriptionId, String userDisplayName, String pushNotificationDeviceId,
                          String pushNotificationType, String pushNotificationLanguage, boolean pushNotificationDebug) {
        this.serviceId = serviceId;
        this.verbose = verbose;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.subject = subject;
        this.subscriptionId = subscriptionId;
        this.userDisplayName = userDisplayName;
        this.pushNotificationDeviceId = pushNotificationDeviceId;
        this.pushNotificationType = pushNotificationType;
        this.pushNotificationLanguage = pushNotificationLanguage;
        this.pushNotificationDebug = pushNotificationDebug;
    }
}

/*
 * Declares the GMS chat calls as asynchronous Retrofit methods. Each one posts a form-encoded body
 * and hands the parsed reply or the failure to its Callback. request-chat is the only call without
 * a service id; the others name one chat service through serviceId in the path. Every call sends
 * _verbose.
 */
package com.drarimex.contact.data.api;

import com.drarimex.contact.data.api.pojo.ChatBasicResponse;
import com.drarimex.contact.data.api.pojo.ChatResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * GMS chat API (version 1), relative to the GMS address of GmsEndpoint.
 */
public interface ChatService {

    @FormUrlEncoded
    @POST("/genesys/1/service/request-chat")
    void basicChat(@Field("_verbose") boolean verbose, @FieldMap Map<String, String> params, Callback<ChatBasicResponse> callback);

    @FormUrlEncoded
    @POST("/genesys/1/service/{serviceId}/ixn/chat")
    void startChat(@Path("serviceId") String serviceId, @Header("gms_user") String gmsUser, @Field("_verbose") boolean verbose,
                   @Field("notify_by") String notifyBy, @Field("firstName") String firstName, @Field("lastName") String lastName,
                   @Field("email") String email, @Field("subject") String subject, @Field("subscriptionID") String subscriptionId,
                   @Field("userDisplayName") String userDisplayName, @Field("push_notification_deviceid") String pushNotificationDeviceId,
                   @Field("push_notification_type") String pushNotificationType, @Field("push_notification_language") String pushNotificationLanguage,
                   @Field("push_notification_debug") boolean pushNotificationDebug, Callback<ChatResponse> callback);

    @FormUrlEncoded
    @POST("/genesys/1/service/{serviceId}/ixn/chat/send")
    void send(@Path("serviceId") String serviceId, @Field("message") String message, @Field("_verbose") boolean verbose, Callback<ChatResponse> callback);

    @FormUrlEncoded
    @POST("/genesys/1/service/{serviceId}/ixn/chat/refresh")
    void refresh(@Path("serviceId") String serviceId, @Field("transcriptPosition") int transcriptPosition, @Field("message") String message,
                 @Field("_verbose") boolean verbose, Callback<ChatResponse> callback);

    @FormUrlEncoded
    @POST("/genesys/1/service/{serviceId}/ixn/chat/startTyping")
    void startTyping(@Path("serviceId") String serviceId, @Field("_verbose") boolean verbose, Callback<ChatResponse> callback);

    @FormUrlEncoded
    @POST("/genesys/1/service/{serviceId}/ixn/chat/stopTyping")
    void stopTyping(@Path("serviceId") String serviceId, @Field("_verbose") boolean verbose, Callback<ChatResponse> callback);

    @FormUrlEncoded
    @POST("/genesys/1/service/{serviceId}/ixn/chat/disconnect")
    void disconnect(@Path("serviceId") String serviceId, @Field("_verbose") boolean verbose, Callback<ChatResponse> callback);
}

/*
 * Retrofit 1 interface describing every HTTP call the app makes; RestClient turns it into a proxy
 * bound to one endpoint. Each method is asynchronous: it returns at once, and the result arrives
 * through the Callback, on the main thread on Android. The result is converted from JSON by Gson
 * into the callback's type, or left as a raw Response where the callback takes one. Which methods
 * make sense depends on the endpoint the proxy was built with: backend methods belong on the
 * default RestClient, and the GMS and NICE ones on a client built with the service URL.
 */
package com.drarimex.contact.rest;

import com.drarimex.contact.data.api.pojo.CallbackDialog;
import com.drarimex.contact.models.CallbackCancelNice;
import com.drarimex.contact.models.CallbackHistoryTable;
import com.drarimex.contact.models.CallbackLanguages;
import com.drarimex.contact.models.CallbackRequestCallNice;
import com.drarimex.contact.models.CallbackServiceTimes;
import com.drarimex.contact.models.CallbackSlotsNice;
import com.drarimex.contact.models.CallbackTalkAgentNice;
import com.drarimex.contact.models.CallbackTranslations;
import com.drarimex.contact.models.CheckUrlBack;
import com.drarimex.contact.models.CompanyConfigTable;
import com.drarimex.contact.models.FeedTable;
import com.drarimex.contact.models.ImmediateCallback;
import com.drarimex.contact.models.LoginTable;
import com.drarimex.contact.models.MenuTable;
import com.drarimex.contact.models.RequestCallback;
import com.drarimex.contact.models.SSOTable;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.models.SliderTable;
import com.drarimex.contact.models.ValidatePhoneEmail;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Backend calls go to the one RemoteAPI.aspx page, the action first. The other calls are made on a
 * RestClient built with the service's own URL: GMS callback resources, and the NICE operations
 * whose URL already names the operation.
 */
public interface ApiService {

    /**
     * Path appended to the endpoint. The default RestClient keeps only the scheme and authority of
     * remoteURL, so every backend call reaches this page at the host's root, whatever path
     * remoteURL had.
     */
    String BACKEND = "/RemoteAPI.aspx";

    @FormUrlEncoded
    @POST(BACKEND)
    void checkForUpdate(@Field("action") String action, @Field("appVersion") String appVersion, @Field("platform") String platform,
                        Callback<Boolean> callback);

    /**
     * Unlike checkForUpdate, it also sends organization and osVersion, and the reply is mapped
     * onto CheckUrlBack's fields by name.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void checkUrlBack(@Field("action") String action, @Field("organization") String organization, @Field("appVersion") String appVersion,
                      @Field("platform") String platform, @Field("osVersion") String osVersion, Callback<CheckUrlBack> callback);

    /**
     * Both email and fullPhone go in one request; in Retrofit 1 a null field is left out of the
     * body rather than sent empty.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void validatePhoneEmail(@Field("action") String action, @Field("email") String email, @Field("fullPhone") String fullPhone,
                            @Field("appVersion") String appVersion, @Field("platform") String platform, @Field("osVersion") String osVersion,
                            Callback<ValidatePhoneEmail> callback);

    /**
     * Only the code is sent; the reply is an SSOTable whose Table lists SSO entries, each with a
     * local callback URL, a remote endpoint URL and a code.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void checkSSO(@Field("action") String action, @Field("ssoCode") String ssoCode, Callback<SSOTable> callback);

    /**
     * The three login variants differ only in what they send next to email and password:
     * checkLogin sends fullPhone and organization, checkLoginWithToken a token and organization,
     * and checkLoginSSO token2 with no organization. All three reply with a LoginTable.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void checkLogin(@Field("action") String action, @Field("email") String email, @Field("password") String password,
                    @Field("fullPhone") String fullPhone, @Field("appVersion") String appVersion, @Field("platform") String platform,
                    @Field("osVersion") String osVersion, @Field("organization") String organization, Callback<LoginTable> callback);

    @FormUrlEncoded
    @POST(BACKEND)
    void checkLoginWithToken(@Field("action") String action, @Field("email") String email, @Field("password") String password,
                             @Field("token") String token, @Field("appVersion") String appVersion, @Field("platform") String platform,
                             @Field("osVersion") String osVersion, @Field("organization") String organization, Callback<LoginTable> callback);

    @FormUrlEncoded
    @POST(BACKEND)
    void checkLoginSSO(@Field("action") String action, @Field("email") String email, @Field("password") String password,
                       @Field("token2") String token2, @Field("appVersion") String appVersion, @Field("platform") String platform,
                       @Field("osVersion") String osVersion, Callback<LoginTable> callback);

    /**
     * Uses token2, the same field name as checkLoginSSO, rather than token; the raw Response is
     * handed back without conversion.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void savePhone(@Field("action") String action, @Field("fullPhone") String fullPhone, @Field("token2") String token2,
                   Callback<Response> callback);

    @FormUrlEncoded
    @POST(BACKEND)
    void getCompanyConfiguration(@Field("action") String action, @Field("organization") String organization, @Field("token") String token,
                                 Callback<CompanyConfigTable> callback);

    /**
     * Reply is mapped onto CallbackServiceTimes; it sends the same three fields as
     * getCompanyConfiguration, in a different parameter order.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getServiceTimesEncoded(@Field("action") String action, @Field("token") String token, @Field("organization") String organization,
                                Callback<CallbackServiceTimes> callback);

    /**
     * Adds location to the token and organization that getServiceTimesEncoded sends.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getLanguages(@Field("action") String action, @Field("token") String token, @Field("organization") String organization,
                      @Field("location") String location, Callback<CallbackLanguages> callback);

    /**
     * Keyed by isoLang and the token alone; no organization is sent.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getTranslations(@Field("action") String action, @Field("token") String token, @Field("isoLang") String isoLang,
                         Callback<CallbackTranslations> callback);

    /**
     * Parameter order here is organization, location, token. Callers must keep to it, because all
     * three are plain Strings and a swap still compiles.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getServiceDefinitionFallback(@Field("action") String action, @Field("organization") String organization,
                                      @Field("location") String location, @Field("token") String token, Callback<ServicesTable> callback);

    /**
     * selectMenu is sent next to the usual fields; the language goes under the wire name "lang",
     * while other calls such as addHistoryOneContact use "language".
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getDynaMenuDefinition(@Field("action") String action, @Field("selectMenu") String selectMenu, @Field("token") String token,
                               @Field("organization") String organization, @Field("location") String location, @Field("lang") String lang,
                               Callback<MenuTable> callback);

    /**
     * push is sent as a string, so the caller chooses its textual form; the raw Response carries
     * the server's reply unconverted.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void updateUserSettings(@Field("action") String action, @Field("token") String token, @Field("lang") String lang,
                            @Field("location") String location, @Field("push") String push, @Field("organization") String organization,
                            Callback<Response> callback);

    /**
     * Records one contact in the history as a form post; the multipart sendEmailAddHistory below
     * sends the same fields except location and adds files. requestDateTime and creationDateTime
     * are plain strings, so their format is whatever the caller builds.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void addHistoryOneContact(@Field("action") String action, @Field("token") String token, @Field("interactionId") String interactionId,
                              @Field("success") String success, @Field("organization") String organization, @Field("language") String language,
                              @Field("phone") String phone, @Field("email") String email, @Field("type") String type,
                              @Field("subject") String subject, @Field("target") String target, @Field("message") String message,
                              @Field("requestDateTime") String requestDateTime, @Field("location") String location,
                              @Field("creationDateTime") String creationDateTime, Callback<Response> callback);

    @Multipart
    @POST(BACKEND)
    void sendEmailAddHistory(@Part("action") String action, @Part("token") String token, @Part("organization") String organization,
                             @Part("interactionId") String interactionId, @Part("success") String success, @Part("language") String language,
                             @Part("phone") String phone, @Part("email") String email, @Part("type") String type,
                             @Part("subject") String subject, @Part("target") String target, @Part("message") String message,
                             @Part("requestDateTime") String requestDateTime, @PartMap Map<String, TypedFile> files,
                             @Part("creationDateTime") String creationDateTime, Callback<Response> callback);

    /**
     * Changes one entry, chosen by historyId, sending its new status and requestDateTime together
     * with lastUpdate.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void updateHistoryOneContact(@Field("action") String action, @Field("token") String token, @Field("organization") String organization,
                                 @Field("phone") String phone, @Field("email") String email, @Field("historyId") String historyId,
                                 @Field("status") String status, @Field("requestDateTime") String requestDateTime,
                                 @Field("location") String location, @Field("lastUpdate") String lastUpdate, Callback<Response> callback);

    /**
     * Asks for the history of a phone and e-mail pair within the organization; the reply is mapped
     * onto CallbackHistoryTable.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getHistoryOneContact(@Field("action") String action, @Field("token") String token, @Field("organization") String organization,
                              @Field("phone") String phone, @Field("email") String email, Callback<CallbackHistoryTable> callback);

    /**
     * getFeeds and getFeedsDetails both reply with a FeedTable; the details call sends only feedId
     * and token, without organization, language or location.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getFeeds(@Field("action") String action, @Field("feedId") String feedId, @Field("organization") String organization,
                  @Field("language") String language, @Field("location") String location, @Field("token") String token,
                  Callback<FeedTable> callback);

    @FormUrlEncoded
    @POST(BACKEND)
    void getFeedsDetails(@Field("action") String action, @Field("feedId") String feedId, @Field("token") String token,
                         Callback<FeedTable> callback);

    /**
     * Sends both organization and company; the two are distinct fields on the wire.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getSlider(@Field("action") String action, @Field("organization") String organization, @Field("company") String company,
                   @Field("language") String language, @Field("token") String token, Callback<SliderTable> callback);

    /**
     * Sends the pushToken with email, token and platform; the reply is not converted.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void updatePushToken(@Field("action") String action, @Field("email") String email, @Field("token") String token,
                         @Field("pushToken") String pushToken, @Field("platform") String platform, Callback<Response> callback);

    /**
     * subscribe is a string, so the values it accepts are set by the server, not here.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void updateSubscribeNotifications(@Field("action") String action, @Field("token") String token, @Field("subscribe") String subscribe,
                                      Callback<Response> callback);

    /**
     * Eleven string fields in a row, several of them adjacent identity values (email,
     * organization, location, token, phone), so a positional mix-up compiles and reaches the
     * server unnoticed.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void addLogActions(@Field("action") String action, @Field("id") String id, @Field("email") String email,
                       @Field("organization") String organization, @Field("location") String location, @Field("token") String token,
                       @Field("phone") String phone, @Field("pageSection") String pageSection, @Field("deviceType") String deviceType,
                       @Field("osVersion") String osVersion, @Field("appVersion") String appVersion, Callback<Response> callback);

    /**
     * Despite the NICE name, this posts to the backend page, so it needs the default RestClient.
     * fromUtc and toUtc are sent as the caller's strings, and the reply is a top-level JSON array
     * that Gson turns into a list.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void getSlotsNice(@Field("action") String action, @Field("token") String token, @Field("email") String email,
                      @Field("fromUtc") String fromUtc, @Field("toUtc") String toUtc, Callback<List<CallbackSlotsNice>> callback);

    /**
     * rating and deviceDatetime are plain strings sent unchanged, so their format is fixed by the
     * caller.
     */
    @FormUrlEncoded
    @POST(BACKEND)
    void addSurvey(@Field("action") String action, @Field("token") String token, @Field("email") String email,
                   @Field("organization") String organization, @Field("type") String type, @Field("subject") String subject,
                   @Field("rating") String rating, @Field("comment") String comment, @Field("deviceDatetime") String deviceDatetime,
                   Callback<Response> callback);

    // GMS: the URL given to RestClient is the callback service (root:port + path)

    @FormUrlEncoded
    @POST("/")
    void callbackChat(@Header("gms_user") String gmsUser, @Field("R_Customer") String rCustomer, @Field("R_ServiceFamily") String rServiceFamily,
                      @Field("R_service") String rService, @Field("R_Language") String rLanguage, @Field("deviceId") String deviceId,
                      @Field("os") String os, @Field("osVersion") String osVersion, @Field("appVersion") String appVersion,
                      @Field("subject") String subject, @Field("_device_os") String deviceOs, @Field("firstName") String firstName,
                      @Field("lastName") String lastName, @Field("_customer_number") String customerNumber, @Field("email") String email,
                      @Field("_desired_time") String desiredTime, Callback<CallbackDialog> callback);

    /**
     * Posts to the service URL itself and, unlike callbackChat above, sends no gms_user header.
     * The R_* fields, GMS_Resource_Group and GVP_ROUTINGPREFIX carry the names of
     * ServiceDefinition's fields, and the reply is an ImmediateCallback.
     */
    @FormUrlEncoded
    @POST("/")
    void immediateCall(@Field("R_Customer") String rCustomer, @Field("R_ServiceFamily") String rServiceFamily, @Field("R_service") String rService,
                       @Field("R_Language") String rLanguage, @Field("deviceId") String deviceId, @Field("deviceModel") String deviceModel,
                       @Field("osVersion") String osVersion, @Field("appVersion") String appVersion,
                       @Field("GMS_Resource_Group") String gmsResourceGroup, @Field("GVP_ROUTINGPREFIX") String gvpRoutingPrefix,
                       @Field("phone") String phone, @Field("_customer_number") String customerNumber, @Field("email") String email,
                       @Field("subject") String subject, @Field("_desired_time") String desiredTime, Callback<ImmediateCallback> callback);

    /**
     * Sends the same routing fields as immediateCall plus userDataSummary, in a different
     * parameter order. The reply's _id is the id that the reschedule and cancel calls below append
     * to the service URL.
     */
    @FormUrlEncoded
    @POST("/")
    void scheduleCallback(@Field("R_Customer") String rCustomer, @Field("R_ServiceFamily") String rServiceFamily, @Field("R_service") String rService,
                          @Field("R_Language") String rLanguage, @Field("deviceId") String deviceId, @Field("deviceModel") String deviceModel,
                          @Field("osVersion") String osVersion, @Field("appVersion") String appVersion,
                          @Field("_customer_number") String customerNumber, @Field("email") String email,
                          @Field("GVP_ROUTINGPREFIX") String gvpRoutingPrefix, @Field("phone") String phone,
                          @Field("_desired_time") String desiredTime, @Field("userDataSummary") String userDataSummary,
                          @Field("subject") String subject, @Field("GMS_Resource_Group") String gmsResourceGroup,
                          Callback<RequestCallback> callback);

    /**
     * GET to the service URL plus /availability, with start, end and timezone as query parameters;
     * the reply body is left unconverted.
     */
    @GET("/availability")
    void getTimetables(@Query("start") String start, @Query("end") String end, @Query("timezone") String timezone, Callback<Response> callback);

    // GMS: the URL given to RestClient is the callback request itself (service URL + "/" + id)

    @FormUrlEncoded
    @PUT("/")
    void rescheduleCallbackRequest(@Field("_new_desired_time") String newDesiredTime, Callback<Response> callback);

    /**
     * Both this call and the PUT above act on the URL of one request, so their RestClient must be
     * built with that URL; the PUT sends only the new desired time.
     */
    @DELETE("/")
    void cancelRequest(Callback<Response> callback);

    // NICE: the URL given to RestClient names the operation

    @FormUrlEncoded
    @POST("/")
    void requestACallNice(@Field("email") String email, @Field("token") String token, @Field("phone") String phone,
                          @Field("organization") String organization, @Field("requestTime") String requestTime, @Field("subject") String subject,
                          @Field("deviceModel") String deviceModel, @Field("osVersion") String osVersion, @Field("appVersion") String appVersion,
                          @Field("GMS_Resource_Group") String gmsResourceGroup, @Field("lang") String lang, @Field("location") String location,
                          @Field("deviceDate") String deviceDate, @Field("ObjectId_trafficlight") String objectIdTrafficlight,
                          @Field("slotId") String slotId, Callback<CallbackRequestCallNice> callback);

    /**
     * Replies with the same CallbackRequestCallNice type as requestACallNice but names its fields
     * differently: it sends R_Language and resourceGroup where that call sends lang and
     * GMS_Resource_Group, and it identifies the request by historyId.
     */
    @FormUrlEncoded
    @POST("/")
    void rescheduleCallbackNice(@Field("email") String email, @Field("token") String token, @Field("target") String target,
                                @Field("customer") String customer, @Field("requestTime") String requestTime, @Field("subject") String subject,
                                @Field("deviceModel") String deviceModel, @Field("osVersion") String osVersion,
                                @Field("appVersion") String appVersion, @Field("msgContent") String msgContent,
                                @Field("R_Language") String rLanguage, @Field("location") String location, @Field("deviceDate") String deviceDate,
                                @Field("destination") String destination, @Field("source") String source,
                                @Field("resourceGroup") String resourceGroup, @Field("historyId") String historyId,
                                Callback<CallbackRequestCallNice> callback);

    /**
     * Identifies the request by several ids at once, from interactionId and eServiceId to
     * genesysRequestId and historyId, all sent as the caller's strings.
     */
    @FormUrlEncoded
    @POST("/")
    void cancelCallbackNice(@Field("email") String email, @Field("token") String token, @Field("msisdn") String msisdn,
                            @Field("customer") String customer, @Field("nice1") String nice1, @Field("nice2") String nice2,
                            @Field("nice3") String nice3, @Field("interactionId") String interactionId, @Field("language") String language,
                            @Field("location") String location, @Field("deviceDate") String deviceDate, @Field("eServiceId") String eServiceId,
                            @Field("interactionServerId") String interactionServerId, @Field("requestDateTime") String requestDateTime,
                            @Field("genesysRequestId") String genesysRequestId, @Field("historyId") String historyId,
                            Callback<CallbackCancelNice> callback);

    /**
     * Sends serviceName and a timestamp string with the usual account and device fields; the reply
     * is a CallbackTalkAgentNice.
     */
    @FormUrlEncoded
    @POST("/")
    void talkAgentNice(@Field("email") String email, @Field("token") String token, @Field("organization") String organization,
                       @Field("phone") String phone, @Field("lang") String lang, @Field("location") String location,
                       @Field("deviceModel") String deviceModel, @Field("osVersion") String osVersion, @Field("appVersion") String appVersion,
                       @Field("GMS_Resource_Group") String gmsResourceGroup, @Field("serviceName") String serviceName,
                       @Field("ObjectId_trafficlight") String objectIdTrafficlight, @Field("timestamp") String timestamp,
                       Callback<CallbackTalkAgentNice> callback);

    /**
     * The mailbox and GMS_Resource_Group fields share names with ServiceDefinition's fields; the
     * message text goes in the form field "body", and the reply stays a raw Response.
     */
    @FormUrlEncoded
    @POST("/")
    void sendMailNice(@Field("email") String email, @Field("token") String token, @Field("subAccount") String subAccount,
                      @Field("fromNumber") String fromNumber, @Field("lang") String lang, @Field("location") String location,
                      @Field("deviceModel") String deviceModel, @Field("osVersion") String osVersion, @Field("appVersion") String appVersion,
                      @Field("deviceDate") String deviceDate, @Field("ObjectId_trafficlight") String objectIdTrafficlight,
                      @Field("ranNumber") String ranNumber, @Field("body") String body, @Field("GMS_Resource_Group") String gmsResourceGroup,
                      @Field("mailbox") String mailbox, Callback<Response> callback);
}

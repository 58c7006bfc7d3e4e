/*
 * Declares the REST endpoints as Retrofit methods, each returning an unexecuted Call that the
 * caller must enqueue or execute, for example with an ApiCallback. Fixed paths resolve against the
 * base URL set where the Retrofit instance is built. The return type decides parsing: model
 * classes and JsonObject go through the converter, ResponseBody hands back the raw body, and Void
 * discards it.
 */
package com.quadazo.brambleton.rest;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.model.BeaconsModel;
import com.quadazo.brambleton.model.ChatModel;
import com.quadazo.brambleton.model.CommonResponse;
import com.quadazo.brambleton.model.EventsResponse;
import com.quadazo.brambleton.model.FollowingUsersResponse;
import com.quadazo.brambleton.model.MenuEventsResponse;
import com.quadazo.brambleton.model.NearByPlaces;
import com.quadazo.brambleton.model.ReservationModel;
import com.quadazo.brambleton.model.SingleEventResponse;
import com.quadazo.brambleton.model.SinglePAResponse;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.model.UserRequestModel;
import com.quadazo.brambleton.model.UserResponse;
import com.quadazo.brambleton.model.ZendeskActionModel;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * An interface to process Rest APIs by using Retrofit library
 */
public interface ApiInterface {

    @POST("auth/guest")
    Call<UserResponse> doGuestLogin(@Body JsonObject requestJson);

    @GET("beacons")
    Call<BeaconsModel> getBeconsList();

    /**
     * The id is URL-encoded into one path segment, so a "/" inside it cannot add segments; a null
     * id makes Retrofit throw IllegalArgumentException.
     */
    @POST("beacons/{id}/track")
    Call<ResponseBody> trackBeacon(@Path(value = "id") String id);

    /**
     * ResponseBody skips conversion, so the caller reads the menu payload as text or bytes itself.
     */
    @GET("menus")
    Call<ResponseBody> getCustomMenus();

    @GET("places")
    Call<JsonObject> getPlaces();

    /**
     * Same path as getPlaces. Retrofit leaves out a query parameter whose value is null, so a null
     * lat or lng drops that parameter, while distance, an int, is always sent.
     */
    @GET("places")
    Call<NearByPlaces> getNearByPlaces(@Query("lat") Double lat, @Query("lng") Double lng, @Query("distance") int distance);

    /**
     * date goes into the path exactly as the caller formats it.
     */
    @GET("places/{place_id}/reservations/{date}/timetable")
    Call<ReservationModel> getReservations(@Path("place_id") String place_id, @Path("date") String date);

    @PUT("profiles")
    Call<UserResponse> updateUser(@Body JsonObject requestJson);

    @POST("profiles/add_payment_method")
    Call<CommonResponse> addPayment(@Body JsonObject requestJson);

    @PUT("profile/password")
    Call<JsonObject> updatePassword(@Body JsonObject requestJson);

    @POST("profile/credit_cards/sync")
    Call<ResponseBody> SyncCard();

    /**
     * Shares its path with ReservePark below; the HTTP verb alone selects cancel versus reserve.
     */
    @DELETE("places/{place_id}/reservations/{date}/{time}")
    Call<ResponseBody> CancelReservePark(@Path("place_id") String place_id, @Path("date") String date, @Path("time") String time);

    @POST("places/{place_id}/reservations/{date}/{time}")
    Call<ResponseBody> ReservePark(@Path("place_id") String place_id, @Path("date") String date, @Path("time") String time);

    @POST("auth")
    Call<UserResponse> doLogin(@Body JsonObject requestJson);

    @POST("auth/sign_up")
    Call<UserResponse> doRegister(@Body JsonObject requestJson);

    @POST("auth/login_with_social")
    Call<UserResponse> loginWithSocial(@Body JsonObject requestJson);

    @POST
    Call<Void> doForgot(@Url String url, @Body JsonObject requestJson);

    @POST
    Call<CommonResponse> toggleUserFollowing(@Url String url, @Body JsonObject jsonObject);

    @DELETE("auth")
    Call<Void> logout();

    @GET("events/mine")
    Call<EventsResponse> getMyRanchLife();

    /**
     * Passing null for guestExperienceId omits the parameter, making this the same request as the
     * no-argument overload.
     */
    @GET("events/mine")
    Call<EventsResponse> getMyRanchLife(@Query("guest_experience_id") String guestExperienceId);

    @GET("user_requests")
    Call<UserRequestModel> getUserRequests();

    /**
     * Same method name as the list call above; supplying an id fetches one request, parsed as
     * ChatModel.
     */
    @GET("user_requests/{id}")
    Call<ChatModel> getUserRequests(@Path(value = "id") String id);

    @POST("user_requests")
    Call<ChatModel> doUserRequests(@Body JsonObject requestJson);

    @PUT("user_requests/{id}")
    Call<ChatModel> putUserRequests(@Path(value = "id") String id, @Body JsonObject requestJson);

    @POST("user_requests/{id}/messages")
    Call<ChatModel> sendChatMessage(@Path(value = "id") String id, @Body JsonObject requestJson);

    /**
     * The version reply stays raw JSON, leaving field lookup to the caller.
     */
    @GET("version")
    Call<JsonObject> GetCurrentVersionName();

    /**
     * Event ids are int here but String in cancelEvent; int 42 and "42" produce the same path
     * text.
     */
    @GET("events/{event_id}")
    Call<SingleEventResponse> getSingleEventDetails(@Path("event_id") int eventId);

    @DELETE("events/{event_id}/reservation")
    Call<SingleEventResponse> cancelEvent(@Path("event_id") String eventId);

    /**
     * The caller builds the whole subscribe URL, so no event id is bound here.
     */
    @POST
    Call<SingleEventResponse> subscribeEvent(@Url String api);

    @DELETE("events/{event_id}/subscription")
    Call<SingleEventResponse> cancelSubscription(@Path("event_id") String eventId);

    @PUT("events/{event_id}/claim")
    Call<SingleEventResponse> claimOffer(@Path("event_id") int eventId);

    @GET("events/programming")
    Call<EventsResponse> getAllProgramming();

    @GET("events/all")
    Call<EventsResponse> getAllEvents();

    /**
     * Both menus/{id} methods request the same resource; only the return type differs, so the
     * reply is kept as raw JSON here and converted into MenuEventsResponse below.
     */
    @GET("menus/{id}")
    Call<JsonObject> getMenuPlaceDetails(@Path(value = "id") int id);

    @GET("menus/{id}")
    Call<MenuEventsResponse> getMenuEventDetails(@Path(value = "id") int id);

    @GET("users")
    Call<FollowingUsersResponse> getFollowingUsers();

    /**
     * Same users path as getFollowingUsers, narrowed by search text q and by occurrence_id here or
     * event_id in the next method.
     */
    @GET("users")
    Call<FollowingUsersResponse> getSearchUsers(@Query("q") String q, @Query("occurrence_id") String occurrenceId);

    @GET("users")
    Call<FollowingUsersResponse> getSearchUsersevents(@Query("q") String q, @Query("event_id") String eventId);

    @GET("users/{user_id}")
    Call<UserResponse> getUserDetail(@Path(value = "user_id") String user_id);

    @GET("places/{park_id}")
    Call<JsonObject> getSingleParkDetails(@Path(value = "park_id") int id);

    @GET("clubs/{park_id}")
    Call<JsonObject> getSingleClubsDetails(@Path(value = "park_id") int id);

    @POST
    Call<SingleEventResponse> toggleFollowEvent(@Url String api, @Body JsonObject jsonObject);

    @POST
    Call<SingleEventResponse> toggleSaveEvent(@Url String api, @Body JsonObject jsonObject);

    @POST
    Call<SinglePAResponse> togglePlaceReservation(@Url String api, @Body JsonObject jsonObject);

    @POST
    Call<SingleEventResponse> reserveEvent(@Url String api, @Body JsonObject jsonObject);

    /**
     * The body is forwarded as given and the reply stays raw JSON for the caller to unpack.
     */
    @POST("profiles/ephemeral_keys")
    Call<JsonObject> getEphemeralKeys(@Body JsonObject jsonObject);

    @GET("events")
    Call<EventsResponse> getForYouEvents();

    @GET("events/following")
    Call<EventsResponse> getFollowingEvents();

    @GET("events/reserved")
    Call<EventsResponse> getSavedEvents();

    /**
     * A null scope or id is dropped from the query rather than sent empty.
     */
    @GET("smart_buttons")
    Call<SmartButtonModel> getSmartButtons(@Query("scope") String scope, @Query("scope_object_id") String id);

    @POST("payments")
    Call<ResponseBody> performPayment(@Body JsonObject paymentRequest);

    @GET("clubs")
    Call<JsonObject> getClubs();

    /**
     * Enroll and cancel share the membership path; POST adds and DELETE removes.
     */
    @POST("clubs/{club_id}/membership")
    Call<JsonObject> enrollClub(@Path(value = "club_id") String club_id);

    @DELETE("clubs/{club_id}/membership")
    Call<JsonObject> cancelEnrollClub(@Path(value = "club_id") String club_id);

    /**
     * Three methods post to this run path: without a body, with a JSON body, and with a body whose
     * reply is parsed as SmartButtonModel.Hint.
     */
    @POST("smart_buttons/run/{ticket}")
    Call<ZendeskActionModel> postZendesk(@Path(value = "ticket") String ticket);

    @POST("smart_buttons/run/{ticket}")
    Call<ZendeskActionModel> postZendeskWithParams(@Path("ticket") String ticket, @Body JsonObject jsonObject);

    @POST("smart_buttons/run/{ticket}")
    Call<SmartButtonModel.Hint>  postAccessCodeParams(@Path("ticket") String ticket, @Body JsonObject jsonObject);


    /**
     * The RequestBody is sent as the caller built it, so its media type sets the request's
     * Content-Type.
     */
    @POST("user_requests/{id}/uploads")
    Call<ChatModel> postImage(@Path("id") String id, @Body RequestBody file);

    /**
     * Each map entry becomes one query parameter; Retrofit rejects a null key or value with
     * IllegalArgumentException when building the request.
     */
    @GET("events/list")
    Call<EventsResponse> getEventListing(@QueryMap Map<String, String> params);

    @GET("events/dining")
    Call<EventsResponse> getAllRecurringDining();

    @GET("events/fitness")
    Call<EventsResponse> getAllRecurringFitness();

    /**
     * Returns one beacon as raw JSON, unlike getBeconsList, which converts to BeaconsModel.
     */
    @GET("beacons/{beconid}")
    Call<JsonObject> getBecons(@Path(value = "beconid") String beconid);

}

/*
 * Declares the service's REST API as a Retrofit 1 interface: a RestAdapter builds the
 * implementation, and each method becomes one HTTP call whose verb and path come from its
 * annotation. @Path arguments fill the braces in the path, @Query arguments are appended as query
 * parameters, and @Body objects go through the adapter's converter to form the request body. No
 * method takes a Callback, so every call blocks its thread until the reply arrives and must stay
 * off the Android main thread; HTTP and network failures surface as a thrown RetrofitError.
 */
package com.allatro.api.v1;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedOutput;

public interface Kcsbase {

    /**
     * Base address for the RestAdapter; every path below begins with a slash and is appended to
     * it. Like any interface field it is implicitly public, static and final.
     */
    String DEFAULT_URL = "https://api.green.example";

    @POST("/v1/affiliates/{id}/location_types")
    LocationTypeDetailsResponse createLocationType(@Path("id") String affiliateId, @Body LocationTypeCreate request);

    @GET("/v1/affiliates/{id}/location_types")
    LocationTypesListResponse getLocationTypes(@Path("id") String affiliateId);

    @GET("/v1/affiliates/{id}/location_types/{location}")
    LocationTypeDetailsResponse getLocationType(@Path("id") String affiliateId, @Path("location") String locationId);

    /**
     * The query written into the path is sent on every call, and the reply is parsed as
     * LocationTypeWithAffiliateResponse instead of the LocationTypeDetailsResponse that
     * getLocationType uses for the same URL without it.
     */
    @GET("/v1/affiliates/{id}/location_types/{location}?include=affiliate")
    LocationTypeWithAffiliateResponse getLocationTypeIncludingAffiliate(@Path("id") String affiliateId, @Path("location") String locationId);

    @GET("/v1/affiliates/{id}")
    AffiliateDetails affiliateDetails(@Path("id") String affiliate_id);

    // ------------------- affiliates
    @PATCH("/v1/affiliates/{id}")
    AffiliateDetails updateAffiliate(@Path("id") String id, @Body AffiliateDetails edit);

    @DELETE("/v1/affiliates/{id}")
    Response deleteAffiliate(@Path("id") String id);

    @GET("/v1/affiliates")
    AffiliateList listOfAffiliates(@Query("order") String order, @Query("count") Integer count, @Query("page") String page,  @Query("short_name") String shortName,  @Query("account_code") String accountCode);

    @POST("/v1/affiliates")
    AffiliateDetails createNewAffiliate(@Body AffiliateDetails details);

    // ------------------- devices

    @PUT("/v1/devices/{id}/bind")
    MetaResponse bindDevice(@Path("id") String id, @Body UpdateDeviceBinding bindDevice);

    @PUT("/v1/devices/{id}/unbind")
    MetaResponse unbindDevice(@Path("id") String id, @Body String empty);

    @PUT("/v1/devices/{id}/assign")
    MetaResponse assignDevice(@Path("id") String id, @Body UpdateDeviceBinding assignDevice);

    @PUT("/v1/devices/{id}/unassign")
    MetaResponse unassignDevice(@Path("id") String id, @Body String empty);

    /**
     * The search text becomes a path segment, which Retrofit URL-encodes by default, so a slash or
     * space in the query cannot split the path into extra segments.
     */
    @GET("/v1/devices/search/{query}")
    DeviceList searchDevices(@Path("query") String query, @Query("show_hidden") Boolean show_hidden);

    /**
     * Same device collection as getAffiliateDevices but without the affiliate scope; each null
     * filter, including show_hidden, is omitted from the URL.
     */
    @GET("/v1/devices")
    DeviceList filterDevices(@Query("serial") String serial, @Query("device_type") String deviceType, @Query("show_hidden") Boolean show_hidden);


    @GET("/v1/affiliates/{id}/devices")
    DeviceList getAffiliateDevices(@Path("id") String id, @Query("count") Integer count, @Query("page") String page,  @Query("show_hidden") Boolean show_hidden,  @Query("device_type") String deviceType);

    @GET("/v1/devices/{id}")
    DeviceDetails deviceDetails(@Path("id") String id);

    /**
     * The fixed include in the path changes the reply type to DeviceWithLocation, while
     * deviceDetails above fetches the same device without it.
     */
    @GET("/v1/devices/{id}?include=location")
    DeviceWithLocation deviceDetailsWithLocation(@Path("id") String id);

    @PATCH("/v1/devices/{id}")
    DeviceDetails updateDevice(@Path("id") String id, @Body CreateDeviceRequest update);

    @POST("/v1/devices")
    DeviceDetails createDevice(@Body CreateDeviceRequest update);

    @DELETE("/v1/devices/{id}")
    Response deleteDevice(@Path("id") String id);

    @GET("/v1/devices/{id}/service_credentials")
    ServiceCredentialsList serviceCredentials(@Path("id") String id, @Query("service_credential_type") String service_credential_type);

    @POST("/v1/devices/{id}/service_credentials")
    ServiceCredentialsDetails registerCredentials(@Path("id") String id, @Body ServiceCredentialsRequest create);

    @DELETE("/v1/devices/{id}/service_credentials/{credentials}")
    Response removeServiceCredentials(@Path("id") String id, @Path("credentials") String credentialsType);

    // ------------------- reservations

    @POST("/v1/reservations/{reservation_id}/incode")
    IncodeVerificationResponse incodeVerification(@Path("reservation_id") String reservation_id, @Body IncodeVerificationRequest incodeInfo);

    /**
     * TypedOutput bypasses the converter: the image is written as the raw body with its own MIME
     * type and length, and the caller supplies the whole Content-Disposition header value, file
     * name included.
     */
    @PUT("/v1/reservations/{reservation_id}/acuant_face_match")
    AcuantVerificationResponse matchSelfieFaceWithDocument(@Path("reservation_id") String reservation_id, @Header("Content-Disposition") String fileName, @Body TypedOutput image);

    @PUT("/v1/reservations/{reservation_id}/acuant_name_match")
    AcuantVerificationResponse matchDocumentNameWithReservation(@Path("reservation_id") String reservation_id, @Body AcuantLastNameVerificationRequest lastName);

    /**
     * Affiliate-scoped check-in; checkinReservationByGuest below performs the same action
     * addressed by reservation ID alone.
     */
    @PUT("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}/check_in")
    ReservationDetails checkinReservation(@Path("affiliate_id") String affiliate_id, @Path("reservation_id") String reservation_id, @Body String empty);

    @PUT("/v1/reservations/{reservation_id}/check_in")
    ReservationDetails checkinReservationByGuest(@Path("reservation_id") String reservation_id, @Body String empty);

    /**
     * The async check-in and check-out variants return TaskDetails rather than the reservation;
     * getTaskStatus at the end of this interface fetches a task's later state by its ID.
     */
    @PUT("/v1/reservations/{reservation_id}/async_check_in")
    TaskDetails checkinReservationByGuestAsynchronously(@Path("reservation_id") String reservation_id, @Body CheckInRequest empty);

    @PUT("/v1/reservations/{reservation_id}/async_check_in_with_cc")
    TaskDetails checkinReservationByGuestWithCCTokenAsynchronously(@Path("reservation_id") String reservation_id, @Body CheckInWithCCRequest request);

    @PUT("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}/check_out")
    ReservationDetails checkoutReservation(@Path("affiliate_id") String affiliate_id,  @Path("reservation_id") String reservation_id, @Body String empty);

    @PUT("/v1/reservations/{reservation_id}/check_out")
    ReservationDetails checkoutReservationByGuest(@Path("reservation_id") String reservation_id, @Body String empty);

    @PUT("/v1/reservations/{reservation_id}/async_check_out")
    TaskDetails checkoutReservationByGuestAsynchronously(@Path("reservation_id") String reservation_id, @Body AsyncCheckOutRequest empty);

    @POST("/v1/affiliates/{id}/locations")
    LocationDetails createLocation(@Path("id") String id, @Body LocationDetails create);

    /**
     * listLocations and findLocationsByExternalId request the same URL and differ only in which
     * query parameters they set; null arguments are dropped, so listLocations with all nulls
     * returns the unfiltered list.
     */
    @GET("/v1/affiliates/{id}/locations")
    LocationList listLocations(@Path("id") String id, @Query("order") String order, @Query("count") Integer count, @Query("page") String page, @Query("name") String name);

    @GET("/v1/affiliates/{affiliate_id}/locations")
    LocationList findLocationsByExternalId(@Path("affiliate_id") String id, @Query("external_id") String external_id);

    @GET("/v1/affiliates/{id}/locations/{location}")
    LocationDetails locationDetails(@Path("id") String id, @Path("location") String location);

    @PATCH("/v1/affiliates/{id}/locations/{location}")
    LocationDetails updateLocation(@Path("id") String id, @Path("location") String location, @Body LocationDetails create);

    @DELETE("/v1/affiliates/{id}/locations/{location}")
    Response deleteLocation(@Path("id") String id, @Path("location") String location);


    /**
     * Both filters are optional; a null app_install_id or status is omitted from the query.
     */
    @GET("/v1/affiliates/{affiliate_id}/keys")
    AffiliateKeyList queryKeys(@Path("affiliate_id") String affiliateId, @Query("app_install_id") String appInstallId, @Query("status") String status);

    @GET("/v1/me")
    UserResponse me();

    /**
     * revoke, activate and rotate share one shape: reservation and key IDs in the path, a
     * caller-supplied String body, and a KeyResponse back.
     */
    @PUT("/v1/reservations/{reservation_id}/keys/{key_id}/revoke")
    KeyResponse revokeKey(@Path("reservation_id") String reservation_id, @Path("key_id") String key_id, @Body String empty);

    @PUT("/v1/reservations/{reservation_id}/keys/{key_id}/activate")
    KeyResponse activateKey(@Path("reservation_id") String reservation_id, @Path("key_id") String key_id, @Body String empty);

    @PUT("/v1/reservations/{reservation_id}/keys/{key_id}/rotate")
    KeyResponse rotateKey(@Path("reservation_id") String reservation_id, @Path("key_id") String key_id, @Body String empty);

    @POST("/v1/affiliates/{id}/permission_groups")
    PermissionGroupResponse createPermissionGroup(@Path("id") String id, @Body PermissionGroupResponse groupInformation);

    /**
     * The include is fixed in the path, so each call asks for permission_group without a caller
     * argument.
     */
    @GET("/v1/affiliates/{id}/user_permissions?include=permission_group")
    AffiliatePermissionsResponse getAffiliatePermissions(@Path("id") String id);

    /*
     *   SPEC for reservation endpoints (including keys)
     */

    @GET("/v1/reservations")
    ReservationListWithGenericInformation listUserReservations(@Query("include") String include);

    /**
     * include is a comma-separated list of related records, in the same form as the fixed value
     * affiliate,locations,locations.location_type,keys used by the import calls below; passing
     * null omits the parameter.
     */
    @GET("/v1/reservations/{reservation_id}")
    ReservationDetailsWithGenericInformation getUserReservation(@Path("reservation_id") String reservation_id, @Query("include") String include);

    /**
     * The include list is fixed in the path here and below, so callers cannot change which related
     * records are requested.
     */
    @POST("/v1/reservations/import?include=affiliate,locations,locations.location_type,keys")
    ReservationDetailsWithGenericInformation importReservation(@Body ImportReservationRequest reservationReference);

    @POST("/v1/reservations/loyalty_import?include=affiliate,locations,locations.location_type,keys")
    LoyaltyImportResult importReservationByLoyaltyNumber(@Body LoyaltyImportReservationRequest reservation);

    @GET("/v1/reservations/active")
    ReservationListWithGenericInformation listActiveReservations(@Query("include") String include);

    @GET("/v1/reservations/archived")
    ReservationListWithGenericInformation listArchivedReservations(@Query("include") String include);

    /**
     * Unlike the other endpoints, this path begins with /reservations/v1 rather than /v1, sets
     * Content-Type explicitly, and parses the reply as a list rather than a wrapper object.
     */
    @Headers("Content-Type: application/json")
    @POST("/reservations/v1/import-by-phone")
    List<ReservationData> importReservationsByPhoneNumberAndLastName(@Body PhoneImportReservationRequest request);

    /**
     * Returns the raw Response, so the caller reads the status and body itself; a status outside
     * 200 to 299 still makes Retrofit throw RetrofitError instead of returning.
     */
    @Headers("Content-Type: application/json")
    @POST("/reservations/v1/verify-phone")
    Response verifyPhoneNumber(@Body PhoneImportValidationRequest request);

    @POST("/v1/reservations/{reservation_id}/keys")
    KeyResponse createNewKey(@Path("reservation_id") String reservation_id, @Body CreateNewKeyRequest request);

    /**
     * Unlike createNewKey, this posts a KeysCreationRequest, accepts an include query and returns
     * a KeyList rather than one KeyResponse.
     */
    @POST("/v1/reservations/{reservation_id}/create_keys")
    KeyList createReservationKeys(@Path("reservation_id") String reservation_id, @Query("include") String include, @Body KeysCreationRequest request);

    // ------------------- keys


    @GET("/v1/reservations/{reservation_id}/keys")
    KeyList listUserKeys(@Path("reservation_id") String reservation_id, @Query("app_install_id") String app_install_id, @Query("status") KeyStatus status, @Query("include") String include);

    /**
     * App installs live under a user; the get, update and delete calls below need both the user ID
     * and the app install ID.
     */
    @POST("/v1/users/{user_id}/app_installs")
    AppInstallResponse createAppInstall(@Path("user_id") String user_id, @Body CreateAppInstallRequest create);

    @GET("/v1/users/{user_id}/app_installs/{app_install_id}")
    AppInstallResponse getAppInstall(@Path("user_id") String user_id, @Path("app_install_id") String app_install_id);

    @PATCH("/v1/users/{user_id}/app_installs/{app_install_id}")
    AppInstallResponse updateAppInstall(@Path("user_id") String user_id, @Path("app_install_id") String app_install_id, @Body AppInstallUpdateRequest update);

    @DELETE("/v1/users/{user_id}/app_installs/{app_install_id}")
    Response deleteAppInstall(@Path("user_id") String user_id, @Path("app_install_id") String app_install_id);

    @PUT("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}/reserve")
    ReservationDetails reserveReservation(@Path("affiliate_id") String affiliate_id, @Path("reservation_id") String reservation_id, @Body String empty);

    @POST("/v1/accept_invitation")
    AcceptInvitationResponse acceptInvitationCode(@Body AcceptInvitationRequest accept);

    @PUT("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}/cancel")
    ReservationDetails cancelReservation(@Path("affiliate_id") String affiliate_id, @Path("reservation_id") String reservation_id, @Body String empty);

    @PATCH("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}")
    ReservationDetails updateReservation(@Path("affiliate_id") String affiliate_id, @Path("reservation_id") String reservation_id, @Body ReservationDetails details);

    @POST("/v1/affiliates/{affiliate_id}/reservations")
    ReservationDetails createReservation(@Path("affiliate_id") String affiliate_id, @Body ReservationDetails details);

    @GET("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}")
    ReservationDetails reservationDetails(@Path("affiliate_id") String affiliate_id, @Path("reservation_id") String reservation_id, @Query("include") String include);

    @GET("/v1/affiliates/{affiliate_id}/reservations")
    ReservationList listAffiliateReservations(@Path("affiliate_id") String affiliate_id, @Query("external_id") String external_id, @Query("state") ReservationState state, @Query("include") String include);

    @PUT("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}/archive")
ReservationDetails archiveReservation(@Path("affiliate_id") String affiliate_id, @Path("reservation_id") String reservation_id, @Body String empty);

    @PUT("/v1/reservations/{reservation_id}/pre_check_in")
    ReservationDetails precheckinReservationByGuest(@Path("reservation_id") String reservation_id, @Body String empty);

    /**
     * The same InvitationDetails type is used for the request body and for the parsed reply.
     */
    @POST("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}/invitations")
    InvitationDetails inviteGuest(@Path("affiliate_id") String affiliate_id, @Path("reservation_id") String reservation_id, @Body InvitationDetails invite);

    @DELETE("/v1/affiliates/{affiliate_id}/reservations/{reservation_id}")
    Response deleteReservation(@Path("affiliate_id") String affiliate_id, @Path("reservation_id") String reservation_id);

    // ------------------- others

    @GET("/v1/affiliates/{id}/events")
    EventsList getEvents(@Path("id") String id);

    /**
     * Fetches the current state of one background task, such as the TaskDetails returned by the
     * async check-in and check-out calls; calling it again gives a fresh snapshot each time.
     */
    @GET("/v1/tasks/{task_id}")
    TaskDetails getTaskStatus(@Path("task_id") String taskId);


}

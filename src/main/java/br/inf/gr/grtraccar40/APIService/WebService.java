/*
 * Declares the endpoints that Retrofit turns into HTTP calls under the base URL set in
 * MainApplication, whose client also holds the session cookie that addSession obtains. Each method
 * returns an unstarted Call, which callers enqueue, usually with a WebServiceCallback. Every path
 * is relative, so it resolves beneath the base URL's own path.
 */
package br.inf.gr.grtraccar40.APIService;

import br.inf.gr.grtraccar40.Model.Device;
import br.inf.gr.grtraccar40.Model.Position;
import br.inf.gr.grtraccar40.Model.Report.DeviceEvent;
import br.inf.gr.grtraccar40.Model.Report.Route;
import br.inf.gr.grtraccar40.Model.Report.Stops;
import br.inf.gr.grtraccar40.Model.Report.Summary;
import br.inf.gr.grtraccar40.Model.Server;
import br.inf.gr.grtraccar40.Model.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The tracking server's REST API. Report periods are sent as yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
public interface WebService {

    /**
     * Sent as a form body, not JSON; a successful reply carries the signed-in user and sets the
     * cookie that the later calls depend on.
     */
    @FormUrlEncoded
    @POST("api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @GET("api/devices")
    Call<List<Device>> getDevices();

    @GET("api/positions")
    Call<List<Position>> getLastPositions();

    @GET("api/positions")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceId, @Query("id") long positionId);

    @GET("api/reports/summary")
    Call<List<Summary>> getSummary(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @GET("api/reports/route")
    Call<List<Route>> getRoute(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @GET("api/reports/stops")
    Call<List<Stops>> getStops(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    /**
     * Retrofit repeats the deviceId parameter once per array element, so {3, 7} becomes
     * deviceId=3&deviceId=7.
     */
    @GET("api/reports/events")
    Call<List<DeviceEvent>> getEvent(@Query("deviceId") long[] deviceIds, @Query("from") String from, @Query("to") String to);

    @GET("api/server")
    Call<Server> getServer();

    @PUT("api/users/{id}")
    Call<User> updateUser(@Path("id") long id, @Body User user);

    /**
     * Jackson serializes the map to JSON as it is, for example {"deviceId":5,"type":"engineStop"}
     * from SendDeviceCommand.
     */
    @POST("api/commands/send")
    Call<Map<String, Object>> sendCommand(@Body Map<String, Object> command);
}

/*
 * Declares the HTTP calls the app makes to its server, as a Retrofit interface from which Retrofit
 * builds a working implementation. Every method takes a Callback as its last argument and returns
 * void, so each call runs asynchronously and hands the parsed reply, or a failure, to that
 * callback. Query parameters are appended to the relative path, a Body argument is serialized by
 * the configured converter, and the multipart call sends each Part as a separate form part.
 * Replies arrive as MasjidResponse or MasjidCatalog, or as a raw JsonObject when callers read the
 * fields themselves.
 */
package com.solnotra.masjid;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface MasjidInterface {
    /**
     * Sends the whole Masjid object as the request body, with mode in the query string alongside
     * it.
     */
    @POST("/app/post.php")
    public void postMasjid(@Query("mode") int mode, @Body Masjid masjid, Callback<MasjidResponse> cb);


    @POST("/app/posteventinfo.php")
    public void postEventInfo(@Query("mode") int mode,@Query("email") String email,@Query("nickname") String nickname, @Body MasjidInfo masjidInfo,Callback<MasjidResponse> cb);

    /**
     * Multipart lets the image travel with the event fields: the TypedFile part carries the file
     * and its MIME type, and each other Part is sent as its own form field.
     */
    @Multipart
    @POST("/app/posteventinfopic.php")
    public void postEventInfoPic(
            @Part("mode") int mode,
            @Part("email") String email,
            @Part("nickname") String nickname,
            @Part("id_event") int id_event,
            @Part("id_masjid") int id_masjid,
            @Part("title") String title,
            @Part("event_info") String eventInfo,
            @Part("flag_date_expired") int flag,
            @Part("date_expired") String dateExpired,
            @Part("phone") String phone,
            @Part("sms") String sms,
            @Part("email_contact") String email_contact,
            @Part("imagefile") TypedFile pic,
            Callback<MasjidResponse> cb);

    @GET("/app/get.php")
    void getMasjid(@Query("lat") double lat,@Query("lng") double lng,@Query("radius") int radius,@Query("email") String email,@Query("nickname") String nickname,@Query("mode") int mode,Callback<MasjidCatalog> cb);

    /**
     * Same endpoint as the overload above, with an extra s query parameter added to the request.
     */
    @GET("/app/get.php")
    void getMasjid(@Query("lat") double lat,@Query("lng") double lng,@Query("radius") int radius,@Query("email") String email,@Query("nickname") String nickname,@Query("mode") int mode,@Query("s") String s,Callback<MasjidCatalog> cb);

    @GET("/app/geteventinfo_json.php")
    public void getEventInfo(@Query("idmasjid") int idmasjid,@Query("email") String email, @Query("nickname") String nickname,Callback<JsonObject> cb);

    /**
     * Adds mode to the query, while the shorter overload sends no mode parameter at all.
     */
    @GET("/app/geteventinfo_json.php")
    public void getEventInfo(@Query("idmasjid") int idmasjid,@Query("email") String email, @Query("nickname") String nickname,@Query("mode") int mode, Callback<JsonObject> cb);

    @GET("/app/getaddressdetail.php")
    public void getAddressDetail(@Query("mode") int mode, @Query("idref") long idref, Callback<MasjidResponse> response);

    @GET("/app/getquestion.php")
    public void getQuestion(@Query("idmasjid") int idmasjid,@Query("idquestioncategory") int idquestioncategory,@Query("lang") String lang,
                            @Query("email") String email,
                            @Query("nickname") String nickname,
                            Callback<JsonObject> response);

    /**
     * Sends the score as query parameters of a GET request and reads the reply as raw JSON.
     */
    @GET("/app/postscore.php")
    public void postScore(@Query("idmasjid") int idmasjid,
                          @Query("idquestioncategory") int idquestioncategory,
                          @Query("email") String email,
                          @Query("nickname") String nickname,
                          @Query("score") int score,
                          Callback<JsonObject> response);

    @GET("/app/score.php")
    public void setScore(@Query("email") String email,
                         @Query("nickname") String nickname,
                         @Query("idmasjid") int idmasjid,
                         @Query("score") int score,
                         Callback<MasjidResponse> response);

    @GET("/app/getnearestevent.php")
    public void getNearestEvents(@Query("lat") double latitude,
                              @Query("lng") double longitude,
                              @Query("radius") int radius,
                              @Query("email") String email,
                              @Query("nickname") String nickname,
                              @Query("mode") int mode,
                              Callback<JsonObject> response);


}

/*
 * Retrofit interface for the sign-in endpoints, relative to the base URL of the Retrofit that
 * creates it; every method returns a Call wrapping a SuccessContainer and sends a lang query
 * parameter.
 */
package com.zenbenex.cbline.account;

import com.zenbenex.cbline.domain.SuccessContainer;
import com.zenbenex.cbline.domain.models.PhoneCodeData;
import com.zenbenex.cbline.domain.models.UserSessionData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Sign-in calls. Every one is GET access with a grant type, except the SMS request.
 */
public interface AuthApi {

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null session sends no
     * session parameter.
     */
    @GET("access/sms")
    Call<SuccessContainer<PhoneCodeData>> getSMSCode(
            @Query("phone") String phone,
            @Query("session") String session,
            @Query("lang") String lang
    );

    // grant_type phone_code with a session instead of a code: the phone was verified by a call
    @GET("access")
    Call<SuccessContainer<UserSessionData>> getAuthMobile(
            @Query("grant_type") String grantType,
            @Query("username") String username,
            @Query("session") String session,
            @Query("lang") String lang
    );

    @GET("access")
    Call<SuccessContainer<UserSessionData>> getAuthGoogle(
            @Query("grant_type") String grantType,
            @Query("username") String username,
            @Query("google_id") String googleId,
            @Query("email") String email,
            @Query("lang") String lang
    );
}

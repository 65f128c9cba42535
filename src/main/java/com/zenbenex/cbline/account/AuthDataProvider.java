/*
 * Builds one Retrofit client and two service interfaces from it: AuthApi for the SMS, mobile and
 * Google calls, and WebApi, whose obtainSession serves the password, phone code and refresh token
 * grants. Each asynchronous method enqueues its call with an RTFCallbackWrapped given both
 * listeners, and returns an RTFProviderRequest that wraps the call. refreshSession instead
 * executes its call on the calling thread and returns the session or throws.
 */
package com.zenbenex.cbline.account;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SuccessContainer;
import com.zenbenex.cbline.domain.models.PhoneCodeData;
import com.zenbenex.cbline.domain.models.UserSessionData;
import com.zenbenex.cbline.net.RTFCallbackWrapped;
import com.zenbenex.cbline.net.RTFProviderRequest;
import com.zenbenex.cbline.net.api.WebApi;

import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit provider of the sign-in calls. None of them needs a session.
 */
public class AuthDataProvider {

    /**
     * Passed to RTFCallbackWrapped with every call, as well as being used to build both services.
     */
    private final Retrofit retrofit;
    private final AuthApi service;
    private final WebApi webApi;

    public AuthDataProvider(final String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient())
                .build();
        service = retrofit.create(AuthApi.class);
        webApi = retrofit.create(WebApi.class);
    }

    // Should pass language code for server
    private String getLangCode() {
        Locale locale = Locale.getDefault();
        // Language only, without country: a device set to English (US) sends "en".
        return locale.getLanguage();
    }

    private <T> ProviderRequest enqueue(Call<SuccessContainer<T>> call,
                                        DataProvider.DataListener<T> dataListener,
                                        ErrorListener errorListener) {
        call.enqueue(new RTFCallbackWrapped<>(retrofit, dataListener, errorListener));
        // The returned request wraps the same Call that was just enqueued.
        return new RTFProviderRequest(call);
    }

    public ProviderRequest getAuthBasic(String user, String pass,
                                        DataProvider.DataListener<UserSessionData> dataListener,
                                        ErrorListener errorListener) {
        // The password grant uses obtainSession with no refresh token; the fourth argument is null
        // for every grant except the refresh one.
        Call<SuccessContainer<UserSessionData>> call = webApi.obtainSession(
                UserSessionData.TYPE_USER_DATA, user, pass, null, getLangCode());
        return enqueue(call, dataListener, errorListener);
    }

    /**
     * Asks the server to send a code by SMS to the phone. The session may be null.
     */
    public ProviderRequest getSMSCode(String phone, String session,
                                      DataProvider.DataListener<PhoneCodeData> dataListener,
                                      ErrorListener errorListener) {
        Call<SuccessContainer<PhoneCodeData>> call = service.getSMSCode(phone, session, getLangCode());
        return enqueue(call, dataListener, errorListener);
    }

    public ProviderRequest getAuthPhone(String phone, String code,
                                        DataProvider.DataListener<UserSessionData> dataListener,
                                        ErrorListener errorListener) {
        // Same endpoint as the password grant; only the grant type differs, and the code takes the
        // password's place.
        Call<SuccessContainer<UserSessionData>> call = webApi.obtainSession(
                UserSessionData.TYPE_PHONE_CODE, phone, code, null, getLangCode());
        return enqueue(call, dataListener, errorListener);
    }

    public ProviderRequest getAuthMobile(String phone, String session,
                                         DataProvider.DataListener<UserSessionData> dataListener,
                                         ErrorListener errorListener) {
        // Shares the phone_code grant type with getAuthPhone but sends a session where that one
        // sends a code.
        Call<SuccessContainer<UserSessionData>> call = service.getAuthMobile(
                UserSessionData.TYPE_PHONE_CODE, phone, session, getLangCode());
        return enqueue(call, dataListener, errorListener);
    }

    public ProviderRequest getAuthGoogle(String phone, String googleId, String email,
                                         DataProvider.DataListener<UserSessionData> dataListener,
                                         ErrorListener errorListener) {
        // The phone goes in the username parameter, next to the Google id and email.
        Call<SuccessContainer<UserSessionData>> call = service.getAuthGoogle(
                UserSessionData.TYPE_PHONE_GOOGLE, phone, googleId, email, getLangCode());
        return enqueue(call, dataListener, errorListener);
    }

    /**
     * Synchronous: the authenticator calls it off the main thread. Throws the ServiceError the
     * server or the connection gave.
     */
    public UserSessionData refreshSession(String refreshToken) throws ErrorListener.ServiceError {
        Call<SuccessContainer<UserSessionData>> call = webApi.obtainSession(
                UserSessionData.TYPE_REFRESH_TOKEN, null, null, refreshToken, getLangCode());
        // Runs on the calling thread and blocks until a response or a failure.
        SuccessContainer<UserSessionData> container = RTFCallbackWrapped.execute(retrofit, call);
        // An answer with no container or no result is reported as a ServerError, so callers never
        // receive null.
        if (container == null || container.result == null) {
            throw new ErrorListener.ServerError();
        }
        return container.result;
    }
}

/*
 * Handles endpoints whose payload is wrapped in a SuccessContainer. A 2xx body is unwrapped and
 * only its result field reaches the listener. Errors are decoded as an ErrorContainer, the same
 * way as in RTFCallback. The static execute does no unwrapping and returns whatever body type the
 * call declares.
 */
package com.zenbenex.cbline.net;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorContainer;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.SuccessContainer;
import com.zenbenex.utils.SLog;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RTFCallbackWrapped<T> implements Callback<SuccessContainer<T>> {
	private Retrofit retrofit;
	private DataProvider.DataListener<T> listener;
	private ErrorListener errorListener;

	public RTFCallbackWrapped(Retrofit retrofit, DataProvider.DataListener<T> listener, ErrorListener errorListener) {
		this.retrofit = retrofit;
		this.listener = listener;
		this.errorListener = errorListener;
	}

	@Override
	public void onResponse(Call<SuccessContainer<T>> call, Response<SuccessContainer<T>> response) {
		if(response.isSuccessful()) {
			SuccessContainer<T> result = response.body();
			// A 2xx response with no body, such as a 204, is reported as ServerError instead of
			// delivering null.
			if (result != null) {
				// The inner result may itself be null and is passed on unchanged.
				listener.onResponse(result.result);
			} else {
				errorListener.onError(new ErrorListener.ServerError());
			}
		} else {
			try {
				checkErrorBody(retrofit, response);
			} catch (ErrorListener.ServiceError serviceError) {
				serviceError.printStackTrace();
				errorListener.onError(serviceError);
			}
		}
	}

	@Override
	public void onFailure(Call<SuccessContainer<T>> call, Throwable t) {
		// Every failure is logged before the cancellation check, so cancelled calls still leave a
		// log line.
		SLog.e("RTFCallbackWrapped", t + "");
		if(!call.isCanceled()) {
			try {
				// Rethrowing sorts the failure by type: parse, EOF and illegal-state failures
				// become ServerError, and everything else becomes ConnectionError.
				throw t;
			} catch (JsonParseException | EOFException | IllegalStateException e) {
				e.printStackTrace();
				errorListener.onError(new ErrorListener.ServerError());
			} catch (Throwable e) {
				e.printStackTrace();
				errorListener.onError(new ErrorListener.ConnectionError());
			}
		}
	}

	public static <T> T execute(Retrofit retrofit, Call<T> call) throws ErrorListener.ServiceError {
		try {
			Response<T> response = call.execute();
			// Returns the raw body; a caller whose call is typed with SuccessContainer must read
			// result itself.
			if(response.isSuccessful()) return response.body();
			checkErrorBody(retrofit, response);
		} catch (SSLHandshakeException e) {
			e.printStackTrace();
			SLog.d("SSLHandshakeException", ""+e.getMessage());
			throw new ErrorListener.ServiceError(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ErrorListener.UnknownError(e.getMessage());
		}

		throw new ErrorListener.UnknownError("");
	}

	private static <T> void checkErrorBody(Retrofit retrofit, Response<T> response) throws ErrorListener.ServiceError {
		ResponseBody responseBody = response.errorBody();
		int code = response.code();

		if(responseBody == null) {
			// With no error body, only the status code goes into the message, for example "Service
			// error: 500".
			throw new ErrorListener.ServiceError("Service error: " + code);
		}

		try {
			Converter<ResponseBody, ErrorContainer> errorConverter = retrofit.responseBodyConverter(ErrorContainer.class, ErrorContainer.class.getAnnotations());
			ErrorContainer error = errorConverter.convert(responseBody);
			// An error field in the parsed container becomes APIError; a missing field or a null
			// conversion result becomes ServerError.
			if(error != null && error.error != null)
				throw new ErrorListener.APIError(error.error);
			else
				throw new ErrorListener.ServerError();
		} catch (MalformedJsonException e) {
			// Unlike in RTFCallback, parse and I/O failures here are converted without printing a
			// stack trace.
			throw new ErrorListener.ParseError();
		} catch (JsonSyntaxException e) {
			throw new ErrorListener.ParseError();
		} catch (IOException e) {
			throw new ErrorListener.ServiceError("Service error: " + code);
		}

	}
}

/*
 * Adapts Retrofit results to the app's listener pair and reports failures as
 * ErrorListener.ServiceError types. Asynchronous calls go through onResponse and onFailure;
 * synchronous calls go through execute. Both paths share checkErrorBody, which reads a non-2xx
 * body as an ErrorContainer using the Retrofit instance's own converter.
 */
package com.zenbenex.cbline.net;

import android.util.Log;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorContainer;
import com.zenbenex.cbline.domain.ErrorListener;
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

public class RTFCallback<T> implements Callback<T> {
	private Retrofit retrofit;
	private DataProvider.DataListener<T> listener;
	private ErrorListener errorListener;

	public RTFCallback(Retrofit retrofit, DataProvider.DataListener<T> listener, ErrorListener errorListener) {
		this.retrofit = retrofit;
		this.listener = listener;
		this.errorListener = errorListener;
	}

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		// Any 2xx code counts as success; the body goes to the listener as is and may be null, for
		// example on a 204.
		if(response.isSuccessful()) {
			listener.onResponse(response.body());

		} else {
			try {
				// checkErrorBody ends every path with a throw; a ServiceError caught here is
				// passed to errorListener.
				checkErrorBody(retrofit, response);
			} catch (ErrorListener.ServiceError serviceError) {
				serviceError.printStackTrace();
				errorListener.onError(serviceError);
			}
		}
	}

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		// Cancelled calls also arrive here; they are dropped, so cancelling through
		// RTFProviderRequest produces no error callback.
		if(!call.isCanceled()) {
			try {
				// Rethrowing lets the catch clauses sort the failure by type. JSON parse,
				// truncated-body and illegal-state failures become ServerError. Anything else,
				// such as a timeout or no network, becomes ConnectionError.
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
			// Blocks the calling thread until the response arrives, so this must not run on
			// Android's main thread.
			Response<T> response = call.execute();
			if(response.isSuccessful()) return response.body();
			checkErrorBody(retrofit, response);
		} catch (SSLHandshakeException e) {
			e.printStackTrace();
			Log.e("SSLHandshakeException", ""+e.getMessage());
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

		// Without a body only the status code is available, giving for example "Service error:
		// 503".
		if(responseBody == null) {
			throw new ErrorListener.ServiceError("Service error: " + code);
		}

		try {
			Converter<ResponseBody, ErrorContainer> errorConverter = retrofit.responseBodyConverter(ErrorContainer.class, ErrorContainer.class.getAnnotations());
			ErrorContainer error = errorConverter.convert(responseBody);
			// A container that parses and has an error field becomes APIError; a body that parses
			// without that field becomes ServerError.
			if(error != null && error.error != null)
				throw new ErrorListener.APIError(error.error);
			else
				throw new ErrorListener.ServerError();
		} catch (MalformedJsonException e) {
			// Malformed and syntactically wrong JSON both become ParseError; any other I/O failure
			// while reading falls back to the status-code message.
			e.printStackTrace();
			throw new ErrorListener.ParseError();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			throw new ErrorListener.ParseError();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ErrorListener.ServiceError("Service error: " + code);
		}

	}
}

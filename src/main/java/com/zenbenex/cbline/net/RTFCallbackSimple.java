/*
 * Follows the same asynchronous and synchronous paths as RTFCallback, but reads a non-2xx body as
 * ErrorData and uses its desc text as the ServiceError message. The data providers in this package
 * enqueue their calls with this class.
 */
package com.zenbenex.cbline.net;

import android.util.Log;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.models.ErrorData;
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

public class RTFCallbackSimple<T> implements Callback<T> {
	private Retrofit retrofit;
	private DataProvider.DataListener<T> listener;
	private ErrorListener errorListener;

	public RTFCallbackSimple(Retrofit retrofit, DataProvider.DataListener<T> listener, ErrorListener errorListener) {
		this.retrofit = retrofit;
		this.listener = listener;
		this.errorListener = errorListener;
	}

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		if(response.isSuccessful()) {
			listener.onResponse(response.body());

		} else {
			try {
				// Only the error body is passed, so the status code cannot appear in the error
				// message.
				checkErrorBody(retrofit, response.errorBody());
			} catch (ErrorListener.ServiceError serviceError) {
				serviceError.printStackTrace();
				errorListener.onError(serviceError);
			}
		}
	}

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		if(!call.isCanceled()) {
			try {
				// Rethrowing sorts the failure by type: parse, EOF and illegal-state failures
				// become ServerError, and all others become ConnectionError.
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
			// A 2xx response returns its body, which may be null; anything else is converted to a
			// thrown error.
			if(response.isSuccessful()) return response.body();
			checkErrorBody(retrofit, response.errorBody());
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

	private static void checkErrorBody(Retrofit retrofit, ResponseBody errorBody) throws ErrorListener.ServiceError
	{
		try {
			Converter<ResponseBody, ErrorData> errorConverter = retrofit.responseBodyConverter(ErrorData.class, ErrorData.class.getAnnotations());
			ErrorData error = errorConverter.convert(errorBody);
			// Any parsed ErrorData becomes a ServiceError carrying desc, even when desc is null;
			// only a null conversion result becomes ServerError.
			if(error != null)
				throw new ErrorListener.ServiceError(error.desc);
			else
				throw new ErrorListener.ServerError();
		} catch (IOException | JsonSyntaxException | IllegalStateException e) {
			e.printStackTrace();
			// MalformedJsonException is a subclass of IOException, so it reaches this multi-catch;
			// it is split out here with JsonSyntaxException as ParseError, and other I/O or state
			// failures become ServerError.
			if(e instanceof MalformedJsonException || e instanceof JsonSyntaxException) {
				throw new ErrorListener.ParseError();
			} else {
				throw new ErrorListener.ServerError();
			}
		}
	}
}

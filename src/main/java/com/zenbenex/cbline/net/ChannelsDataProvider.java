/*
 * Wraps the channel HTTP endpoints. The constructor builds one Retrofit client with a Gson
 * converter for the given base URL. Each method enqueues its call asynchronously and routes the
 * result through RTFCallbackSimple to the data or error listener. It returns an RTFProviderRequest
 * so the caller can cancel the call.
 */
package com.zenbenex.cbline.net;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.net.api.ChannelsAPI;
import com.zenbenex.cbline.talk_engine.model.ChannelData;
import com.zenbenex.cbline.talk_engine.model.ChannelMembers;
import com.zenbenex.cbline.talk_engine.model.ConnectionData;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChannelsDataProvider {
	private final Retrofit retrofit;
	private final ChannelsAPI service;

	public ChannelsDataProvider(String url) {
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
		interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

		OkHttpClient httpClient = new OkHttpClient.Builder().build();
		// Retrofit's baseUrl throws IllegalArgumentException unless the URL ends with a slash.
		Retrofit.Builder builder = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create());
		retrofit = builder.client(httpClient).build();
		// The Retrofit instance is kept as well as the service, because the callbacks use it to
		// get the converter for error bodies.
		service = retrofit.create(ChannelsAPI.class);
	}

	public ProviderRequest getConnectionData(long user_id, DataProvider.DataListener<ConnectionData> listener, ErrorListener errorListener) {
		Call call = service.getConnectionData(user_id);
		// enqueue returns at once and one listener fires later; if the returned request is
		// cancelled first, RTFCallbackSimple reports nothing.
		call.enqueue(new RTFCallbackSimple(retrofit, listener, errorListener));
		return new RTFProviderRequest(call);
	}

	public ProviderRequest getChannelsMembers(DataProvider.DataListener<ChannelMembers[]> listener, ErrorListener errorListener) {
		Call call = service.getChannelMembers();
		call.enqueue(new RTFCallbackSimple(retrofit, listener, errorListener));
		return new RTFProviderRequest(call);
	}

	public ProviderRequest deleteChannelUser(long channelId, long userId, DataProvider.DataListener<ChannelData> listener, ErrorListener errorListener) {
		Call call = service.deleteChannelUser(channelId, userId);
		call.enqueue(new RTFCallbackSimple(retrofit, listener, errorListener));
		return new RTFProviderRequest(call);
	}
}

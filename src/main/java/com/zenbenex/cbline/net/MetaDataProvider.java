/*
 * Fetches a page of channel service messages on one side of a known message id. Both methods build
 * the same channel token and call the same getMessages endpoint, filling in only one bound. The
 * resulting list goes to the listener through RTFCallbackSimple. The returned RTFProviderRequest
 * lets a pager cancel a page it no longer needs.
 */
package com.zenbenex.cbline.net;

import android.text.TextUtils;

import com.zenbenex.cbline.Constants;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.net.api.MessagesAPI;
import com.zenbenex.cbline.talk_engine.model.ChannelServiceMessage;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MetaDataProvider {
	private final Retrofit retrofit;
	private final MessagesAPI service;

	public MetaDataProvider(String url) {
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
		interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

		OkHttpClient httpClient = new OkHttpClient.Builder().build();
		Retrofit.Builder builder = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create());
		retrofit = builder.client(httpClient).build();
		service = retrofit.create(MessagesAPI.class);
	}

	public ProviderRequest getMessagesBefore(long channel_id, int count, long beforeId, DataProvider.DataListener<List<ChannelServiceMessage>> listener, ErrorListener errorListener) {
		// The channel id is sent as a string, prefixed with @ only when
		// Constants.CHANNEL_SERVICE_NAME is non-empty; channel 42 gives "@42", otherwise "42".
		String channelName = !TextUtils.isEmpty(Constants.CHANNEL_SERVICE_NAME) ? "@" + channel_id : "" + channel_id;
		// beforeId fills the third argument and the other optional arguments stay null, so only
		// the upper bound is sent.
		Call call = service.getMessages(channelName, count, beforeId, null, null, null);
		call.enqueue(new RTFCallbackSimple(retrofit, listener, errorListener));
		return new RTFProviderRequest(call);
	}

	public ProviderRequest getMessagesAfter(long channel_id, int count, long afterId,
											DataProvider.DataListener<List<ChannelServiceMessage>> listener, ErrorListener errorListener) {
		String channelName = !TextUtils.isEmpty(Constants.CHANNEL_SERVICE_NAME) ? "@" + channel_id : "" + channel_id;
		// Mirrors getMessagesBefore: afterId takes the fourth argument and the before bound is
		// null.
		Call call = service.getMessages(channelName, count, null, afterId, null, null);
		call.enqueue(new RTFCallbackSimple(retrofit, listener, errorListener));
		return new RTFProviderRequest(call);
	}
}

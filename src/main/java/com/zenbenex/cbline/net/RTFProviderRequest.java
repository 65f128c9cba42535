/*
 * Lets callers cancel an in-flight Retrofit call; the callbacks in this package then see
 * isCanceled and report nothing.
 */
package com.zenbenex.cbline.net;

import com.zenbenex.cbline.domain.ProviderRequest;

import retrofit2.Call;

public class RTFProviderRequest implements ProviderRequest {
	private Call<?> call;

	public RTFProviderRequest(Call<?> call) {
		this.call = call;
	}

	@Override
	public void cancel() {
		if(call != null) call.cancel();
	}
}

/*
 * Turns each DataProvider call into a Retrofit call on the WebApi proxy and enqueues it, so
 * results reach the caller's DataListener on a later callback and failures go through an
 * ErrorProcessor around the caller's ErrorHandler. Five calls need no session and are sent
 * directly: userpics, language filters, password reminder, about and service message. Every other
 * call is wrapped in a PrivateRequest and run by makePrivateRequest. That method takes the cached
 * session from SessionProvider or obtains one, and after a SESSION_NOT_FOUND on the cached session
 * it runs the request once more with a fresh session. Every WebApi call also carries the device
 * language code. Each method returns a ProviderRequest for cancelling; for session calls it is a
 * PrivateProviderRequest that collects the one or two HTTP calls started and cancels any that
 * arrive after cancel().
 */
package com.zenbenex.cbline.net;

import android.text.TextUtils;

import com.zenbenex.cbline.appimpl.AppErrorHandlerWrapper;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorHandler;
import com.zenbenex.cbline.domain.ErrorProcessor;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.SuccessContainer;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.ChannelEntryData;
import com.zenbenex.cbline.domain.models.ContactRequestData;
import com.zenbenex.cbline.domain.models.ContactResultData;
import com.zenbenex.cbline.domain.models.ContentData;
import com.zenbenex.cbline.domain.models.CreateChannelData;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.cbline.domain.models.EventMemberData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.zenbenex.cbline.domain.models.ImageData;
import com.zenbenex.cbline.domain.models.MemberData;
import com.zenbenex.cbline.domain.models.MemberProfile;
import com.zenbenex.cbline.domain.models.NameIdData;
import com.zenbenex.cbline.domain.models.ProfileFieldData;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.domain.models.ServiceMessageData;
import com.zenbenex.cbline.net.api.WebApi;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit DataProvider implementation. Text data provider.
 *
 */
public class AppRtfDataProvider implements DataProvider {

    /**
     * Kept after construction because every RTFCallbackWrapped receives it along with the listener
     * and error processor. It and the WebApi proxy below are built once in the constructor and
     * shared by every request this provider makes.
     */
    private final Retrofit retrofit;
    /**
     * Retrofit proxy for WebApi. Each method call returns a fresh, unsent Call, so nothing goes
     * over the network until this class calls enqueue on it.
     */
    private final WebApi service;

    public AppRtfDataProvider(final String baseUrl) {

        // log requests & responses
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Nothing is set on this builder, so timeouts, connection pooling and interceptors of the
        // resulting client are OkHttp's defaults.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create());

        OkHttpClient client = httpClient.build();
        builder.client(client);

        // The instance is built before create because the proxy is generated from the finished
        // Retrofit configuration (base URL, converter, client).
        retrofit = builder.build();
        service = retrofit.create(WebApi.class);
    }

    // Should pass language code for server
    private String getLangCode() {
        // Read on each call rather than cached, so a change of device language takes effect on the
        // next request, a retried request included. getLanguage gives the lower-case ISO 639 code
        // such as "en" or "de", and an empty string when the default locale has no language.
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    // Service API MethodsProvider request

    @Override
    public ProviderRequest getUserpics(int limitCount, int startPos,
                                       DataListener<List<ImageData>> dataListener,
                                       ErrorHandler errorListener) {
        // WebApi takes startPos ahead of limitCount, the reverse of this method's parameters.
        // getUserpics(20, 40, ...) asks for 20 items starting at position 40.
        Call<SuccessContainer<List<ImageData>>> call = service.getUserpics(startPos,
                limitCount,
                getLangCode());
        // enqueue returns at once and the HTTP exchange runs on OkHttp's dispatcher. The outcome
        // is delivered later to dataListener, or to errorListener through the ErrorProcessor.
        call.enqueue(new RTFCallbackWrapped<>(retrofit,
                                              dataListener,
                                              new ErrorProcessor(errorListener)));
        // The returned request wraps the Call so the caller can cancel it. No session is involved,
        // so there is no retry path for this call.
        return new RTFProviderRequest(call);
    }

    /**
     * Public endpoint: only the language code goes up, and errors go straight to the caller's
     * handler.
     */
    @Override
    public ProviderRequest getLanguageFilters(DataListener<List<NameIdData>> dataListener,
                                              ErrorHandler errorListener) {

        Call<SuccessContainer<List<NameIdData>>> call = service.getLanguageFilters(getLangCode());
        call.enqueue(
                new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorListener)));
        return new RTFProviderRequest(call);
    }

    /**
     * Shared core of every session-bound method. With a cached session it runs privateRequest once
     * with the SESSION_NOT_FOUND wrapper as error handler. With none it first obtains a session
     * and then runs the request with the caller's handler. Example: cached "s1" expired → first
     * call fails with SESSION_NOT_FOUND → obtainSession yields "s2" → the same PrivateRequest runs
     * with "s2", and its errors go to the caller.
     */
    private ProviderRequest makePrivateRequest(final SessionProvider sessionProvider,
                                               final PrivateRequest privateRequest,
                                               final ErrorHandler errorListener) {

        // Created and returned before any HTTP call may exist, because the session can arrive
        // later through the listener. The caller may cancel it at any time; addRequest then
        // cancels whatever is added afterwards.
        final PrivateProviderRequest privateProviderRequest = new PrivateProviderRequest();

        // One listener serves both the no-cached-session path and the retry path. onSession runs
        // privateRequest with the caller's errorListener, so a request made on a freshly obtained
        // session is never retried again.
        final SessionProvider.UserSessionListener userSessionListener =
                new SessionProvider.UserSessionListener() {
                    @Override
                    public void onSession(String sessionID, String message) {
                        ProviderRequest request = privateRequest.request(sessionID, errorListener);
                        privateProviderRequest.addRequest(request);
                    }

                    @Override
                    public void onAccountError(String errorMessage) {
                        // Fully qualified because a bare Error would resolve to java.lang.Error,
                        // which is imported implicitly. Account failures use code 0 and carry the
                        // session provider's message text.
                        com.zenbenex.cbline.domain.Error error = new com.zenbenex.cbline.domain.Error();
                        error.code = 0;
                        error.message = errorMessage;

                        // No request is run on an account failure, so the container returned
                        // earlier holds nothing from this attempt, and cancelling it has no effect
                        // on the network.
                        errorListener.onAPIError(error);
                    }
                };

        // check if repeat session & request
        // obtain new session & request if required
        AppErrorHandlerWrapper errorHandlerWrapper =
                new AppErrorHandlerWrapper(errorListener) {
                    @Override
                    public void onAPIError(com.zenbenex.cbline.domain.Error error) {
                        // SESSION_NOT_FOUND is the one error handled here. When a request made
                        // with the cached session fails with it, a fresh session is requested and
                        // the listener runs the same PrivateRequest again. That second run gets
                        // the caller's errorListener, not this wrapper, so a second
                        // SESSION_NOT_FOUND goes to the caller instead of looping. All other codes
                        // pass through unchanged.
                        if (error.code == com.zenbenex.cbline.domain.Error.SESSION_NOT_FOUND) {
                            // The retry goes through the same userSessionListener, so its request
                            // lands in the same container as the failed first one. Cancelling the
                            // container therefore also cancels the retry.
                            sessionProvider.obtainSession(userSessionListener, errorListener);
                        } else {
                            errorListener.onAPIError(error);
                        }
                    }
                };

        // TextUtils.isEmpty treats null and "" alike, so both take the obtainSession path below.
        String lastSession = sessionProvider.getLastSession();
        if (!TextUtils.isEmpty(lastSession)) {
            // Only this first attempt gets the wrapper as its error handler. addRequest records
            // the call so that cancel() reaches it.
            ProviderRequest request = privateRequest.request(lastSession, errorHandlerWrapper);
            privateProviderRequest.addRequest(request);
        } else {
            // With no cached session the request runs once, after the session arrives, and reports
            // errors straight to the caller. There is no SESSION_NOT_FOUND retry on this path.
            sessionProvider.obtainSession(userSessionListener, errorListener);
        }

        // Returned on both paths. If a session is still being obtained it holds no request yet and
        // is filled in later by onSession.
        return privateProviderRequest;
    }

    // Channel

    @Override
    public ProviderRequest createChannel(final ChannelCreateRequestData channelCreateRequestData,
                                         final String imageFile,
                                         final SessionProvider sessionProvider,
                                         final DataListener<CreateChannelData> dataListener,
                                         final ErrorHandler errorListener) {

        // The part map, the visibility text and the Call are rebuilt on every run. A retry
        // therefore reads the image file again and sends a new multipart body instead of reusing
        // the first one.
        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {

                Map<String, RequestBody> bodyMap = createImageBody(imageFile);

                // The boolean becomes one of the ChannelBaseData type strings, which is what
                // WebApi receives in place of true or false.
                String isPublicText = channelCreateRequestData.isPublic ? ChannelBaseData.TYPE_PUBLIC : ChannelBaseData.TYPE_PRIVATE;
                Call<SuccessContainer<CreateChannelData>> call = service.createChannel(
                        channelCreateRequestData.name,
                        isPublicText,
                        channelCreateRequestData.languageFilterId,
                        channelCreateRequestData.description,
                        bodyMap,
                        sessionId,
                        getLangCode());
                // Errors are routed to errorHandler, the argument of request, not to the outer
                // errorListener. That is what lets the wrapper from makePrivateRequest see
                // SESSION_NOT_FOUND on the first attempt.
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                                                      dataListener,
                                                      new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        // createChannel returns the container at once; the channel arrives later through
        // dataListener.
        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    private Map<String, RequestBody> createImageBody(String imageFile) {
        Map<String, RequestBody> bodyMap = new HashMap<>();
        if (!TextUtils.isEmpty(imageFile)) {
            File file = new File(URI.create(imageFile));
            // The media type is image/jpeg whatever the file actually holds. A File-based
            // RequestBody reads the file when the request is written, so the file must still exist
            // when the call runs, which may be after a session is obtained.
            final MediaType fileMimeType = MediaType.parse("image/jpeg");
            RequestBody body = RequestBody.create(fileMimeType, file);
            // The key carries its own quotes. When the part header is written as name="<key>", the
            // key closes the name value and appends a filename. For photo.jpg the header reads
            // name="image"; filename="photo.jpg".
            bodyMap.put("image\"; filename=\"" + file.getName(), body);
        }

        // always add a placeholder field to the multipart body
        bodyMap.put("dummy",
                    RequestBody.create(MediaType.parse("multipart/form-data"), "dummy"));
        // The map has one entry when there is no image and two when there is one. It is a HashMap,
        // so the order of the parts is not fixed.
        return bodyMap;
    }

    /**
     * Same flow as createChannel, with channelId as the first WebApi argument. A retry rebuilds
     * the image body from imageFile.
     */
    @Override
    public ProviderRequest editChannel(final long channelId,
                                       final ChannelCreateRequestData channelCreateRequestData,
                                       final String imageFile,
                                       final SessionProvider sessionProvider,
                                       final DataListener<CreateChannelData> dataListener,
                                       final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {

                Map<String, RequestBody> bodyMap = createImageBody(imageFile);

                // Same boolean-to-type-string mapping as createChannel.
                String isPublicText = channelCreateRequestData.isPublic ? ChannelBaseData.TYPE_PUBLIC : ChannelBaseData.TYPE_PRIVATE;
                Call<SuccessContainer<CreateChannelData>> call = service.editChannel(
                        channelId,
                        channelCreateRequestData.name,
                        isPublicText,
                        channelCreateRequestData.languageFilterId,
                        channelCreateRequestData.description,
                        bodyMap,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                                                      dataListener,
                                                      new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        // Session handling and cancelling behave exactly as for createChannel.
        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    /**
     * The flag chooses the endpoint rather than being sent as a parameter. Both endpoints answer
     * with CreateChannelData.
     */
    @Override
    public ProviderRequest setChannelFavorite(final long channelId,
                                              final boolean isFavorite,
                                              final SessionProvider sessionProvider,
                                              final DataListener<CreateChannelData> dataListener,
                                              final ErrorHandler errorListener) {
        PrivateRequest request =
                new PrivateRequest() {
                    @Override
                    public ProviderRequest request(final String sessionId,
                                                   final ErrorHandler errorHandler) {

                        // true calls setChannelFavorite and false calls unsetChannelFavorite.
                        // Apart from the WebApi method, the two branches are identical.
                        if (isFavorite) {
                            Call<SuccessContainer<CreateChannelData>> call =
                                    service.setChannelFavorite(channelId, sessionId, getLangCode());
                            call.enqueue(new RTFCallbackWrapped<>(retrofit,
                                    dataListener,
                                    new ErrorProcessor(errorHandler)));
                            return new RTFProviderRequest(call);
                        } else {
                            Call<SuccessContainer<CreateChannelData>> call =
                                    service.unsetChannelFavorite(channelId, sessionId, getLangCode());
                            call.enqueue(new RTFCallbackWrapped<>(retrofit,
                                    dataListener,
                                    new ErrorProcessor(errorHandler)));
                            return new RTFProviderRequest(call);
                        }
                    }
                };
        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest removeChannel(final long channelId,
                                         final SessionProvider sessionProvider,
                                         final DataListener<String> dataListener,
                                         final ErrorHandler errorListener) {

        // The server's answer is a plain String taken from the SuccessContainer and handed to
        // dataListener.
        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                Call<SuccessContainer<String>> call = service.removeChannel(channelId, sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannelEntry(final long channelId,
                                           final SessionProvider sessionProvider,
                                           final DataListener<ChannelEntryData> dataListener,
                                           final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Fetches one channel entry by id; the session and the language code are the only
                // other arguments.
                Call<SuccessContainer<ChannelEntryData>> call = service.getChannelEntry(channelId,
                        sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannelData(final long channelId,
                                          final SessionProvider sessionProvider,
                                          final DataListener<ChannelData> dataListener,
                                          final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Same shape as getChannelEntry but returns a full ChannelData for the channel.
                Call<SuccessContainer<ChannelData>> call = service.getChannelData(channelId,
                        sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannelPending(final long channelId,
                                             final SessionProvider sessionProvider,
                                             final DataListener<List<EventMemberData>> dataListener,
                                             final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Answers with a list of EventMemberData for the channel rather than a single
                // object.
                Call<SuccessContainer<List<EventMemberData>>> call = service.getChannelPending(channelId,
                        sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannels(final int limitCount,
                                       final int startPos,
                                       final String area,
                                       final String language,
                                       final String searchTerm,
                                       final SessionProvider sessionProvider,
                                       final DataListener<List<ChannelBaseData>> dataListener,
                                       final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // WebApi order is startPos, limitCount, language, area, searchTerm, the reverse of
                // this method for both pairs. getChannels(10, 0, "eu", "fr", ...) sends position
                // 0, limit 10, language "fr", area "eu".
                Call<SuccessContainer<List<ChannelBaseData>>> call = service.getChannels(startPos,
                                                                       limitCount,
                                                                       language,
                                                                       area,
                                                                       searchTerm,
                                                                       sessionId,
                                                                       getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannelsPublic(final int limitCount,
                                             final int startPos,
                                             final String area,
                                             final String language,
                                             final String searchTerm,
                                             final SessionProvider sessionProvider,
                                             final DataListener<List<ChannelBaseData>> dataListener,
                                             final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Same argument order as getChannels; only the WebApi endpoint differs.
                Call<SuccessContainer<List<ChannelBaseData>>> call = service.getChannelsPublic(startPos,
                                                                             limitCount,
                                                                             language,
                                                                             area,
                                                                             searchTerm,
                                                                             sessionId,
                                                                             getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannelsPrivate(final int limitCount,
                                              final int startPos,
                                              final String area,
                                              final String language,
                                              final String searchTerm,
                                              final SessionProvider sessionProvider,
                                              final DataListener<List<ChannelBaseData>> dataListener,
                                              final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Same argument order as getChannels and getChannelsPublic; only the endpoint
                // differs.
                Call<SuccessContainer<List<ChannelBaseData>>> call = service.getChannelsPrivate(startPos,
                                                                              limitCount,
                                                                              language,
                                                                              area,
                                                                              searchTerm,
                                                                              sessionId,
                                                                              getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest remindPassword(String email,
                                          DataListener<String> dataListener,
                                          ErrorHandler errorListener) {
        // Needs no session; the e-mail goes up exactly as given.
        Call<SuccessContainer<String>> call = service.remindPassword(email, getLangCode());
        call.enqueue(
                new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorListener)));
        return new RTFProviderRequest(call);
    }

    // Member

    @Override
    public ProviderRequest getMembers(final List<Long> membersIds,
                                      final SessionProvider sessionProvider,
                                      final DataListener<List<MemberData>> dataListener,
                                      final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Each Long is written with toString and joined by commas with no spaces: [3, 7,
                // 12] gives "3,7,12" and an empty list gives "". The list is read when the request
                // runs, so changes the caller makes before a session arrives are what gets sent.
                String ids = TextUtils.join(",", membersIds);
                Call<SuccessContainer<List<MemberData>>> call = service.getMemberList(ids,
                        sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getMembers(final int limitCount,
                                      final int startPos,
                                      final String area,
                                      final String language,
                                      final String searchTerm,
                                      final SessionProvider sessionProvider,
                                      final DataListener<List<MemberData>> dataListener,
                                      final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // The argument after searchTerm is null on every call from this overload. The
                // order again puts startPos before limitCount and language before area.
                Call<SuccessContainer<List<MemberData>>> call = service.getMembers(startPos,
                                                                 limitCount,
                                                                 language,
                                                                 area,
                                                                 searchTerm,
                                                                 null,
                                                                 sessionId,getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getMemberProfile(final long memberId,
                                            final SessionProvider sessionProvider,
                                            final DataListener<MemberProfile> dataListener,
                                            final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Fetches one member's profile by id.
                Call<SuccessContainer<MemberProfile>> call = service.getMemberProfile(memberId,
                        sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest changeRole(final long channelId,
                                      final long memberId,
                                      final int roleId,
                                      final SessionProvider sessionProvider,
                                      final DataListener<String> dataListener,
                                      final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // roleId is passed through as a raw int with no check here.
                Call<SuccessContainer<String>> call = service.changeRole(channelId,
                        memberId,
                        roleId,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest removeMember(final long channelId,
                                        final long memberId,
                                        final SessionProvider sessionProvider,
                                        final DataListener<String> dataListener,
                                        final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {

                // channelId comes first, then memberId, matching this method's parameters.
                Call<SuccessContainer<String>> call = service.removeMember(channelId, memberId,
                        sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest accessChannel(final long channelId,
                                         final SessionProvider sessionProvider,
                                         final DataListener<String> dataListener,
                                         final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Sends only the channel id with the session; the reply is a String.
                Call<SuccessContainer<String>> call = service.accessChannel(
                        channelId,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest inviteMember(final long memberId,
                                        final long channelId,
                                        final SessionProvider sessionProvider,
                                        final DataListener<String> dataListener,
                                        final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // memberId comes before channelId here, unlike removeMember and changeRole, which
                // put channelId first. Either way the order matches this method's own parameters.
                Call<SuccessContainer<String>> call = service.inviteMember(
                        memberId,
                        channelId,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    // Events

    @Override
    public ProviderRequest getEvents(final long lastEventID,
                                     final SessionProvider sessionProvider,
                                     final DataListener<List<EventData>> dataListener,
                                     final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // lastEventID is forwarded unchanged; the reply is a list of EventData.
                Call<SuccessContainer<List<EventData>>> call = service.getEvents(lastEventID,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest checkEvent(final long eventId,
                                      final EventDecision decision,
                                      final SessionProvider sessionProvider,
                                      final DataListener<EventResultData> listener,
                                      final ErrorHandler errorListener) {


        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {

                // The enum becomes the WebApi string on every attempt: YES maps to DECISION_YES
                // and NO to DECISION_NO.
                String decisionStr = null;
                switch (decision) {
                    case YES:
                        decisionStr = WebApi.DECISION_YES;
                        break;
                    case NO:
                        decisionStr = WebApi.DECISION_NO;
                        break;
                }
                Call<SuccessContainer<EventResultData>> call = service.checkEvent(
                        eventId,
                        decisionStr,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        listener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    // Session

    @Override
    public ProviderRequest getProfileFields(final SessionProvider sessionProvider,
                                            final DataListener<List<ProfileFieldData>> dataListener,
                                            final ErrorHandler errorListener) {
        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {

                // Takes no input beyond the session and the language code.
                Call<SuccessContainer<List<ProfileFieldData>>> call =
                        service.getProfileFields(sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getProfileInfo(final SessionProvider sessionProvider,
                                          final DataListener<ProfileInfoData> dataListener,
                                          final ErrorHandler errorListener) {
        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Returns the signed-in profile as ProfileInfoData.
                Call<SuccessContainer<ProfileInfoData>> call = service.getProfileInfo(sessionId, getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };
        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest editProfile(final Collection<DataField> profileFields,
                                       final String userpicID,
                                       final String userPicFile,
                                       final SessionProvider sessionProvider,
                                       final DataListener<String> dataListener,
                                       final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // The image parts and the text fields are built afresh for each attempt and passed
                // as separate arguments. userPicFile follows the same URI rule as createImageBody.
                Map<String, RequestBody> bodyMap = createImageBody(userPicFile);

                Map<String, String> bodyValueMap = new HashMap<>();
                if (profileFields != null) {
                    // Each DataField becomes one name/value pair. A later duplicate name replaces
                    // an earlier one: fields "city"="Oslo" then "city"="Rome" send only "Rome". A
                    // null collection sends no fields.
                    for (DataField dataField : profileFields) {
                        bodyValueMap.put(dataField.name, dataField.value);
                    }
                }

                if (!TextUtils.isEmpty(userpicID)) {
                    // Put after the loop, so a non-empty userpicID overrides any DataField also
                    // named "userpic". A null or empty id leaves whatever the loop set.
                    bodyValueMap.put("userpic", userpicID);
                }

                // WebApi order is field map, session, image parts, language.
                Call<SuccessContainer<String>> call = service.editProfile(bodyValueMap,
                        sessionId,
                        bodyMap,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannelsCreated(final int limitCount,
                                              final int startPos,
                                              final SessionProvider sessionProvider,
                                              final DataListener<List<ChannelBaseData>> dataListener,
                                              final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Paging only, with startPos ahead of limitCount; no search or filter arguments.
                Call<SuccessContainer<List<ChannelBaseData>>> call = service.getChannelsCreated(
                        startPos,
                        limitCount,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                                                      dataListener,
                                                      new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannelsHistory(final int limitCount,
                                              final int startPos,
                                              final SessionProvider sessionProvider,
                                              final DataListener<List<ChannelBaseData>> dataListener,
                                              final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Same paging order as getChannelsCreated; only the endpoint differs.
                Call<SuccessContainer<List<ChannelBaseData>>> call = service.getChannelsHistory(
                        startPos,
                        limitCount,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                                                      dataListener,
                                                      new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getChannelsFavorites(final int limitCount,
                                                final int startPos,
                                                final SessionProvider sessionProvider,
                                                final DataListener<List<ChannelBaseData>> dataListener,
                                                final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {
                // Same paging order as getChannelsCreated and getChannelsHistory.
                Call<SuccessContainer<List<ChannelBaseData>>> call = service.getChannelsFavorites(
                        startPos,
                        limitCount,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                                                      dataListener,
                                                      new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest check(final String status,
                                 final SessionProvider sessionProvider,
                                 final DataListener<String> dataListener,
                                 final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {

                // status is forwarded unchanged; the reply is a String.
                Call<SuccessContainer<String>> call = service.check(status,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    // Misc

    @Override
    public ProviderRequest getAbout(DataListener<List<ContentData>> dataListener,
                                    ErrorHandler errorListener) {
        // Needs no session; the language code is the only argument.
        Call<SuccessContainer<List<ContentData>>> call = service.getAbout(getLangCode());
        call.enqueue(
                new RTFCallbackWrapped<>(retrofit,
                        dataListener,
                        new ErrorProcessor(errorListener)));
        return new RTFProviderRequest(call);
    }

    @Override
    public ProviderRequest getServiceMessage(String appVersion,
                                             String os,
                                             String osVersion,
                                             DataListener<ServiceMessageData> dataListener,
                                             ErrorHandler errorListener) {

        // The call runs without a session.
        Call<SuccessContainer<ServiceMessageData>> call = service.getServiceMessage(
                appVersion,
                os,
                osVersion,
                null,
                getLangCode());
        call.enqueue(new RTFCallbackWrapped<>(retrofit,
                dataListener,
                new ErrorProcessor(errorListener)));
        return new RTFProviderRequest(call);
    }

    // Sync

    @Override
    public ProviderRequest getContacts(final List<ContactRequestData> contacts,
                                       final SessionProvider sessionProvider,
                                       final DataListener<List<ContactResultData>> listener,
                                       final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {

                // The contacts list is passed as given, and it is read when the request runs.
                Call<SuccessContainer<List<ContactResultData>>> call = service.getContacts(
                        contacts,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        listener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    @Override
    public ProviderRequest getContacts(final long memberId,
                                       final SessionProvider sessionProvider,
                                       final DataListener<ChannelData> listener,
                                       final ErrorHandler errorListener) {

        PrivateRequest request = new PrivateRequest() {
            @Override
            public ProviderRequest request(String sessionId, ErrorHandler errorHandler) {

                // This overload takes a member id and calls getMemberConnection, which returns
                // one ChannelData, not a list of contacts.
                Call<SuccessContainer<ChannelData>> call = service.getMemberConnection(
                        memberId,
                        sessionId,
                        getLangCode());
                call.enqueue(new RTFCallbackWrapped<>(retrofit,
                        listener,
                        new ErrorProcessor(errorHandler)));
                return new RTFProviderRequest(call);
            }
        };

        return makePrivateRequest(sessionProvider, request, errorListener);
    }

    // Support Classes

    /**
     * Container for full request, which can contain several HTTP request inside.
     * Used for calling api methods with second request for private parameters.
     * For example for "create channel" using first request for session obtaining,
     * and second request with session in parameter for calling api method create channel.
     * ProviderRequest cancel cancel all inside private requests.
     */
    static class PrivateProviderRequest implements ProviderRequest {

        /**
         * Every HTTP request started for one logical call: the first attempt and, after a session
         * retry, the second. Nothing is removed, so finished calls stay in the list.
         */
        private List<ProviderRequest> providerRequests = new ArrayList<>();
        /**
         * One-way flag that is never reset. A cancelled container cancels whatever is added later,
         * such as a request started when a session arrives after the caller has cancelled.
         */
        private boolean isCanceled = false;

        /**
         * The request is recorded even when already cancelled. One added after cancel() is
         * cancelled immediately instead of being left to run.
         */
        void addRequest(ProviderRequest providerRequest) {
            providerRequests.add(providerRequest);
            if (isCanceled) {
                providerRequest.cancel();
            }
        }

        @Override
        public void cancel() {
            // Set before the loop so that requests added from now on are cancelled by addRequest.
            // cancel() is also called on requests that have already finished.
            isCanceled = true;
            for (ProviderRequest request : providerRequests) {
                request.cancel();
            }
        }
    }

    /**
     * Private request interface. It works only if session available.
     * On session error obtain session and retry request.
     */
    interface PrivateRequest {
        /**
         * Implementations start their call and return it, and must send failures to the
         * errorListener passed here. On the first attempt that is the SESSION_NOT_FOUND wrapper;
         * on a run with a fresh session it is the caller's handler. sessionId is either the cached
         * session or a newly obtained one.
         */
        ProviderRequest request(final String sessionId, final ErrorHandler errorListener);
    }
}

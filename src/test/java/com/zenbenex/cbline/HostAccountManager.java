/*
 * Routes AccountManager's addAccount and getAuthToken under Robolectric to the app's own
 * authenticator service and hands the answer back through an AccountManagerFuture. Each call
 * builds a HostFuture whose call method names the authenticator operation; start binds the service
 * through bindAuthenticator and runs call on a new thread. The authenticator answers through a
 * response stub. An answer carrying an intent starts that intent from the activity and leaves the
 * future pending; an answer carrying a token caches it, then finishes. finish completes the future
 * once, releasing getResult waiters, and posts the callback to the handler.
 */
package com.zenbenex.cbline;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of AccountManager, which Robolectric's fake leaves out: addAccount and
 * getAuthToken go to the app's own authenticator service, as the system does on a device, and an
 * intent that it returns is started from the given activity. Everything else stays Robolectric's.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * start returns the future at once, before the authenticator has answered, so a caller learns
     * the outcome only through getResult or the callback.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return new HostFuture(activity, callback, handler) {
            @Override
            void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception {
                // A null options Bundle is replaced by an empty one, so the authenticator always
                // receives a Bundle.
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures,
                        addAccountOptions == null ? new Bundle() : addAccountOptions);
            }
        }.start();
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // The app invalidates the cached token before it asks, so the system's cache lookup is left out.
        return new HostFuture(activity, callback, handler) {
            @Override
            void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception {
                // As in addAccount, null options become an empty Bundle before the authenticator
                // is called.
                authenticator.getAuthToken(response, account, authTokenType, options == null ? new Bundle() : options);
            }
        }.start();
    }

    /**
     * Binds the app's authenticator service, found through its intent filter as the system finds
     * it.
     */
    static IAccountAuthenticator bindAuthenticator() {
        Application app = RuntimeEnvironment.getApplication();
        // AbstractAccountAuthenticator checks that its caller holds ACCOUNT_MANAGER, which the
        // system holds on a device; granting it here lets that check pass inside the test process.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // setPackage limits the lookup to the app's own package, so an authenticator from another
        // package is never picked.
        Intent intent = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        // Only the first matching service is used when the manifest declares several.
        if (services.isEmpty())
            throw new IllegalStateException("no account authenticator service in the manifest");
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
            // setupService creates the service and runs its onCreate before onBind is called on
            // it.
            Service service = Robolectric.setupService(cls);
            // In one process asInterface hands back the local stub, so authenticator calls run
            // directly on the calling thread, with no binder in between.
            return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One pending AccountManager operation: the authenticator's answer lands in result or error,
     * and the latch marks when either has been set.
     */
    private abstract class HostFuture implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        /**
         * Count 1 until finish runs; waiting in getResult on this latch also makes result and
         * error, written before countDown, visible to the waiting thread.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle result;
        private Exception error;
        private boolean cancelled;

        HostFuture(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.callback = callback;
            // Without a handler the callback runs on the main looper.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        abstract void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;

        /**
         * A new authenticator service is set up for every call, so no authenticator state carries
         * over between operations.
         */
        HostFuture start() {
            final IAccountAuthenticator authenticator = bindAuthenticator();
            final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    onAuthenticatorResult(value);
                }

                // A continued request leaves the future pending until onResult or onError arrives.
                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    // Only ERROR_CODE_CANCELED becomes OperationCanceledException; any other code
                    // becomes AuthenticatorException, which getResult rethrows by type.
                    finish(null, code == AccountManager.ERROR_CODE_CANCELED
                            ? new OperationCanceledException(message) : new AuthenticatorException(message));
                }
            };
            // The system calls authenticators on a binder thread, off the app's main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        call(authenticator, response);
                    } catch (Exception e) {
                        // Anything call throws, including a RemoteException, completes the future
                        // as an AuthenticatorException wrapping the cause.
                        finish(null, new AuthenticatorException(e));
                    }
                }
            }, "authenticator").start();
            return this;
        }

        private void onAuthenticatorResult(final Bundle value) {
            final Intent intent = value == null ? null : (Intent) value.getParcelable(AccountManager.KEY_INTENT);
            // When no activity was given, the intent is not started and the future finishes with
            // the Bundle that holds it.
            if (intent != null && activity != null) {
                // As the system does: the login screen answers through the response in the intent.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
                // Returning leaves the future pending; it completes only when the started screen
                // answers through the response.
                return;
            }
            if (value != null && value.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                Account account = new Account(value.getString(AccountManager.KEY_ACCOUNT_NAME),
                        value.getString(AccountManager.KEY_ACCOUNT_TYPE));
                // The system caches a returned token.
                setAuthToken(account, "ru.nortevel.cbline.account.TOKEN_BASIC", value.getString(AccountManager.KEY_AUTHTOKEN));
            }
            finish(value, null);
        }

        void finish(Bundle value, Exception e) {
            synchronized (this) {
                // Only the first finish counts: a cancel followed by a late onResult keeps the
                // cancellation, and the callback runs at most once.
                if (done.getCount() == 0)
                    return;
                result = value;
                error = e;
                done.countDown();
            }
            // The callback is posted after the lock is released, so it never runs while this
            // future's monitor is held.
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(HostFuture.this);
                    }
                });
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The future finishes as cancelled unless it already finished, in which case the
            // earlier result or error stays; true is returned in both cases.
            cancelled = true;
            finish(null, new OperationCanceledException());
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Without a timeout the wait is capped at 30 seconds.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                // An expired wait is reported as OperationCanceledException with the message
                // "timed out", not as a timeout exception.
                if (!done.await(timeout, unit))
                    throw new OperationCanceledException("timed out");
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            if (error instanceof IOException) throw (IOException) error;
            if (error instanceof AuthenticatorException) throw (AuthenticatorException) error;
            // With no error this returns the authenticator's Bundle, which may be null if onResult
            // received null.
            return result;
        }
    }
}

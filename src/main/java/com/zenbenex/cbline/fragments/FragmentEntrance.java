/*
 * Lets the user sign in with an account of the app's account type, or add one, and returns the
 * resulting session to the hosting activity. AccountManager updates are registered in onResume and
 * removed in onPause. They drive onAccountsUpdated, which rebuilds the enter button: one account
 * logs in directly, several open a picker dialog, and none triggers a single automatic add-account
 * attempt. Both login and adding go through the SessionProvider with the shared userTokenListener,
 * which hides the progress dialog and, on success, finishes the activity with the session under
 * TOKEN_TAG. View setup also starts a background deletion of the Firebase messaging token.
 */
package com.zenbenex.cbline.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.account.AppAccount;
import com.zenbenex.cbline.account.LoginActivity;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.ErrorHandler;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.fragments.dialogs.AppProgressDialog;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

/**
 * Login entrance fragment
 */
public class FragmentEntrance extends Fragment implements OnAccountsUpdateListener {
    /**
     * Extra key under which the session string is placed in the result intent.
     */
    public static final String TOKEN_TAG = "token_tag";

    /**
     * Tag of the child fragment to which activity results are forwarded.
     */
    private static final String ANOTHER_LOGIN = "another_login";
    /**
     * Created with the looper of the constructing thread; AccountManager delivers
     * onAccountsUpdated through it.
     */
    private final Handler mHandler = new Handler();

    private AccountManager mAccountManager;

    /**
     * Set on the first automatic add-account attempt, so an account list that stays empty does not
     * reopen the add flow on every later update or resume of this fragment instance.
     */
    private boolean hasAddAccountTry = false;

    private AppProgressDialog appProgressDialog;
    private ErrorHandler errorHandler;
    private SessionProvider sessionProvider;
    /**
     * Shared callback for both addAccount and obtainSession; both of its branches hide the
     * progress dialog.
     */
    private SessionProvider.UserSessionListener userTokenListener = new SessionProvider.UserSessionListener() {
        
        @Override
        public void onSession(String session, String message) {
            // The result is delivered only while attached, because getActivity() is needed for it;
            // the dialog is hidden either way.
            if (isAdded()) {
                Intent data = new Intent();
                data.putExtra(TOKEN_TAG, session);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
            appProgressDialog.hide();
        }

        @Override
        public void onAccountError(String message) {
            appProgressDialog.hide();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the activity; onResume and onPause use this manager, so it must be set before they
        // run.
        mAccountManager = AccountManager.get(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the child fragment tagged ANOTHER_LOGIN, if one exists.
        Fragment another_fragment = getChildFragmentManager().findFragmentByTag(ANOTHER_LOGIN);
        if (another_fragment != null) another_fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new provider and error handler are created on each attach; errors are reported as
        // toasts through the handler.
        sessionProvider = new AppSessionProvider(getActivity());
        errorHandler = new ToastedErrorHandler(context);
    }

    void test() {
        Intent service = new Intent(getActivity(), LoginActivity.class);
        service.putExtra("reset_code", 666);
        Log.e("test", "" + service.toUri(0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_entrance, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button addAccBtn = getView().findViewById(R.id.addAccountBtn);
        addAccBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAccountClick();
            }
        });
        appProgressDialog = new AppProgressDialog(getContext(), R.string.authentication);
        // Posted so the logo is measured after layout, since its height is zero before that. The
        // logo stays visible only when its laid-out height exceeds the minimum dimension: a 40px
        // logo with an 80px minimum is hidden.
        view.post(new Runnable() {
            @Override
            public void run() {
                View logo = view.findViewById(R.id.logo);
                if (logo != null) {
                    float logoMinSize = getActivity().getResources().getDimension(R.dimen.main_account_logo_min_height);
                    logo.setVisibility(logo.getHeight() > logoMinSize ? View.VISIBLE : View.GONE);
                }
            }
        });

        // Runs on every view creation, so the push token is deleted each time the entrance screen
        // is built.
        invalidatePushToken();
    }

    protected void onAddAccountClick() {
        addNewAccount(mAccountManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With updateImmediately true, onAccountsUpdated runs at once with the current accounts,
        // which is what triggers the automatic add-account on first show.
        mAccountManager.addOnAccountsUpdatedListener(this, mHandler, true);
    }

    @Override
    public void onPause() {
        // Unregistered before super so that no updates arrive while paused.
        mAccountManager.removeOnAccountsUpdatedListener(this);
        super.onPause();
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // Keeps only accounts of AppAccount.ACCOUNT_TYPE, each wrapped with its authenticator
        // icon.
        final ArrayList<IconedAccount> chAccounts = new ArrayList<>();
        for(Account account: accounts)
            if(TextUtils.equals(account.type, AppAccount.ACCOUNT_TYPE))
                chAccounts.add(IconedAccount.createIconedAccount(getActivity(), mAccountManager, account));

        final Button enter = getView().findViewById(R.id.enterBtn);
        enter.setVisibility(chAccounts.size() > 0 ? View.VISIBLE : View.GONE);

        // With exactly one account the button logs in with it directly; in every other case the
        // button opens the picker, although with zero accounts it is hidden.
        if(chAccounts.size() == 1) {
          final Account currentAccount = chAccounts.get(0);
          enter.setText(String.format("%s %s", getActivity().getString(R.string.login_to), currentAccount.name));
          enter.setOnClickListener(new View.OnClickListener(){
              public void onClick(View v) {
                  loginBy(currentAccount);
              }
          });
        } else {
            enter.setText(getActivity().getString(R.string.select_account));
            enter.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    onSelectAccount(chAccounts);
                }
            });
        }

        // With no matching accounts the add flow starts once: the first update with 0 accounts
        // sets the flag and calls onAddAccountClick, and a later empty update does nothing.
        if(chAccounts.size() == 0 && !hasAddAccountTry) {
            hasAddAccountTry = true;
            onAddAccountClick();
        }
    }

    private void addNewAccount(final AccountManager mAccountManager) {
        // Delegates the whole flow to the session provider, which reports through
        // userTokenListener.
        sessionProvider.addAccount(userTokenListener, errorHandler);
    }

    protected void loginBy(final Account currentAccount) {
        // The dialog is hidden again by userTokenListener on session or account error.
        appProgressDialog.show();
        sessionProvider.obtainSession(currentAccount, userTokenListener, errorHandler);
    }

    protected void onSelectAccount(List<IconedAccount> chAccounts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.select_account));

        // Picker rows show each account's icon and name through AccountAdapter.
        final ArrayAdapter<IconedAccount> arrayAdapter = new AccountAdapter(getActivity(), R.layout.list_item_account, chAccounts);

        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // which is the adapter position, so the tapped IconedAccount, itself an Account, is passed
        // to loginBy.
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Account account =  arrayAdapter.getItem(which);
                loginBy(account);
            }
        });

        builder.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passes the fragment's stop on to the progress dialog.
        appProgressDialog.onStop();
    }

    private void invalidatePushToken(){
        // Runs on a separate thread; any throwable is printed and not propagated, so a failure
        // here does not affect login.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseMessaging.getInstance().deleteToken();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        task.start();
    }


    /**
     * An Account carrying its authenticator's icon for display in the picker; name and type are
     * copied from the wrapped account.
     */
    public static class IconedAccount extends Account {
        public Drawable icon;

        public IconedAccount(Account account, Drawable icon) {
            super(account.name, account.type);
            this.icon = icon;
        }

        /**
         * Returns the icon of the first registered authenticator whose type matches, loaded from
         * that authenticator's package. Returns null if none matches, and AccountAdapter passes
         * that null straight to setImageDrawable.
         */
        public static Drawable getIconForAccount(Context context, AccountManager accountManager, String type) {
            for (AuthenticatorDescription authenticator: accountManager.getAuthenticatorTypes()) {
                if(authenticator.type.equals(type)) {
                    String packageName = authenticator.packageName;
                    return context.getPackageManager().getDrawable(packageName, authenticator.iconId, null);
                }
            }
            return null;
        }

        public static IconedAccount createIconedAccount(Context context, AccountManager accountManager, Account account) {
            return new IconedAccount(account, getIconForAccount(context, accountManager, account.type));
        }
    }

    public static class AccountAdapter extends ArrayAdapter<IconedAccount> {
        /**
         * Row layout id, kept so getView can inflate it.
         */
        private int resource;

        public AccountAdapter(Context context, int resource, List<IconedAccount> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Recycles convertView when one is given; the layout must contain views with the ids
            // icon and title.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                view = vi.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            IconedAccount item = getItem(position);
            ImageView icon = view.findViewById(R.id.icon);
            TextView title = view.findViewById(R.id.title);

            icon.setImageDrawable(item.icon);
            title.setText(item.name);

            return view;
        }
    }
}

/*
 * Asks to disable a channel member and shows the user's name in the message along with the user's
 * picture. Confirming first deletes the user from the channel through ChannelsDataProvider. Only
 * after that succeeds is the membership removed through DataProvider, whose response text goes to
 * the ResultListener. The cancel button has no listener and just closes the dialog.
 */
package com.zenbenex.cbline.fragments.dialogs;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorProcessor;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.talk_engine.model.ChannelData;
import com.squareup.picasso.Picasso;

import ru.nortevel.cbline.R;

public class MemberRemoveDialog extends UserPopupDialog {


    private long channelId;
    private long userId;
    private DataProvider dataProvider;
    private SessionProvider sessionProvider;
    private ResultListener resultListener;
    private String userName;
    private String userImg;
    private ChannelsDataProvider channelsDataProvider;

    public MemberRemoveDialog(Activity activity, final long channelId, final long userId, String userName, String userImg, DataProvider dataProvider, SessionProvider sessionProvider, final ChannelsDataProvider channelsDataProvider, ResultListener resultListener) {
        super(activity, 0);
        this.channelId = channelId;
        this.userId = userId;
        this.userName = userName;
        this.userImg = userImg;
        this.dataProvider = dataProvider;
        this.sessionProvider = sessionProvider;
        this.channelsDataProvider = channelsDataProvider;
        this.resultListener = resultListener;

        // Confirm is the positive button; no negative button is set, so UserPopupDialog keeps that
        // one hidden.
        String neutralText = getContext().getString(R.string.cancel);
        String positiveText = getContext().getString(R.string.disable);
        setPositiveButton(positiveText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup closes as soon as this call returns, whatever the outcome; a failure
                // here goes to ErrorProcessor wrapping a ToastedErrorHandler, and the member
                // removal is then not attempted.
                channelsDataProvider.deleteChannelUser(channelId, userId, new DataProvider.DataListener<ChannelData>() {
                    @Override
                    public void onResponse(ChannelData channelData) {
                        Log.e("deleteChannelUser", channelData.server + "");
                        removeMember();
                    }
                }, new ErrorProcessor(new ToastedErrorHandler(getContext())));

            }
        });
        setNeutralButton(neutralText, null);

        // The user name fills the format argument of the disable_user string.
        setMessage(
                getContext().getResources().getString(R.string.disable_user,
                        userName));


    }

    private void removeMember() {
        dataProvider.removeMember(channelId, userId, sessionProvider, new DataProvider.DataListener<String>() {
            @Override
            public void onResponse(String data) {
                // The listener is called without a null check, so callers must pass a non-null
                // one.
                resultListener.onResult(data);
            }
        }, new ToastedErrorHandler(getContext()));
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The image is loaded once the window is attached, because the userpic view is created in
        // onCreate. The current drawable serves as the placeholder.
        // Picasso rejects an empty or blank path; null shows the placeholder.
        Picasso.get().load(userImg == null || userImg.trim().isEmpty() ? null : userImg).placeholder(getUserpicView().getDrawable()).into(getUserpicView());
    }

    public interface ResultListener {

        void onResult(String data);

    }

}

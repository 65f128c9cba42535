/*
 * Shows one channel member's profile card as a dialog fragment: name, description, status, last
 * activity, picture and a table of profile fields. The arguments from buildArgs are read in
 * onStart, which starts a profile request and a picture load. The profile reply fills the views
 * and picks which of the invite, change-data and change-rights buttons to show. The invite button
 * opens a channel picker whose result sends an invitation. onStop cancels the pending profile and
 * invitation requests, and the next onStart reads the arguments and requests them again.
 */
package com.zenbenex.cbline.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.RoleProcessor;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.MemberData;
import com.zenbenex.cbline.domain.models.MemberProfile;
import com.zenbenex.cbline.domain.models.ProfileFieldData;
import com.zenbenex.cbline.fragments.dialogs.ChangeRoleDialog;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.viewhelpers.MembersViewHelperNew;
import com.zenbenex.utils.BitmapHelper;
import com.zenbenex.utils.FastBlur;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.nortevel.cbline.R;

public class FragmentUserProfile extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_user_profile_card, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs when the fragment is shown as a dialog. The title bar is removed before the content
        // is set, and the window background is made fully transparent so the card layout draws its
        // own edges.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Public so other code can use the same key for the channel argument; the member key stays
     * private to buildArgs and onStart.
     */
    public static final String CHANNEL_DATA = "channel_data";
    private static final String MEMBER_DATA = "member_data";

    /**
     * Set in onStart from the arguments. Its id and img drive the requests, and its role and
     * isRemovable feed the role check and ChangeRoleDialog.
     */
    private MembersViewHelperNew.MemberView memberData;
    private ChannelData channelData;

    private TextView name;
    private ImageView userpic;
    private TextView description;
    private TextView status;
    private TextView lastActivity;
    private ImageView back;
    private TableLayout profileTable;
    private View inviteButton;
    private View changeDataButton;
    private View changeRightsButton;

    /**
     * Both objects are stored as Serializable extras and read back with matching casts in onStart.
     */
    public static Bundle buildArgs(ChannelData channelData, MembersViewHelperNew.MemberView memberData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MEMBER_DATA, memberData);
        bundle.putSerializable(CHANNEL_DATA, channelData);
        return bundle;
    }

    /**
     * Only id and img are copied into the new MemberView, so role and isRemovable are not set
     * here. The role check and the role dialog then see whatever the MemberView holds without
     * them.
     */
    public static Bundle buildArgs(ChannelData channelData, MemberData memberData) {
        MembersViewHelperNew.MemberView memberView = new MembersViewHelperNew.MemberView();
        memberView.id = memberData.id;
        memberView.img = memberData.img;
        return buildArgs(channelData, memberView);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        name = view.findViewById(R.id.name);
        description = view.findViewById(R.id.description);
        status = view.findViewById(R.id.status);
        lastActivity = view.findViewById(R.id.last_activity);
        profileTable = view.findViewById(R.id.profile);
        inviteButton = view.findViewById(R.id.invite);
        changeDataButton = view.findViewById(R.id.changeData);
        changeRightsButton = view.findViewById(R.id.changeRights);

        // Every text view and the two action buttons start empty and hidden, and the table starts
        // with no rows. onMemberProfile shows only the parts the reply fills. changeRightsButton
        // is left as the layout sets it until then.
        name.setText(null);
        description.setText(null);
        status.setText(null);
        lastActivity.setText(null);
        name.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        lastActivity.setVisibility(View.GONE);
        inviteButton.setVisibility(View.GONE);
        changeDataButton.setVisibility(View.GONE);
        profileTable.removeAllViews();

        userpic = view.findViewById(R.id.userpic);
        back = view.findViewById(R.id.back);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInviteClick();
            }
        });
        changeDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeDataClick();
            }
        });
        changeRightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeRightsClick();
            }
        });

        // Clears any old picture and puts up the default background until a bitmap arrives.
        userpic.setImageBitmap(null);
        setBack(null);
    }

    /**
     * Reached only through changeRightsButton, which onMemberProfile shows only when channelData
     * and memberData are both non-null. On any result this card removes itself, provided it is
     * still attached to a fragment manager. The result message is not shown.
     */
    private void onChangeRightsClick() {
        final ChangeRoleDialog dialog = new ChangeRoleDialog(getActivity(), memberData.isRemovable, channelData.role, memberData.role,
                channelData.id, memberData.id, dataProvider, sessionProvider, channelsDataProvider,
                new ChangeRoleDialog.ResultListener() {
                    @Override
                    public void onResult(String message) {
                        if (getFragmentManager() != null) {
                            getFragmentManager().beginTransaction().remove(FragmentUserProfile.this).commit();
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Does nothing when the background view is absent. With no bitmap it shows the bg_profile_top
     * drawable. Otherwise it scales a copy to half size and blurs it with radius 8, so a 400x300
     * picture gives a 200x150 blurred background.
     */
    private void setBack(Bitmap resource) {
        if (back != null) {
            if (resource != null) {
                try {
                    Bitmap resized = BitmapHelper.getResizedBitmap(resource, (int) (resource.getWidth() * 0.5), (int) (resource.getHeight() * 0.5));
                    Bitmap blured = FastBlur.doBlur(resized, 8, true);
                    // The half-size copy is freed here. The source bitmap is left alone because
                    // the caller also shows it in userpic.
                    resized.recycle();
                    FastBlur.changeSaturationAndValue(blured, 0, 0.9f);
                    // Any Throwable during scaling or blurring, including an out-of-memory error,
                    // is swallowed, and the previous background stays.
                    back.setImageBitmap(blured);
                } catch (Throwable e) {
                    //noop
                }
            } else {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.bg_profile_top);
                back.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, not only the first, so returning from another screen requests
        // the profile again after onStop cancelled it.
        Bundle args = getArguments();
        if (args != null) {
            memberData = (MembersViewHelperNew.MemberView) args.getSerializable(MEMBER_DATA);
            channelData = (ChannelData) args.getSerializable(CHANNEL_DATA);

            if (memberData != null) {
                updateProfileData(memberData);
                updateUserpic(memberData.img);
            }
        }
    }

    private SessionProvider sessionProvider;
    private DataProvider dataProvider;
    private ProviderRequest request;
    private ChannelsDataProvider channelsDataProvider;
    private ProviderRequest inviteMemberRequest;
    /**
     * Picasso holds a target only weakly: each picture load is kept here from onPrepareLoad until
     * it fires.
     */
    private final Set<Target> targets = new HashSet<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        sessionProvider = new AppSessionProvider(getActivity());
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        channelsDataProvider = ApplicationCBLine.getInstance().getChannelsDataProvider();
    }

    @Override
    public void onStop() {
        super.onStop();

        cancelLoading();
        cancelInvitationRequest();
    }

    /**
     * Called twice per start: once with the image from the arguments, then again with the image
     * from the profile reply. A loaded bitmap fills userpic and is also passed to setBack for the
     * blurred background.
     */
    private void updateUserpic(String memberImg) {
        // Picasso rejects an empty or blank path; with null nothing loads.
        Picasso.get().load(memberImg == null || memberImg.trim().isEmpty() ? null : memberImg).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                targets.remove(this);
                userpic.setImageBitmap(bitmap);
                setBack(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                targets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                targets.add(this);
            }
        });
    }

    private void updateProfileData(MembersViewHelperNew.MemberView memberData) {
        // Cancels any earlier profile request first, so request only ever tracks the latest one.
        // Errors are shown as toasts by ToastedErrorHandler.
        cancelLoading();
        request = dataProvider.getMemberProfile(memberData.id, sessionProvider, new DataProvider.DataListener<MemberProfile>() {
            @Override
            public void onResponse(MemberProfile memberProfile) {
                onMemberProfile(memberProfile);
            }
        }, new ToastedErrorHandler(getActivity()));
    }

    protected void onMemberProfile(MemberProfile memberProfile) {
        // An empty or null field hides its view, so a profile that has only a name shows a single
        // line.
        setOrGone(name, memberProfile.name);
        setOrGone(description, memberProfile.description);
        setOrGone(lastActivity, memberProfile.last_activity);
        setOrGone(status, memberProfile.status);
        status.setText(memberProfile.status);
        updateUserpic(memberProfile.img);

        // An editable profile offers the change-data button. Any other profile offers the invite
        // button instead, so only one of the two is visible.
        if (memberProfile.editable) {
            inviteButton.setVisibility(View.GONE);
            changeDataButton.setVisibility(View.VISIBLE);
        } else {
            inviteButton.setVisibility(View.VISIBLE);
            changeDataButton.setVisibility(View.GONE);
        }

        if (channelData == null || memberData == null) {
            changeRightsButton.setVisibility(View.GONE);
        } else {
            // The rights button needs both objects, and it appears only when RoleProcessor allows
            // the channel role to change the member's role.
            boolean canChangedRole = RoleProcessor.canChangedRole(channelData.role, memberData.role);
            changeRightsButton.setVisibility(canChangedRole ? View.VISIBLE : View.GONE);
        }

        onProfile(memberProfile.profile);
    }

    /**
     * Rebuilds the table from scratch on each reply. Fields with a null or empty value get no row,
     * so [Phone: 123, Email: ""] gives a single Phone row.
     */
    private void onProfile(List<ProfileFieldData> profile) {
        profileTable.removeAllViews();
        if (profile != null) {
            for (ProfileFieldData field : profile) {
                if (!TextUtils.isEmpty(field.value)) {
                    View row = LayoutInflater.from(getActivity()).inflate(R.layout.layout_profile_table_row, profileTable, false);
                    TextView nameField = row.findViewById(R.id.name);
                    TextView valueField = row.findViewById(R.id.value);
                    nameField.setText(field.name);
                    valueField.setText(field.value);
                    profileTable.addView(row);
                }
            }
        }
    }

    /**
     * TextUtils.isEmpty does not trim, so a text of only spaces still counts as content and stays
     * visible.
     */
    private void setOrGone(TextView view, String text) {
        view.setText(text);
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void cancelLoading() {
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Request code 1 starts the channel picker as a sub-activity, and its result comes back
     * through onActivityResult.
     */
    protected void onInviteClick() {
        ActivitySubEvented.startSubActivityForResult(this, 1, FragmentInviteChannelContent.class.getName(),
                "invite_to_channel", null, R.string.invite_to_the_channel, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request and result codes are not checked. Any returned intent carrying a channel id
        // starts an invitation, and -1 serves as the marker for a missing id.
        if (data != null) {
            long channelId = data.getLongExtra(FragmentInviteChannelContent.CHANNEL_ID, -1);
            if (channelId != -1) {
                sendInvitation(channelId);
            }
        }
    }

    /**
     * Opens the user's own data screen as a plain sub-activity. No result is expected.
     */
    protected void onChangeDataClick() {
        ActivitySubEvented.startSubActivity(getActivity(), FragmentUserData.class.getName(),
                "change_data", null, R.string.my_data, 0);
    }

    private void sendInvitation(final long channelId) {
        // Only one invitation request is tracked, so a new one cancels the previous request. The
        // server's reply text is shown as a long toast.
        cancelInvitationRequest();
        inviteMemberRequest = dataProvider.inviteMember(memberData.id, channelId, sessionProvider, new DataProvider.DataListener<String>() {
            @Override
            public void onResponse(String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }, new ToastedErrorHandler(getActivity()) {
            @Override
            public void onFinallyError() {
                super.onFinallyError();
            }
        });
    }

    private void cancelInvitationRequest() {
        if (inviteMemberRequest != null) {
            inviteMemberRequest.cancel();
        }
    }

}

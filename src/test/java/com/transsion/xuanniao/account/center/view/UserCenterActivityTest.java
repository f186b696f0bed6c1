/*
 * Tests the user centre: loading the profile from the server when no account is saved, editing the
 * nickname, uploading avatars (including an empty file and a dropped network) and logging out.
 * start signs in, clears the saved account so the screen must fetch it, and waits until the
 * presenter has it.
 */
package com.transsion.xuanniao.account.center.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTestBase;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.LoginRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import accountserver.AccountServer;
import app.account.event.EventType;
import app.auth.sdk.SdkHolder;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest extends ServerTestBase {
    static final String PHONE = "1-5550100";

    UserCenterActivity start() throws InterruptedException {
        signIn(PHONE);
        // With no saved account, the screen has to load the profile, including the nickname set
        // just below.
        SdkHolder.Singleton.INSTANCE.saveAccount(null);
        server.account(PHONE).nickname = "Ada";
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        await(() -> a.presenter.account != null);
        return a;
    }

    @Test
    public void loadsAndShowsTheProfile() throws Exception {
        UserCenterActivity a = start();
        assertEquals("Ada", a.nickname.getText().toString());
        assertEquals(server.account(PHONE).username, a.username.getText().toString());
        // The loaded profile is also saved into the SDK, so its phone becomes readable there.
        assertEquals(PHONE, SdkHolder.Singleton.INSTANCE.getUserInfo().phone);
    }

    @Test
    public void editsTheNickname() throws Exception {
        UserCenterActivity a = start();
        a.nickname.setText("Grace");
        a.findViewById(R.id.save_nickname).performClick();
        // Waits first for the server to store the new nickname, then for the ACCOUNT_CHANGED
        // broadcast.
        await(() -> "Grace".equals(server.account(PHONE).nickname));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> EventType.ACCOUNT_CHANGED.equals(i.getAction())));
        assertEquals("Grace", a.nickname.getText().toString());
    }

    @Test
    public void uploadsTheAvatar() throws Exception {
        UserCenterActivity a = start();
        Uri picture = Uri.parse("content://pictures.test/1");
        // The picture's bytes start with the PNG signature, followed by three filler bytes.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        shadowOf(a.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(bytes));
        a.uploadAvatar(picture);
        AccountServer.Account account = server.account(PHONE);
        await(() -> account.avatarUrl != null);
        // The upload id is the avatar URL's file name without its extension; for example,
        // ".../abc.png" gives "abc".
        String id = account.avatarUrl.substring(account.avatarUrl.lastIndexOf('/') + 1, account.avatarUrl.lastIndexOf('.'));
        assertTrue(java.util.Arrays.equals(bytes, server.uploads.get(id)));
        // The presenter's account must end up with the same avatar URL as the server.
        await(() -> account.avatarUrl.equals(a.presenter.account.avatarUrl));

        Uri empty = Uri.parse("content://pictures.test/2");
        shadowOf(a.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
        // An empty stream ends in the xn_upload_img_failed toast.
        a.uploadAvatar(empty);
        await(() -> a.getString(R.string.xn_upload_img_failed).equals(ShadowToast.getTextOfLatestToast()));

        // The network drops while the picture goes up: the profile update tells so on the screen.
        Uri again = Uri.parse("content://pictures.test/3");
        shadowOf(a.getContentResolver()).registerInputStream(again, new ByteArrayInputStream(bytes));
        a.uploadAvatar(again);
        // The network is removed right after the upload starts; the failure is expected in an
        // alert dialog rather than a toast.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        await(() -> a.getString(R.string.xn_net_unavailable).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void listsTheLogoutOptionAndLogsOut() throws Exception {
        UserCenterActivity a = start();
        LinearLayout options = a.findViewById(R.id.options);
        // The logout button is the only option listed.
        assertEquals(1, options.getChildCount());
        Button logout = (Button) options.getChildAt(0);
        assertEquals(a.getString(R.string.xn_logout), logout.getText().toString());
        // The token is kept so the test can check afterwards that the server dropped it.
        String token = SdkHolder.Singleton.INSTANCE.accessToken;

        logout.performClick();
        await(() -> a.isFinishing());
        // Logging out clears the token and the saved profile, opens the login screen and revokes
        // the token on the server.
        assertNull(SdkHolder.Singleton.INSTANCE.accessToken);
        assertNull(SdkHolder.Singleton.INSTANCE.getUserInfo());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(server.accessTokens.containsKey(token));
    }
}

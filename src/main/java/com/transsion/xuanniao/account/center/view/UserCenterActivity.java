/*
 * Shows and edits the user's profile. onCreate attaches a UserCenterPresenter and wires the
 * nickname save, the avatar picker and the safe-center link. It then builds one button per option
 * item, where type 1 logs out, and loads the account, which comes back through showAccount. A
 * picked image goes through uploadAvatar: its bytes are read, the model is asked for upload
 * addresses, and the bytes are PUT to the returned upload URL with the presenter's
 * PortraitUploadCallback handling the reply. onLogout clears local data and returns to the login
 * screen.
 */
package com.transsion.xuanniao.account.center.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.OptionItem;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.account.presenter.UserCenterPresenter;
import app.account.presenter.UserCenterView;
import app.net.http.HttpClientProvider;
import app.net.http.ResponseCallback;
import app.util.SdkUtils;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The signed-in user's profile: nickname, avatar, the option items (log out) and the way to the
 * safe center.
 */
public class UserCenterActivity extends BaseActivity implements UserCenterView {
    /**
     * Marks the image picker's result in onActivityResult.
     */
    public static final int REQUEST_AVATAR = 2001;

    public UserCenterPresenter presenter;
    public TextView username;
    public EditText nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_user_center);
        username = findViewById(R.id.username);
        nickname = findViewById(R.id.nickname);
        presenter = new UserCenterPresenter();
        presenter.attachView(this);

        // The tap writes the trimmed nickname into presenter.account before sending the update, so
        // presenter.account must already be non-null when the button is pressed.
        findViewById(R.id.save_nickname).setOnClickListener(v -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("nickname", nickname.getText().toString().trim());
            presenter.account.nickname = params.get("nickname");
            presenter.updateAccount(params, "nickname", true);
        });
        // Any image type is accepted, and the pick returns to onActivityResult under
        // REQUEST_AVATAR.
        findViewById(R.id.avatar).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_AVATAR));
        findViewById(R.id.safe_center).setOnClickListener(v -> startActivity(new Intent(this, SafeCenterActivity.class)));
        LinearLayout options = findViewById(R.id.options);
        // Buttons are built once, here; an item of any type other than 1 gets a button with no
        // click action.
        for (OptionItem item : presenter.getOptionItems()) {
            Button button = new Button(this);
            button.setText(item.optionName);
            if (item.optionType == 1) {
                button.setOnClickListener(v -> presenter.logout());
            }
            options.addView(button);
        }
        // The load is started last, after every view and listener exists.
        presenter.loadAccount(null);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the avatar as it is.
        if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK && data != null) {
            uploadAvatar(data.getData());
        }
    }

    /**
     * Asks the server where to put the picture, PUTs it there, and the upload callback saves the
     * new avatar URL to the profile.
     */
    public void uploadAvatar(Uri uri) {
        final byte[] bytes;
        // The whole image is read first because its length goes into the address request and the
        // same bytes are PUT later. A failed read shows the failure toast and returns before any
        // request; a null stream also ends up in the catch.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bytes = in.readAllBytes();
        } catch (Exception e) {
            showToast(getString(R.string.xn_upload_img_failed));
            return;
        }
        // The content type drives both the file extension and the PUT's media type; when it is
        // unknown they fall back to "png" and "image/png".
        final String type = getContentResolver().getType(uri);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        showLoading(getString(R.string.xn_loading));
        // The byte count goes as a long; e.g. a 2 MB image sends 2097152.
        presenter.accountModel.generateAvatarUrl(this, extension == null ? "png" : extension, (long) bytes.length,
                new ResponseCallback<Map>(this, Map.class) {
                    @Override
                    public void onSuccess(int code, Object data, String tag) {
                        // The reply map carries "avatarUrl", which is kept on the presenter, and
                        // "uploadUrl", which is the PUT target.
                        Map<?, ?> urls = (Map<?, ?>) data;
                        presenter.avatarUrl = (String) urls.get("avatarUrl");
                        Request put = new Request.Builder().url((String) urls.get("uploadUrl"))
                                .put(RequestBody.create(MediaType.parse(type == null ? "image/png" : type), bytes)).build();
                        // The PUT is enqueued rather than run here, so it goes out off the main
                        // thread and its result goes to the presenter's inner callback.
                        HttpClientProvider.getClient(UserCenterActivity.this).newCall(put)
                                .enqueue(presenter.new PortraitUploadCallback());
                    }
                });
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showAccount(AccountRes account, String tag) {
        // A null account changes nothing on screen.
        if (account == null) {
            return;
        }
        // A reply without an avatar URL keeps whatever URL the presenter already holds, such as
        // one from an upload.
        if (account.avatarUrl != null) {
            presenter.avatarUrl = account.avatarUrl;
        }
        username.setText(account.username);
        nickname.setText(account.nickname);
    }

    @Override
    public void onLogout() {
        // Local data is cleared before the login screen starts, and finish takes this screen off
        // the back stack.
        SdkUtils.clearLocalData(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}

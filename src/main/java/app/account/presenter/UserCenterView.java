/*
 * Screen contract for the user centre: shows the account, reacts to logout and hides loading.
 */
package app.account.presenter;

import android.app.Activity;

import com.transsion.xuanniao.account.model.data.AccountRes;

public interface UserCenterView {
    Activity getActivity();

    void showAccount(AccountRes account, String tag);

    void onLogout();

    void hideLoading();
}

/*
 * Screen contract for the safety centre: shows an emergency contact and reports fingerprint
 * additions and removals.
 */
package app.account.presenter;

import android.app.Activity;

import com.transsion.xuanniao.account.model.data.EmergencyListRes;

public interface SafeCenterView {
    Activity getActivity();

    void showEmergency(EmergencyListRes.Emergency emergency);

    void showFingerAdded(String finger);

    void showFingerDeleted();
}

/*
 * Routes the result of MyFragment.checkLoggedIn. On success it opens the invite-friend screen from
 * the fragment. On failure it posts a short no-account toast to the main thread, using the
 * fragment's activity.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;

import unnamed.AccountCallback;
import unnamed.VpnController;

public class InviteGuardCallback implements AccountCallback {

    public final MyFragment fragment;

    public InviteGuardCallback(MyFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onFailure() {
        VpnController.runOnMainThread(() -> Toast.makeText(fragment.getActivity(), fragment.getString(R.string.my_fragment_no_account), Toast.LENGTH_SHORT).show());

    }

    @Override
    public void onSuccess() {
        // Runs either at once, when the user is already logged in, or after
        // UserManager.fetchStatus succeeds inside checkLoggedIn.
        fragment.startActivity(new Intent(fragment.getActivity(), DrarobexInviteFriendActivity.class));

    }
}

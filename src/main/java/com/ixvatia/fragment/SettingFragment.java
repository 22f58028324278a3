/*
 * Runs the settings screen: two toggle buttons, for automatic transfer and for sound, and two rows
 * that open the user info and about screens. Each toggle's flag is read from Utils when the view
 * is built and flipped in onClick. The flag then goes to a helper that sets the button's
 * background and writes the value back through Utils, so the stored preference and the button's
 * look stay in step. onResume refreshes the shown user name from IxvaTiaApplication.info and
 * starts analytics page tracking, which onPause ends.
 */
package com.ixvatia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatia.AboutUsActivity;
import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.UserInfoActivity;
import com.ixvatia.tools.UIUtil;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.umeng.analytics.MobclickAgent;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private Button transferBtn;//自动传输
    /**
     * Cached copy of the stored auto-transfer preference; it is loaded in onCreateView and flipped
     * on each click of transferBtn.
     */
    private boolean autoOpened;

    private Button soundBtn;//声音
    private boolean soundOn;//是否开启

    private TextView mUserNameTv;
    private LinearLayout mUserInfoRow;
    private LinearLayout mAboutUsRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ixvatia_setting_layout, null);

        // Read the stored value first; setTransferAutoBtnBg below writes that same value straight
        // back, so opening the screen leaves the preference unchanged.
        autoOpened = Utils.getTransferIsAuto(getActivity());
        mUserNameTv = (TextView) view.findViewById(R.id.setting_site_title);
        transferBtn = (Button) view.findViewById(R.id.transfer_button);
        transferBtn.setOnClickListener(this);
        setTransferAutoBtnBg(transferBtn, autoOpened);

        soundOn = Utils.getSoundOn(getActivity());
        soundBtn = (Button) view.findViewById(R.id.sound_button);
        soundBtn.setOnClickListener(this);
        setSoundBtnBg(soundBtn, soundOn);

        mUserInfoRow = (LinearLayout) view.findViewById(R.id.setting_site_ll1);
        mUserInfoRow.setOnClickListener(this);
        mAboutUsRow = (LinearLayout) view.findViewById(R.id.setting_site_ll2);
        mAboutUsRow.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume rather than once in onCreateView, so a name changed while another
        // screen was in front shows when this one returns.
        mUserNameTv.setText(IxvaTiaApplication.info.userName);
        MobclickAgent.onPageStart("SettingFragemnt");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SettingFragemnt");
    }

    /**
     * Sets the background and persists the flag in one step. Both creation and every click go
     * through here, so the stored flag and the button's drawable never disagree.
     */
    private void setTransferAutoBtnBg(View v, boolean opened) {
        if (opened) {
            v.setBackgroundResource(R.drawable.auto_transfer_open_selector);
            Utils.setTransferIsAuto(getActivity(), true);
        } else {
            v.setBackgroundResource(R.drawable.auto_transfer_close_selector);
            Utils.setTransferIsAuto(getActivity(), false);
        }
    }

    /**
     * Same pattern as the transfer helper, for the sound flag; both toggles share the open and
     * close drawables.
     */
    private void setSoundBtnBg(View v, boolean opened) {
        if (opened) {
            v.setBackgroundResource(R.drawable.auto_transfer_open_selector);
            Utils.setSoundOn(getActivity(), true);
        } else {
            v.setBackgroundResource(R.drawable.auto_transfer_close_selector);
            Utils.setSoundOn(getActivity(), false);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.transfer_button:
                // Flip the cached flag, show the message for the new state, then repaint and
                // persist it through the helper. For example, true becomes false, the close
                // message shows and false is stored.
                if (autoOpened) {
                    autoOpened = false;
                    UIUtil.showMessage(getActivity(), R.string.auto_transfer_close);
                } else {
                    autoOpened = true;
                    UIUtil.showMessage(getActivity(), R.string.auto_transfer_open);
                }
                setTransferAutoBtnBg(transferBtn, autoOpened);
                break;

            case R.id.sound_button:
                if (soundOn) {
                    soundOn = false;
                    UIUtil.showMessage(getActivity(), R.string.settings_sound_off);
                } else {
                    soundOn = true;
                    UIUtil.showMessage(getActivity(), R.string.settings_sound_on);
                }
                setSoundBtnBg(soundBtn, soundOn);
                break;
            case R.id.setting_site_ll1:
                getActivity().startActivity(new Intent(getActivity(), UserInfoActivity.class));
                break;
            case R.id.setting_site_ll2:
                getActivity().startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


}

/*
 * Runs the app's settings screen. onCreate loads each switch from Preferences and only then
 * attaches this activity as listener, so onCheckedChanged writes each later toggle back under the
 * key it was read from. The four lock switches act as one choice, stored as a long under
 * "lockSettings", and both the loading code and the change handler keep exactly one of them on.
 * The reset-password button swaps the settings layout for a LockManager view and resets only after
 * the current password is entered. Logout signs out of the VK SDK, writes a fixed set of
 * preference values and closes the screen.
 */
package com.zalnelor.chat_invisible;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.lockmanager.LockManager;
import com.vk.sdk.VKSdk;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	// Application id registered at VK
	private static final int VK_APP_ID = 0;

	private Button resetPwd, logout;
	/**
	 * Each switch mirrors one preference key, except lock1, lock10, lock20 and lock30, which
	 * together mirror the single "lockSettings" value.
	 */
	private SwitchCompat lockdialog, lockphotos, lock1, lock10, lock20, lock30, online, markasread, typing,
							notif, sound, vibration, popup, savebattery, friendsorder;
	/**
	 * Holds the sound, vibration and popup switches; it is visible only while the notifications
	 * switch is on.
	 */
	private LinearLayout notif_layout;
	/**
	 * Explanatory text shown only while the save-battery switch is on.
	 */
	private TextView savebatteryExp;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Initialises the VK SDK with this app id and the SDK's own API version before any later
        // SDK call, such as the logout in logOut.
        VKSdk.customInitialize(this, VK_APP_ID, VKSdk.getApiVersion());
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        // The back arrow on the toolbar behaves like the system Back key.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        savebattery 	= (SwitchCompat)findViewById(R.id.settings_savebattery);
        lockdialog 		= (SwitchCompat)findViewById(R.id.settings_lockdialog);
        lockphotos 		= (SwitchCompat)findViewById(R.id.settings_lockphotos);
        lock1 			= (SwitchCompat)findViewById(R.id.settings_lock1);
        lock10 			= (SwitchCompat)findViewById(R.id.settings_lock10);
        lock20 			= (SwitchCompat)findViewById(R.id.settings_lock20);
        lock30 			= (SwitchCompat)findViewById(R.id.settings_lock30);
        online 			= (SwitchCompat)findViewById(R.id.settings_online);
        markasread		= (SwitchCompat)findViewById(R.id.settings_markasread);
        typing 			= (SwitchCompat)findViewById(R.id.settings_typing);
        friendsorder	= (SwitchCompat)findViewById(R.id.settings_friendsorder);
        notif 			= (SwitchCompat)findViewById(R.id.settings_notif);
        notif_layout 	= (LinearLayout)findViewById(R.id.settings_notif_layout);
        sound 			= (SwitchCompat)findViewById(R.id.settings_notif_sound);
        vibration 		= (SwitchCompat)findViewById(R.id.settings_notif_vibration);
        popup 			= (SwitchCompat)findViewById(R.id.settings_notif_popup);
        savebatteryExp	= (TextView)findViewById(R.id.settings_savebatteryExp);

        lockdialog.setChecked(Preferences.getBool(SettingsActivity.this, "lockDialog"));
        lockphotos.setChecked(Preferences.getBool(SettingsActivity.this, "lockPhotos"));
        
		// A stored 0 gives the same selection as 10000, so the 10 switch is checked; 1, 20000 and
		// 30000 each check their own switch. Any other value leaves all four as the layout
		// declares them.
		if (Preferences.getLong(SettingsActivity.this, "lockSettings") == 0) {
			lock1.setChecked(false);
			lock10.setChecked(true);
			lock20.setChecked(false);
			lock30.setChecked(false);
		}
		
		if (Preferences.getLong(SettingsActivity.this, "lockSettings") == 1) {
			lock1.setChecked(true);
			lock10.setChecked(false);
			lock20.setChecked(false);
			lock30.setChecked(false);
		}
		
		if (Preferences.getLong(SettingsActivity.this, "lockSettings") == 10000) {
			lock1.setChecked(false);
			lock10.setChecked(true);
			lock20.setChecked(false);
			lock30.setChecked(false);
		}

		if (Preferences.getLong(SettingsActivity.this, "lockSettings") == 20000) {
			lock1.setChecked(false);
			lock10.setChecked(false);
			lock20.setChecked(true);
			lock30.setChecked(false);
		}

		if (Preferences.getLong(SettingsActivity.this, "lockSettings") == 30000) {
			lock1.setChecked(false);
			lock10.setChecked(false);
			lock20.setChecked(false);
			lock30.setChecked(true);
		}
        
        // These keys are read through getBoolTrue, while lockDialog, lockPhotos and popup use
        // getBool; each key matches the one onCheckedChanged saves to.
        online.setChecked(Preferences.getBoolTrue(SettingsActivity.this, "online"));
        markasread.setChecked(Preferences.getBoolTrue(SettingsActivity.this, "markasread"));
        typing.setChecked(Preferences.getBoolTrue(SettingsActivity.this, "typing"));
        friendsorder.setChecked(Preferences.getBoolTrue(SettingsActivity.this, "friendsByRate"));

		notif.setChecked(Preferences.getBoolTrue(SettingsActivity.this, "notifications"));
		sound.setChecked(Preferences.getBoolTrue(SettingsActivity.this, "sound"));
		vibration.setChecked(Preferences.getBoolTrue(SettingsActivity.this, "vibration"));
		popup.setChecked(Preferences.getBool(SettingsActivity.this, "popup"));
        savebattery.setChecked(Preferences.getBoolTrue(SettingsActivity.this, "saveBattery"));

        // The dependent views take their visibility from the same stored values, so the screen
        // opens in step with its switches.
        setNotifLayout(Preferences.getBoolTrue(SettingsActivity.this, "notifications"));
        setBatteryLayout(Preferences.getBoolTrue(SettingsActivity.this, "saveBattery"));

        // Listeners are attached only after every switch is loaded. If they were attached earlier,
        // each setChecked above would fire onCheckedChanged, write the value straight back, and
        // make the lock block save a "lockSettings" value.
        lockdialog.setOnCheckedChangeListener(this);
        lockphotos.setOnCheckedChangeListener(this);
        lock1.setOnCheckedChangeListener(this);
        lock10.setOnCheckedChangeListener(this);
        lock20.setOnCheckedChangeListener(this);
        lock30.setOnCheckedChangeListener(this);
        online.setOnCheckedChangeListener(this);
        markasread.setOnCheckedChangeListener(this);
        typing.setOnCheckedChangeListener(this);
        friendsorder.setOnCheckedChangeListener(this);
        notif.setOnCheckedChangeListener(this);
        sound.setOnCheckedChangeListener(this);
        vibration.setOnCheckedChangeListener(this);
        popup.setOnCheckedChangeListener(this);
        savebattery.setOnCheckedChangeListener(this);

        resetPwd = (Button)findViewById(R.id.settings_resetPwd);
        resetPwd.setOnClickListener(this);
        
        logout = (Button)findViewById(R.id.settings_logout);
        logout.setOnClickListener(this);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden notification options take up no space in the
     * layout.
     */
    private void setNotifLayout(boolean isChecked) {
        if (isChecked) {
            notif_layout.setVisibility(View.VISIBLE);
        } else {
            notif_layout.setVisibility(View.GONE);
        }
    }

    private void setBatteryLayout(boolean isChecked) {
        if (isChecked) {
            savebatteryExp.setVisibility(View.VISIBLE);
        } else {
            savebatteryExp.setVisibility(View.GONE);
        }
    }

	/**
	 * Dispatches on the view id. Plain switches save isChecked under their key; notif and
	 * savebattery also show or hide their dependent view before saving.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.settings_lockdialog:
				Preferences.saveBool(SettingsActivity.this, "lockDialog", isChecked);
				break;
				
			case R.id.settings_lockphotos:
				Preferences.saveBool(SettingsActivity.this, "lockPhotos", isChecked);
				break;
				
			// Checking a lock switch turns off the other three. Those setChecked(false) calls
			// re-enter this method with isChecked false and do nothing, and setChecked(true) on
			// the switch itself fires no callback because it is already on. Turning a lock switch
			// off by hand saves nothing, so the stored value stays.
			case R.id.settings_lock1:
				if (isChecked) {
					lock1.setChecked(true);
					lock10.setChecked(false);
					lock20.setChecked(false);
					lock30.setChecked(false);
					Preferences.saveLong(SettingsActivity.this, "lockSettings", 1);
				}
				break;
				
			case R.id.settings_lock10:
				if (isChecked) {
					lock1.setChecked(false);
					lock10.setChecked(true);
					lock20.setChecked(false);
					lock30.setChecked(false);
					// Saves 10000, not 0; onCreate shows either value as the 10 switch.
					Preferences.saveLong(SettingsActivity.this, "lockSettings", 10000);
				}
				break;

			case R.id.settings_lock20:
				if (isChecked) {
					lock1.setChecked(false);
					lock10.setChecked(false);
					lock20.setChecked(true);
					lock30.setChecked(false);
					Preferences.saveLong(SettingsActivity.this, "lockSettings", 20000);
				}
				break;

			case R.id.settings_lock30:
				if (isChecked) {
					lock1.setChecked(false);
					lock10.setChecked(false);
					lock20.setChecked(false);
					lock30.setChecked(true);
					Preferences.saveLong(SettingsActivity.this, "lockSettings", 30000);
				}
				break;
				
			case R.id.settings_online:
				Preferences.saveBool(SettingsActivity.this, "online", isChecked);
				break;


            case R.id.settings_markasread:
                Preferences.saveBool(SettingsActivity.this, "markasread", isChecked);
                break;

            case R.id.settings_typing:
                Preferences.saveBool(SettingsActivity.this, "typing", isChecked);
                break;

            case R.id.settings_friendsorder:
                Preferences.saveBool(SettingsActivity.this, "friendsByRate", isChecked);
                break;

            case R.id.settings_notif:
                setNotifLayout(isChecked);
                Preferences.saveBool(SettingsActivity.this, "notifications", isChecked);
                break;

            case R.id.settings_notif_sound:
                Preferences.saveBool(SettingsActivity.this, "sound", isChecked);
                break;

            case R.id.settings_notif_vibration:
                Preferences.saveBool(SettingsActivity.this, "vibration", isChecked);
                break;

            case R.id.settings_notif_popup:
                Preferences.saveBool(SettingsActivity.this, "popup", isChecked);
                break;

            case R.id.settings_savebattery:
                setBatteryLayout(isChecked);
                Preferences.saveBool(SettingsActivity.this, "saveBattery", isChecked);
                break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings_resetPwd:
				// The reset only starts when a non-empty password is stored; otherwise only the
				// toast is shown.
				if (Preferences.getString(SettingsActivity.this, "password").length() > 0) {
					resetPwd();
				} else {
					Toast.makeText(SettingsActivity.this, getString(R.string.resetPwdCallback), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case R.id.settings_logout:
				logOut();
				break;
		}
	}

	/**
	 * Clears the "lock" value, hides the settings layout and puts a LockManager view in its place.
	 * Only correctPassword brings the settings back, removes the lock view, calls
	 * LockManager.resetPassword and shows the toast; incorrectPassword leaves the lock view on
	 * screen.
	 */
	private void resetPwd() {
		Preferences.saveLong(SettingsActivity.this, "lock", 0);
		
		// Declared final so the LockManager callback can switch the two layouts back.
		final LinearLayout layout = (LinearLayout)findViewById(R.id.settings_layout);
		final LinearLayout lockLayout = (LinearLayout)findViewById(R.id.settings_lock);
		LockManager lockManager = new LockManager(SettingsActivity.this, new LockManager.Callback() {
			@Override
			public void correctPassword() {
				lockLayout.setVisibility(View.GONE);
				lockLayout.removeAllViews();
				layout.setVisibility(View.VISIBLE);
				LockManager.resetPassword(SettingsActivity.this);
				Toast.makeText(SettingsActivity.this, getString(R.string.resetPwdCallback), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void incorrectPassword() {}
		});

		layout.setVisibility(View.GONE);
		lockLayout.setVisibility(View.VISIBLE);
		lockLayout.addView(lockManager.show());
	}

	/**
	 * Signs out of the VK SDK, then overwrites the account-related preferences before closing. The
	 * privacy switches and friendsByRate go back to true, both lock switches go off, the password
	 * is cleared, lockSettings goes to 0 (shown as the 10 switch), and login2, logout and guide
	 * are set.
	 */
	private void logOut() {
		VKSdk.logout();
		
		Preferences.saveBool(SettingsActivity.this, "login2", false);
        Preferences.saveBool(SettingsActivity.this, "logout", true);
		Preferences.saveBool(SettingsActivity.this, "online", true);
        Preferences.saveBool(SettingsActivity.this, "markasread", true);
        Preferences.saveBool(SettingsActivity.this, "typing", true);
		Preferences.saveBool(SettingsActivity.this, "lockDialog", false);
		Preferences.saveBool(SettingsActivity.this, "lockPhotos", false);
		Preferences.saveString(SettingsActivity.this, "password", "");
		Preferences.saveLong(SettingsActivity.this, "lockSettings", 0);
		Preferences.saveLong(SettingsActivity.this, "lock", 0);
        Preferences.saveBool(SettingsActivity.this, "guide", true);
        Preferences.saveBool(SettingsActivity.this, "friendsByRate", true);

		SettingsActivity.this.finish();
	}
}

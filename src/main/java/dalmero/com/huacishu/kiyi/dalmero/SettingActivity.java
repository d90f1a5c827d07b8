/*
 * Shows a switch for the daily reminder, checked only while the AlarmReceiver component is
 * explicitly enabled; turning it on sets the reminder through NotificationScheduler and turning it
 * off cancels it.
 */
package dalmero.com.huacishu.kiyi.dalmero;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Switch;

import dalmero.com.huacishu.kiyi.dalmero.util.AlarmReceiver;
import dalmero.com.huacishu.kiyi.dalmero.util.NotificationScheduler;

/**
 * The native settings: the daily review reminder, on while AlarmReceiver is enabled.
 */
public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Switch reminderSwitch = findViewById(R.id.reminderSwitch);
        ComponentName receiver = new ComponentName(this, AlarmReceiver.class);
        // Set before the listener is attached, so showing the current state schedules nothing.
        reminderSwitch.setChecked(getPackageManager().getComponentEnabledSetting(receiver)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        reminderSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                NotificationScheduler.setReminder(this, false);
            } else {
                NotificationScheduler.cancelReminder(this);
            }
        });
    }
}

package com.me.xapp.gui.implement;

import android.app.admin.DeviceAdminReceiver;

/** The app's device administrator component, named by the sign-in screen. */
public class DemoDeviceAdminReceiver extends DeviceAdminReceiver {
}

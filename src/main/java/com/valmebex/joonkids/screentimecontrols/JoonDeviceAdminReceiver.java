package com.valmebex.joonkids.screentimecontrols;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that PermissionGuideActivity's third step asks the system to
 * activate and that AndroidFamilyControlsPlugin.isDeviceAdminEnabled checks. Its policies are in
 * res/xml/device_admin_receiver.xml, and it overrides no callback.
 */
public class JoonDeviceAdminReceiver extends DeviceAdminReceiver {
}

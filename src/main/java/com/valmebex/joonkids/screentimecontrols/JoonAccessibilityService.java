package com.valmebex.joonkids.screentimecontrols;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Only logs events. Its enabled state is what isAccessibilityServiceEnabled checks during the
 * permission flow.
 */
public class JoonAccessibilityService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d("JoonAccessibilityService", "Accessibility event received: " + event.getPackageName());
    }

    @Override
    public void onInterrupt() {
        // Called if the system interrupts the service
        Log.d("JoonAccessibilityService", "On interrupt event received");
    }
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // This is called when the service is first connected/enabled
        Log.d("JoonAccessibilityService", "On service connected event received");
    }
}

/*
 * Checks two Android integrations: the accessibility service's manifest declaration and event
 * logging, and the AudioSessionManager audio-focus request and release. The first test resolves
 * services by the accessibility interface, checks the name, bind permission and description, then
 * sends an event and searches the log. The second test reads the focus request the shadow
 * AudioManager captured and requires the release to abandon the same object, so the two static
 * calls share the stored request.
 */
package com.valmebex.joonkids.screentimecontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityEvent;

import com.ValmeBex.JoonKids.audiomanager.AudioSessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Jobs 11 and 13: the accessibility service and the audio mixing. */
public class SystemServicesTest extends PluginTestSupport {

    @Test
    public void accessibilityServiceIsDeclaredWithItsConfigAndLogsEvents() throws Exception {
        PackageManager pm = app.getPackageManager();
        // setPackage limits the query to this app, and GET_META_DATA brings the config reference
        // that AccessibilityServiceInfo parses.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(JoonAccessibilityService.class.getName(), services.get(0).serviceInfo.name);
        // This permission limits binding to the system.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, services.get(0).serviceInfo.permission);
        // Builds the config from the service's meta-data, so the description comes from the config
        // XML and not from code.
        AccessibilityServiceInfo config = new AccessibilityServiceInfo(services.get(0), app);
        assertEquals(app.getString(R.string.accessibility_service_description), config.loadDescription(pm));

        // Creates the service and then binds it, so its handler is called the way the system would
        // call it.
        JoonAccessibilityService service = Robolectric.buildService(JoonAccessibilityService.class).create().bind().get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        service.onAccessibilityEvent(event);
        // The log line must match exactly under the service's tag, with the package name set on
        // the event.
        assertTrue(ShadowLog.getLogsForTag("JoonAccessibilityService").stream()
                .anyMatch(log -> log.msg.equals("Accessibility event received: com.example.game")));
    }

    @Test
    public void audioMixingRequestsDuckableSpeechFocusAndAbandonsTheSameRequest() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioSessionManager.allowAudioMixing(app);
        AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        // Transient-may-duck focus lets other audio keep playing at a lower volume rather than
        // stopping.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.getFocusGain());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.getAudioAttributes().getUsage());
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, request.getAudioAttributes().getContentType());

        AudioSessionManager.releaseAudioFocus();
        // assertSame checks identity, so the release passes the stored request itself; an equal
        // but new request would fail.
        assertSame(request, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }
}

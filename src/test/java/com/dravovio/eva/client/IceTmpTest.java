package com.dravovio.eva.client;
import static org.junit.Assert.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
public class IceTmpTest extends CallTest {
    @Test
    public void iceCall() throws Exception {
        ShadowLog.stream = System.out;
        java.lang.reflect.Method dial = CallTest.class.getDeclaredMethod("dial", String.class);
        dial.setAccessible(true);
        CallActivity activity = (CallActivity) dial.invoke(this, "202");
        SipCall call = activity.call;
        for (int i = 0; i < 100; i++) { Thread.sleep(50); org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(50)); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); }
        java.lang.reflect.Field f = SipCall.class.getDeclaredField("ice"); f.setAccessible(true);
        com.dravovio.eva.client.ice.IceSession ice = (com.dravovio.eva.client.ice.IceSession) f.get(call);
        System.out.println("ICESTATE " + ice.state + " lists " + ice.checkLists.size() + " recv " + call.audioStream.getStats().getPacketRecv());
        java.lang.reflect.Field pf = CallTest.class.getDeclaredField("peers"); pf.setAccessible(true);
        System.out.println("BARESIP LOG\n" + ((SipPeers) pf.get(null)).log);
    }
}

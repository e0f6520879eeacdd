/*
 * Places and takes real SIP calls between the app's SipService, registered as user 100, and peers
 * that SipPeers starts once for the class. The tests drive the call screens and check call state,
 * RTP media and what the peers log. Before each test, the account preferences, a silent microphone
 * and a proximity sensor are set up. A SipService is then created and bound, a connected network
 * is broadcast, and the test waits for the user agent to reach state 8. The await helper is the
 * one wait: it advances the shadow clock and idles the main looper until a condition holds.
 */
package com.dravovio.eva.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dravovio.eva.client.ice.IceChecks;
import com.dravovio.eva.client.ice.IceFilters;
import com.dravovio.eva.client.ice.IceSession;
import com.dravovio.eva.client.ice.IceValidCandidatePair;
import com.dravovio.eva.sipphone.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J12-J15: calls between the app (user 100) and baresip (user 200) through kamailio. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Shared by every test; created in startPeers and stopped in stopPeers, so the peers start
     * once per class.
     */
    private static SipPeers peers;
    private ServiceController<SipService> controller;
    private SipService service;

    @BeforeClass
    public static void startPeers() throws Exception {
        peers = new SipPeers();
    }

    @AfterClass
    public static void stopPeers() {
        peers.stop();
    }

    @Before
    public void startAgent() throws Exception {
        TestSupport.resetStatics();
        Context app = RuntimeEnvironment.getApplication();
        // The account points at the peers' proxy on its port; voicemail subscription is turned
        // off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.account_user_key), "100")
                .putString(app.getString(R.string.account_password_key), "secret")
                .putString(app.getString(R.string.account_server_key), "127.0.0.1:" + peers.proxyPort)
                .putBoolean(app.getString(R.string.voicemail_subscription_key), false)
                .commit();
        // Silence at real-time pace, as a microphone gives it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Paces reads at size/8 ms, 20 ms per 160 samples, so the recorder does not run
                // ahead.
                SystemClock.sleep(size / 8);
                return size;
            }
        });
        // With a maximum range of 5, a reading of 5 is as far as the sensor sees and 0 is nearest.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(proximity);
        controller = Robolectric.buildService(SipService.class).create();
        service = controller.get();
        // Any bindService to SipService receives the binder of the service created here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SipService.class), service.onBind(null));
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A wifi CONNECTED networkInfo broadcast tells the service a network is up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", connected));
        // The field is private, so it is read by reflection; the wait lasts until it equals 8.
        java.lang.reflect.Field state = SipUserAgent.class.getDeclaredField("state");
        state.setAccessible(true);
        await(() -> { try { return state.getInt(service.userAgent) == 8; } catch (Exception e) { throw new AssertionError(e); } });
    }

    @After
    public void stopAgent() {
        // Destroying the service ends the agent before the next test builds a new one.
        controller.destroy();
        ShadowAudioRecord.clearSource();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 passes of 50 ms, about 10 s. The final idle and assert fail the test if the
        // condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Media time (SystemClock) moves only when the test moves it.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends one reading of the given value to every listener on the default proximity sensor.
     */
    private static void proximity(float value) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[] {value}).setTimestamp(1).build());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so the click's posted work has run before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CallActivity dial(String user) throws InterruptedException {
        return dial(Uri.parse("sip:" + user + "@127.0.0.1:" + peers.proxyPort));
    }

    private CallActivity dial(Uri target) throws InterruptedException {
        Intent intent = new Intent("com.dravovio.eva.client.action.OUTGOING_CALL", target);
        OutgoingCallActivity activity = Robolectric.buildActivity(OutgoingCallActivity.class, intent).setup().get();
        // Returns once a call exists or the screen is finishing, so a dial that fails also returns
        // and the caller can check it.
        await(() -> activity.call != null || activity.isFinishing());
        return activity;
    }

    private IngoingCallActivity ring() throws Exception {
        // The peer dials user 100, which makes the service start the incoming-call screen.
        peers.command("/dial sip:100@127.0.0.1:" + peers.proxyPort);
        await(() -> !service.userAgent.getCallSessions().isEmpty());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IngoingCallActivity.class.getName(), started.getComponent().getClassName());
        IngoingCallActivity activity = Robolectric.buildActivity(IngoingCallActivity.class, started).setup().get();
        await(() -> activity.call != null && activity.call.state == SipCall.State.RINGING);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The ringing notification is posted with the call handle as tag and id 2.
        assertNotNull(shadowOf(notifications).getNotification(String.valueOf(activity.call.handle), 2));
        return activity;
    }

    @Test
    public void outgoingCallIsAnsweredHoldsResumesSendsDtmfAndHangsUp() throws Exception {
        // A contact's number as written, with a space: the INVITE goes to sip:200@ our server.
        CallActivity activity = dial(Uri.fromParts("tel", "20 0", null));
        SipCall call = activity.call;
        await(() -> call.state == SipCall.State.ACTIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.in_call_panel).getVisibility());
        await(() -> call.audioStream.getStats() != null && call.audioStream.getStats().getPacketRecv() > 0);
        // Speex leads our offer; baresip has G.711 only and answers PCMA first, as we offered it.
        assertEquals("PCMA/8000", call.audioStream.getMediaName());
        click(activity, R.id.hold);
        await(() -> call.state == SipCall.State.HOLD && call.audioStream.currentMode == Direction.SENDONLY);
        // The keypad's second row, second button, the digit 5.
        View five = ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.keypad)).getChildAt(1)).getChildAt(1);
        // On hold no audio is sent: the digit leaves at once as SIP INFO, not queued for RTP.
        five.performClick();
        // The queue stays empty because the digit was sent at once rather than queued for RTP.
        assertTrue(call.audioStream.getOrCreateSession().pendingDtmf.isEmpty());
        click(activity, R.id.hold);
        await(() -> call.state == SipCall.State.ACTIVE && call.audioStream.currentMode == Direction.SENDRECV);
        // Near the ear the screen blanks (the sensor's first reading is dropped), away from it the screen is back.
        proximity(5f);
        proximity(0f);
        // The screen is checked after the near reading that follows the dropped first one.
        assertEquals(View.INVISIBLE, activity.getWindow().getDecorView().getVisibility());
        proximity(5f);
        assertEquals(View.VISIBLE, activity.getWindow().getDecorView().getVisibility());
        click(activity, R.id.show_keypad);
        five.performClick();
        // RFC 2833: the recorder takes the digit from the queue and sends it as telephone-event.
        await(() -> call.audioStream.getOrCreateSession().pendingDtmf.isEmpty());
        click(activity, R.id.hang_up);
        await(() -> call.state == SipCall.State.ENDED && activity.isFinishing());
        assertTrue(service.userAgent.getCallSessions().isEmpty());
    }

    @Test
    public void callToIcePeerGathersCandidatesCompletesIceAndCarriesMediaOnTheSelectedPair() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.network_stun_server_key), "127.0.0.1:" + peers.stun.getLocalPort()).commit();
        CallActivity activity = dial("202");
        SipCall call = activity.call;
        await(() -> call.state == SipCall.State.ACTIVE);
        StringBuilder candidates = new StringBuilder();
        // Collects the value of each candidate attribute in our local audio media, one per line.
        for (SdpAttribute a : call.operation.getLocalSession().getAudioMedia().getAttributeList()) {
            candidates.append(a.getName().equals("candidate") ? a.getValue() + "\n" : "");
        }
        RtpSession rtp = call.audioStream.getOrCreateSession();
        String host = "127.0.0.1 " + rtp.getLocalPort() + " typ ";
        assertTrue(candidates.toString(), candidates.indexOf(host + "host") > 0 && candidates.indexOf(host + "srflx raddr 127.0.0.1") > 0);
        // baresip's checks reach us and ours reach it; we nominate, and media runs on the selected pair.
        peers.await("mnat 'ice' connected: raddr 127.0.0.1:" + rtp.getLocalPort());
        // The media thread marks the selected pair and hands it to the stream when it takes the completion event.
        await(() -> {
            // Taken from the valid pairs of check list 0 that match SelectedPairFilter(1); its
            // remote port must equal the port RTP now sends to.
            IceValidCandidatePair selected = IceChecks.findFirst(call.ice.checkLists.get(0).validPairs, new IceFilters.SelectedPairFilter(1));
            return call.ice.state == IceSession.IceState.Completed && rtp.getStatistics().getPacketRecv() > 0
                    && selected != null && selected.pair.remote.address.port == rtp.getRemotePortNumber();
        });
        click(activity, R.id.hang_up);
        await(() -> call.state == SipCall.State.ENDED);
    }

    @Test
    public void transferSendsRefer() throws Exception {
        CallActivity activity = dial("200");
        await(() -> activity.call.state == SipCall.State.ACTIVE);
        // A REDIRECT broadcast naming target 300; the peer's log must then show a To of sip:300@.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Action.REDIRECT).putExtra("TARGET", "300"));
        shadowOf(Looper.getMainLooper()).idle();
        peers.await("to '<sip:300@");
        click(activity, R.id.hang_up);
    }

    @Test
    public void mergeSendsReferWithReplaces() throws Exception {
        CallActivity first = dial("200");
        CallActivity second = dial("200");
        await(() -> first.call.state == SipCall.State.ACTIVE && second.call.state == SipCall.State.ACTIVE);
        click(first, R.id.merge);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first call in the chooser, which sends the REFER with a Replaces part that the
        // peer log must show.
        chooser.getListView().performItemClick(null, 0, 0);
        peers.await("eplaces=");
        click(first, R.id.hang_up);
        click(second, R.id.hang_up);
    }

    @Test
    public void ringingCallIsCancelled() throws Exception {
        CallActivity activity = dial("201");
        // An outgoing call shows Calling from the start.
        assertEquals("Calling", ((TextView) activity.findViewById(R.id.call_status)).getText().toString());
        // Waits until the peer logs the incoming call, so the hang-up comes while the call is
        // still ringing.
        peers.await("Incoming call from");
        click(activity, R.id.hang_up);
        await(activity::isFinishing);
        assertTrue(service.userAgent.getCallSessions().isEmpty());
    }

    @Test
    public void videoCallOpensOutgoingVideoCall() {
        Uri target = Uri.parse("sip:200@127.0.0.1");
        // Only created: VideoCall starts OutgoingCallActivity with the same URI and the VIDEO
        // extra set.
        Activity trampoline = Robolectric.buildActivity(VideoCall.class, new Intent(Intent.ACTION_CALL, target)).create().get();
        Intent call = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(target, call.getData());
        assertTrue(call.getBooleanExtra("VIDEO", false));
    }

    @Test
    public void voicemailScreenCallsTheMailboxOnSpeaker() throws Exception {
        // The speaker setting is turned on before the voicemail screen starts, and the assertion
        // checks that the call turns the speaker on.
        Preferences.getInstance().edit().putTrue(R.string.voicemail_turn_on_speakerphone_key).commit();
        Intent intent = new DefaultIntentFactory(RuntimeEnvironment.getApplication()).createVoiceMailIntent()
                .setData(Uri.fromParts("voicemail", "200", null));
        VoiceMailActivity activity = Robolectric.buildActivity(VoiceMailActivity.class, intent).setup().get();
        await(() -> activity.call != null && activity.call.state == SipCall.State.ACTIVE);
        assertTrue(activity.call.voiceMail && activity.call.audioManager.isSpeakerphoneOn());
        click(activity, R.id.hang_up);
        await(() -> activity.call.state == SipCall.State.ENDED);
    }

    @Test
    public void callToUnknownUserEndsOnTheFailure() throws Exception {
        CallActivity activity = dial("999");
        // Calling unknown user 999 must fail, finish the screen and leave no call session.
        await(activity::isFinishing);
        assertTrue(service.userAgent.getCallSessions().isEmpty());
    }

    @Test
    public void callSetupThatFailsBeforeItsRequestEndsTheCallAndItsScreen() throws Exception {
        // A STUN server without its port: building the SDP fails, in a dial as in an answer.
        Preferences.getInstance().edit().putString(R.string.network_stun_server_key, "127.0.0.1:").commit();
        CallActivity dialled = dial("200");
        await(dialled::isFinishing);
        IngoingCallActivity answered = ring();
        click(answered, R.id.answer);
        await(() -> answered.isFinishing() && service.userAgent.getCallSessions().isEmpty());
        peers.await("603");
    }

    @Test
    public void incomingCallShowsKnownCallerAndIsAnswered() throws Exception {
        TestContactsProvider contacts = TestContactsProvider.install();
        // Contact 7 has both a name row and a sip_address row of 200, the caller's user, so the
        // screen can show Bob.
        contacts.add(7, "Bob", "name", "Bob");
        contacts.add(7, "Bob", "sip_address", "200");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        IngoingCallActivity activity = ring();
        await(() -> "Bob".contentEquals(((TextView) activity.findViewById(R.id.caller_name)).getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.answer_panel).getVisibility());
        click(activity, R.id.answer);
        await(() -> activity.call.state == SipCall.State.ACTIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.answer_panel).getVisibility());
        // The peer hangs up, and the answering screen must then finish.
        peers.command("/hangup");
        await(activity::isFinishing);
    }

    @Test
    public void incomingCallIsDeclined() throws Exception {
        IngoingCallActivity activity = ring();
        click(activity, R.id.decline);
        await(activity::isFinishing);
        // A plain click on decline sends 603 to the peer.
        peers.await("603");
    }

    @Test
    public void incomingCallGetsBusy() throws Exception {
        IngoingCallActivity activity = ring();
        // A long click on decline sends 486 instead of 603.
        activity.findViewById(R.id.decline).performLongClick();
        await(activity::isFinishing);
        peers.await("486");
    }
}

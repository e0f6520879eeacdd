package com.dravovio.eva.client.injection;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.dravovio.eva.client.AccountMasterActivity;
import com.dravovio.eva.client.AccountMasterAutoActivity;
import com.dravovio.eva.client.AccountMasterCredActivity;
import com.dravovio.eva.client.AdFreeGate;
import com.dravovio.eva.client.App;
import com.dravovio.eva.client.CallActivity;
import com.dravovio.eva.client.CallState;
import com.dravovio.eva.client.ContactLookup2;
import com.dravovio.eva.client.ContactsAdapter;
import com.dravovio.eva.client.ContactsChooser;
import com.dravovio.eva.client.ContactsFragment;
import com.dravovio.eva.client.Dialer;
import com.dravovio.eva.client.IngoingCallActivity;
import com.dravovio.eva.client.IntentFactory;
import com.dravovio.eva.client.LicenseActivity;
import com.dravovio.eva.client.MainActivity;
import com.dravovio.eva.client.OutgoingCallActivity;
import com.dravovio.eva.client.PreferencesActivity;
import com.dravovio.eva.client.PreferencesFragment;
import com.dravovio.eva.client.PurchaseVideoDialog;
import com.dravovio.eva.client.RedirectToPhoneDialog;
import com.dravovio.eva.client.RegistrationListener;
import com.dravovio.eva.client.SetupActivity;
import com.dravovio.eva.client.SipService;
import com.dravovio.eva.client.SipUserAgent;
import com.dravovio.eva.client.StartupActivity;
import com.dravovio.eva.client.VideoCall;
import com.dravovio.eva.client.VideoPurchaseGate;
import com.dravovio.eva.client.video.ReadinessChecker;

import java.util.Collections;
import java.util.Map;

/**
 * Wires the app's activities, fragments, dialogs and SipService. Each registered class has a
 * provider of a factory, and each factory makes an injector that fills the instance's fields from
 * this component's provider fields.
 */
@SuppressWarnings("unchecked")
public final class AppComponent implements AppInjector {
	/**
	 * Every call to a() makes a new factory. Factories hold no state, so sharing one would gain
	 * nothing.
	 */
	private javax.a.a_2<AccountMasterActivitySubcomponent.Factory> accountMasterActivityFactoryProvider =
			new javax.a.a_2<AccountMasterActivitySubcomponent.Factory>() {
		@Override
		public final AccountMasterActivitySubcomponent.Factory a() {
			return new AccountMasterActivityFactory((byte) 0);
		}};

	private javax.a.a_2<AccountMasterAutoActivitySubcomponent.Factory> accountMasterAutoActivityFactoryProvider =
			new javax.a.a_2<AccountMasterAutoActivitySubcomponent.Factory>() {
		@Override
		public final AccountMasterAutoActivitySubcomponent.Factory a() {
			return new AccountMasterAutoFactory((byte) 0);
		}
	};
	private javax.a.a_2<AccountMasterCredActivitySubcomponent.Factory> accountMasterCredActivityFactoryProvider =
			new javax.a.a_2<AccountMasterCredActivitySubcomponent.Factory>() {
		@Override
		public final AccountMasterCredActivitySubcomponent.Factory a() {
			return new AccountMasterCredFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for CallActivity, which builds AccountMasterInjector.
	 */
	private javax.a.a_2<CallActivitySubcomponent.Factory> callSettingsFactoryProvider =
			new javax.a.a_2<CallActivitySubcomponent.Factory>() {
		@Override
		public final CallActivitySubcomponent.Factory a() {
			return new AccountMasterFactory((byte) 0);
		}};
	private javax.a.a_2<ContactsChooserSubcomponent.Factory> contactsChooserFactoryProvider =
			new javax.a.a_2<ContactsChooserSubcomponent.Factory>() {
		@Override
		public final ContactsChooserSubcomponent.Factory a() {
			return new ContactsChooserFactory((byte) 0);
		}
	};
	private javax.a.a_2<ContactsFragmentSubcomponent.Factory> contactsFragmentFactoryProvider =
			new javax.a.a_2<ContactsFragmentSubcomponent.Factory>() {
		@Override
		public final ContactsFragmentSubcomponent.Factory a() {
			return new ContactsFragmentFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for ContactsAdapter.CallChooserDialog.
	 */
	private javax.a.a_2<CallChooserDialogSubcomponent.Factory> contactsHolderFactoryProvider =
			new javax.a.a_2<CallChooserDialogSubcomponent.Factory>() {
		@Override
		public final CallChooserDialogSubcomponent.Factory a() {
			return new ContactsHolderFactory((byte) 0);
		}
	};
	private javax.a.a_2<DialerSubcomponent.Factory> dialerFactoryProvider =
			new javax.a.a_2<DialerSubcomponent.Factory>() {
		@Override
		public final DialerSubcomponent.Factory a() {
			return new DialerFactory((byte) 0);
		}
	};
	private javax.a.a_2<CallStateSubcomponent.Factory> callStateFactoryProvider =
			new javax.a.a_2<CallStateSubcomponent.Factory>() {
		@Override
		public final CallStateSubcomponent.Factory a() {
			return new CallStateFactory((byte) 0);
		}
	};
	private javax.a.a_2<IngoingCallActivitySubcomponent.Factory> ingoingCallFactoryProvider =
			new javax.a.a_2<IngoingCallActivitySubcomponent.Factory>() {
		@Override
		public final IngoingCallActivitySubcomponent.Factory a() {
			return new IngoingCallActivityFactory((byte) 0);
		}
	};
	private javax.a.a_2<LicenseActivitySubcomponent.Factory> licenseFactoryProvider =
			new javax.a.a_2<LicenseActivitySubcomponent.Factory>() {
		@Override
		public final LicenseActivitySubcomponent.Factory a() {
			return new LicenseActivityFactory((byte) 0);
		}
	};
	private javax.a.a_2<MainActivitySubcomponent.Factory> mainFactoryProvider =
			new javax.a.a_2<MainActivitySubcomponent.Factory>() {
		@Override
		public final MainActivitySubcomponent.Factory a() {
			return new MainActivityFactory((byte) 0);
		}
	};
	private javax.a.a_2<OutgoingCallActivitySubcomponent.Factory> outgoingCallFactoryProvider =
			new javax.a.a_2<OutgoingCallActivitySubcomponent.Factory>() {
		@Override
		public final OutgoingCallActivitySubcomponent.Factory a() {
			return new OutgoingCallActivityFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for RedirectToPhoneDialog.
	 */
	private javax.a.a_2<RedirectToPhoneDialogSubcomponent.Factory> serviceFragmentFactoryProvider =
			new javax.a.a_2<RedirectToPhoneDialogSubcomponent.Factory>() {
		@Override
		public final RedirectToPhoneDialogSubcomponent.Factory a() {
			return new ServiceFragmentFactory((byte) 0);
		}
	};
	private javax.a.a_2<SipServiceSubcomponent.Factory> sipServiceFactoryProvider =
			new javax.a.a_2<SipServiceSubcomponent.Factory>() {
		@Override
		public final SipServiceSubcomponent.Factory a() {
			return new SipServiceFactory((byte) 0);
		}
	};
	private javax.a.a_2<SetupActivitySubcomponent.Factory> setupFactoryProvider =
			new javax.a.a_2<SetupActivitySubcomponent.Factory>() {
		@Override
		public final SetupActivitySubcomponent.Factory a() {
			return new SetupActivityFactory((byte) 0);
		}
	};
	private javax.a.a_2<StartupActivitySubcomponent.Factory> startupFactoryProvider =
			new javax.a.a_2<StartupActivitySubcomponent.Factory>() {
		@Override
		public final StartupActivitySubcomponent.Factory a() {
			return new StartupActivityFactory((byte) 0);
		}
	};
	private javax.a.a_2<VideoCallSubcomponent.Factory> videoCallFactoryProvider =
			new javax.a.a_2<VideoCallSubcomponent.Factory>() {
		@Override
		public final VideoCallSubcomponent.Factory a() {
			return new VideoCallFactory((byte) 0);
		}
	};
	private javax.a.a_2<PreferencesActivitySubcomponent.Factory> preferencesFactoryProvider =
			new javax.a.a_2<PreferencesActivitySubcomponent.Factory>() {
		@Override
		public final PreferencesActivitySubcomponent.Factory a() {
			return new PreferencesActivityFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for PreferencesFragment.
	 */
	private javax.a.a_2<PreferencesFragmentSubcomponent.Factory> appMembersFactoryProvider =
			new javax.a.a_2<PreferencesFragmentSubcomponent.Factory>() {
		@Override
		public final PreferencesFragmentSubcomponent.Factory a() {
			return new CallSettingsFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for PurchaseVideoDialog.
	 */
	private javax.a.a_2<PurchaseVideoDialogSubcomponent.Factory> appMembersInjectorFactoryProvider =
			new javax.a.a_2<PurchaseVideoDialogSubcomponent.Factory>() {
		@Override
		public final PurchaseVideoDialogSubcomponent.Factory a() {
			return new AppMembersFactory((byte) 0);
		}};

	/**
	 * Pattern shared by all nested factories: the seed is cast to the exact registered type, so a
	 * wrong type fails with ClassCastException before any injector exists. The seed itself is not
	 * kept.
	 */
	final class AccountMasterActivityFactory
			implements AccountMasterActivitySubcomponent.Factory {
		private AccountMasterActivityFactory() {}

		/**
		 * The byte value is ignored. This constructor only gives the component a non-private way
		 * to call the private one, and the same holds for every byte constructor here.
		 */
		AccountMasterActivityFactory(byte b) {
			this();
		}

		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((AccountMasterActivity) seedInstance);
			return new AccountMasterActivityInjector((byte) 0);
		}
	}

	/**
	 * Pattern shared by all nested injectors: they have no fields and read the component's
	 * providers at injection time. The component constructor must therefore have set those
	 * providers before any injection runs.
	 */
	final class AccountMasterActivityInjector implements AccountMasterActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			AccountMasterActivity activity = (AccountMasterActivity) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			activity.intentFactory = intentFactorySource.a();
		}

		private AccountMasterActivityInjector() {}

		AccountMasterActivityInjector(byte b) {
			this();
		}
	}

	final class AccountMasterAutoFactory implements AccountMasterAutoActivitySubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((AccountMasterAutoActivity) seedInstance);
			return new AccountMasterAutoInjector((byte) 0);
		}

		private AccountMasterAutoFactory() {}

		AccountMasterAutoFactory(byte b) {
			this();
		}
	}

	final class AccountMasterAutoInjector implements AccountMasterAutoActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			AccountMasterAutoActivity activity = (AccountMasterAutoActivity) instance;
			javax.a.a_2<ContactLookup2> contactLookupSource = AppComponent.this.settingsProvider;

			activity.accountDefaults = contactLookupSource.a();
		}

		private AccountMasterAutoInjector() {}

		AccountMasterAutoInjector(byte b) {
			this();
		}
	}

	final class AccountMasterCredFactory implements AccountMasterCredActivitySubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((AccountMasterCredActivity) seedInstance);
			return new AccountMasterCredInjector((byte) 0);
		}

		private AccountMasterCredFactory() {}

		AccountMasterCredFactory(byte b) {
			this();
		}
	}

	final class AccountMasterCredInjector implements AccountMasterCredActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			AccountMasterCredActivity activity = (AccountMasterCredActivity) instance;
			javax.a.a_2<ContactLookup2> contactLookupSource = AppComponent.this.settingsProvider;

			activity.accountDefaults = contactLookupSource.a();
		}

		private AccountMasterCredInjector() {}

		AccountMasterCredInjector(byte b) {
			this();
		}
	}

	/**
	 * Serves CallActivity, not an account activity, and builds AccountMasterInjector.
	 */
	final class AccountMasterFactory implements CallActivitySubcomponent.Factory {
		private AccountMasterFactory() {}

		AccountMasterFactory(byte b) {
			this();
		}

		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((CallActivity) seedInstance);
			return new AccountMasterInjector((byte) 0);
		}
	}

	/**
	 * Fills CallActivity. The RegistrationListener is built here rather than taken from a
	 * provider, so each activity gets its own instance.
	 */
	final class AccountMasterInjector implements CallActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			CallActivity activity = (CallActivity) instance;
			javax.a.a_2<IntentFactory> storageSource = AppComponent.this.storageProvider;

			activity.storage = storageSource.a();
			RegistrationListener listener = new RegistrationListener();
			javax.a.a_2<Context> contextSource = AppComponent.this.contextProvider;

			listener.context = contextSource.a();
			javax.a.a_2<IntentFactory> listenerIntentSource = AppComponent.this.storageProvider;

			listener.intentFactory = listenerIntentSource.a();
			javax.a.a_2<NotificationManager> notificationSource = AppComponent.this.notificationManagerProvider;

			listener.notificationManager = notificationSource.a();

			activity.registrationListener = listener;
			// createConfig makes a new ReadinessChecker on each call, so this checker is not
			// shared with any other injected object.
			ReadinessChecker checker =
					AppComponent.this.createConfig();

			activity.readinessChecker = checker;
			javax.a.a_2<AdFreeGate> adFreeGateSource = AppComponent.this.telephonyProvider;

			activity.adFreeGate = adFreeGateSource.a();
			javax.a.a_2<VideoPurchaseGate> videoGateSource = AppComponent.this.configProvider;

			activity.videoPurchaseGate = videoGateSource.a();
		}

		private AccountMasterInjector() {}

		AccountMasterInjector(byte b) {
			this();
		}
	}

	final class AppMembersFactory implements PurchaseVideoDialogSubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((PurchaseVideoDialog) seedInstance);
			return new AppMembersInjector((byte) 0);
		}

		private AppMembersFactory() {}

		AppMembersFactory(byte b) {
			this();
		}
	}

	final class AppMembersInjector implements PurchaseVideoDialogSubcomponent {
		@Override
		public final void a(Object instance) {
			PurchaseVideoDialog dialog = (PurchaseVideoDialog) instance;
			javax.a.a_2<VideoPurchaseGate> videoGateSource = AppComponent.this.configProvider;

			dialog.callController = videoGateSource.a();
		}

		private AppMembersInjector() {}

		AppMembersInjector(byte b) {
			this();
		}
	}

	final class CallSettingsFactory implements PreferencesFragmentSubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((PreferencesFragment) seedInstance);
			return new CallSettingsInjector((byte) 0);
		}

		private CallSettingsFactory() {}

		CallSettingsFactory(byte b) {
			this();
		}
	}

	final class CallSettingsInjector implements PreferencesFragmentSubcomponent {
		@Override
		public final void a(Object instance) {
			PreferencesFragment fragment = (PreferencesFragment) instance;
			javax.a.a_2<AdFreeGate> adFreeGateSource = AppComponent.this.telephonyProvider;

			fragment.noAdsController = adFreeGateSource.a();
			javax.a.a_2<VideoPurchaseGate> videoGateSource = AppComponent.this.configProvider;

			fragment.videoController = videoGateSource.a();
		}

		private CallSettingsInjector() {}

		CallSettingsInjector(byte b) {
			this();
		}
	}

	final class CallStateFactory implements CallStateSubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((CallState) seedInstance);
			return new CallStateInjector((byte) 0);
		}

		private CallStateFactory() {}

		CallStateFactory(byte b) {
			this();
		}
	}

	final class CallStateInjector implements CallStateSubcomponent {
		@Override
		public final void a(Object instance) {
			CallState callState = (CallState) instance;
			javax.a.a_2<ContactLookup2> contactLookupSource = AppComponent.this.settingsProvider;

			callState.contactLookup = contactLookupSource.a();
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			callState.intentFactory = intentFactorySource.a();
			ReadinessChecker checker =
					AppComponent.this.createConfig();

			callState.readinessChecker = checker;
		}

		private CallStateInjector() {}

		CallStateInjector(byte b) {
			this();
		}
	}

	final class ContactsChooserFactory implements ContactsChooserSubcomponent.Factory {
		private ContactsChooserFactory() {}

		ContactsChooserFactory(byte b) {
			this();
		}

		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((ContactsChooser) seedInstance);
			return new ContactsChooserInjector((byte) 0);
		}
	}

	final class ContactsChooserInjector implements ContactsChooserSubcomponent {
		@Override
		public final void a(Object instance) {
			ContactsChooser chooser = (ContactsChooser) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			chooser.intentFactory = intentFactorySource.a();
		}

		private ContactsChooserInjector() {}

		ContactsChooserInjector(byte b) {
			this();
		}
	}

	final class ContactsFragmentFactory implements ContactsFragmentSubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((ContactsFragment) seedInstance);
			return new ContactsFragmentInjector((byte) 0);
		}

		private ContactsFragmentFactory() {}

		ContactsFragmentFactory(byte b) {
			this();
		}
	}

	final class ContactsFragmentInjector implements ContactsFragmentSubcomponent {
		@Override
		public final void a(Object instance) {
			ContactsFragment fragment = (ContactsFragment) instance;
			javax.a.a_2<ContactLookup2> contactLookupSource = AppComponent.this.settingsProvider;

			fragment.contactsSource = contactLookupSource.a();
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			fragment.intentFactory = intentFactorySource.a();
		}

		private ContactsFragmentInjector() {}

		ContactsFragmentInjector(byte b) {
			this();
		}
	}

	final class ContactsHolderFactory implements CallChooserDialogSubcomponent.Factory {
		private ContactsHolderFactory() {}

		ContactsHolderFactory(byte b) {
			this();
		}

		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((ContactsAdapter.CallChooserDialog) seedInstance);
			return new ContactsHolderInjector((byte) 0);
		}
	}

	final class ContactsHolderInjector implements CallChooserDialogSubcomponent {
		@Override
		public final void a(Object instance) {
			ContactsAdapter.CallChooserDialog dialog = (ContactsAdapter.CallChooserDialog) instance;
			javax.a.a_2<ContactLookup2> contactLookupSource = AppComponent.this.settingsProvider;

			dialog.contactCache = contactLookupSource.a();
			ReadinessChecker checker =
				AppComponent.this.createConfig();

			dialog.capabilities = checker;
		}

		private ContactsHolderInjector() {}

		ContactsHolderInjector(byte b) {
			this();
		}
	}

	final class DialerFactory implements DialerSubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((Dialer) seedInstance);
			return new DialerInjector((byte) 0);
		}

		private DialerFactory() {}

		DialerFactory(byte b) {
			this();
		}
	}

	final class DialerInjector implements DialerSubcomponent {
		@Override
		public final void a(Object instance) {
			Dialer dialer = (Dialer) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			dialer.intentFactory = intentFactorySource.a();
			ReadinessChecker checker =
					AppComponent.this.createConfig();

			dialer.readinessChecker = checker;
			javax.a.a_2<VideoPurchaseGate> videoGateSource = AppComponent.this.configProvider;

			dialer.videoPurchaseGate = videoGateSource.a();
		}

		private DialerInjector() {}

		DialerInjector(byte b) {
			this();
		}
	}

	final class IngoingCallActivityFactory
			implements IngoingCallActivitySubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((IngoingCallActivity) seedInstance);
			return new IngoingCallActivityInjector((byte) 0);
		}

		private IngoingCallActivityFactory() {}

		IngoingCallActivityFactory(byte b) {
			this();
		}
	}

	/**
	 * Runs the same steps as the CallActivity injector, then also sets intentFactory and a second
	 * listener.
	 */
	final class IngoingCallActivityInjector
			implements IngoingCallActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			IngoingCallActivity activity = (IngoingCallActivity) instance;
			javax.a.a_2<IntentFactory> storageSource = AppComponent.this.storageProvider;

			activity.storage = storageSource.a();
			RegistrationListener listener = new RegistrationListener();
			javax.a.a_2<Context> contextSource = AppComponent.this.contextProvider;

			listener.context = contextSource.a();
			javax.a.a_2<IntentFactory> listenerIntentSource = AppComponent.this.storageProvider;

			listener.intentFactory = listenerIntentSource.a();
			javax.a.a_2<NotificationManager> notificationSource = AppComponent.this.notificationManagerProvider;

			listener.notificationManager = notificationSource.a();

			activity.registrationListener = listener;
			ReadinessChecker checker =
					AppComponent.this.createConfig();

			activity.readinessChecker = checker;
			javax.a.a_2<AdFreeGate> adFreeGateSource = AppComponent.this.telephonyProvider;

			activity.adFreeGate = adFreeGateSource.a();
			javax.a.a_2<VideoPurchaseGate> videoGateSource = AppComponent.this.configProvider;

			activity.videoPurchaseGate = videoGateSource.a();

			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			activity.intentFactory = intentFactorySource.a();
			// This is a separate listener, so registrationListener and sipCallManager never refer
			// to the same object.
			RegistrationListener callListener = new RegistrationListener();
			javax.a.a_2<Context> callContextSource = AppComponent.this.contextProvider;

			callListener.context = callContextSource.a();
			javax.a.a_2<IntentFactory> callIntentSource = AppComponent.this.storageProvider;

			callListener.intentFactory = callIntentSource.a();
			javax.a.a_2<NotificationManager> callNotificationSource = AppComponent.this.notificationManagerProvider;

			callListener.notificationManager = callNotificationSource.a();

			activity.sipCallManager = callListener;
		}

		private IngoingCallActivityInjector() {}

		IngoingCallActivityInjector(byte b) {
			this();
		}
	}

	final class LicenseActivityFactory implements LicenseActivitySubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((LicenseActivity) seedInstance);
			return new LicenseActivityInjector((byte) 0);
		}

		private LicenseActivityFactory() {}

		LicenseActivityFactory(byte b) {
			this();
		}
	}

	final class LicenseActivityInjector implements LicenseActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			LicenseActivity activity = (LicenseActivity) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			activity.intentProvider = intentFactorySource.a();
		}

		private LicenseActivityInjector() {}

		LicenseActivityInjector(byte b) {
			this();
		}
	}

	final class MainActivityFactory implements MainActivitySubcomponent.Factory {
		private MainActivityFactory() {}

		MainActivityFactory(byte b) {
			this();
		}

		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((MainActivity) seedInstance);
			return new MainActivityInjector((byte) 0);
		}
	}

	final class MainActivityInjector implements MainActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			MainActivity activity = (MainActivity) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			activity.intentFactory = intentFactorySource.a();
			ReadinessChecker checker =
					AppComponent.this.createConfig();

			activity.readinessChecker = checker;
			javax.a.a_2<AdFreeGate> adFreeGateSource = AppComponent.this.telephonyProvider;

			activity.adsDisabled = adFreeGateSource.a();
			javax.a.a_2<VideoPurchaseGate> videoGateSource = AppComponent.this.configProvider;

			activity.videoPurchased = videoGateSource.a();
		}

		private MainActivityInjector() {}

		MainActivityInjector(byte b) {
			this();
		}
	}

	final class OutgoingCallActivityFactory
			implements OutgoingCallActivitySubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((OutgoingCallActivity) seedInstance);
			return new OutgoingCallActivityInjector((byte) 0);
		}

		private OutgoingCallActivityFactory() {}

		OutgoingCallActivityFactory(byte b) {
			this();
		}
	}

	/**
	 * Runs the same steps as the CallActivity injector, then also sets intentFactory and a second
	 * listener.
	 */
	final class OutgoingCallActivityInjector
			implements OutgoingCallActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			OutgoingCallActivity activity = (OutgoingCallActivity) instance;
			javax.a.a_2<IntentFactory> storageSource = AppComponent.this.storageProvider;

			activity.storage = storageSource.a();
			RegistrationListener listener = new RegistrationListener();
			javax.a.a_2<Context> contextSource = AppComponent.this.contextProvider;

			listener.context = contextSource.a();
			javax.a.a_2<IntentFactory> listenerIntentSource = AppComponent.this.storageProvider;

			listener.intentFactory = listenerIntentSource.a();
			javax.a.a_2<NotificationManager> notificationSource = AppComponent.this.notificationManagerProvider;

			listener.notificationManager = notificationSource.a();

			activity.registrationListener = listener;
			ReadinessChecker checker =
					AppComponent.this.createConfig();

			activity.readinessChecker = checker;
			javax.a.a_2<AdFreeGate> adFreeGateSource = AppComponent.this.telephonyProvider;

			activity.adFreeGate = adFreeGateSource.a();
			javax.a.a_2<VideoPurchaseGate> videoGateSource = AppComponent.this.configProvider;

			activity.videoPurchaseGate = videoGateSource.a();

			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			activity.intentFactory = intentFactorySource.a();
			// This is a separate listener, so registrationListener and sipCallManager never refer
			// to the same object.
			RegistrationListener callListener = new RegistrationListener();
			javax.a.a_2<Context> callContextSource = AppComponent.this.contextProvider;

			callListener.context = callContextSource.a();
			javax.a.a_2<IntentFactory> callIntentSource = AppComponent.this.storageProvider;

			callListener.intentFactory = callIntentSource.a();
			javax.a.a_2<NotificationManager> callNotificationSource = AppComponent.this.notificationManagerProvider;

			callListener.notificationManager = callNotificationSource.a();

			activity.sipCallManager = callListener;
		}

		private OutgoingCallActivityInjector() {}

		OutgoingCallActivityInjector(byte b) {
			this();
		}
	}

	final class PreferencesActivityFactory
			implements PreferencesActivitySubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((PreferencesActivity) seedInstance);
			return new PreferencesActivityInjector((byte) 0);
		}

		private PreferencesActivityFactory() {}

		PreferencesActivityFactory(byte b) {
			this();
		}
	}

	final class PreferencesActivityInjector
			implements PreferencesActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			PreferencesActivity activity = (PreferencesActivity) instance;
			javax.a.a_2<VideoPurchaseGate> videoGateSource = AppComponent.this.configProvider;

			activity.videoState = videoGateSource.a();
		}

		private PreferencesActivityInjector() {}

		PreferencesActivityInjector(byte b) {
			this();
		}
	}

	final class ServiceFragmentFactory implements RedirectToPhoneDialogSubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((RedirectToPhoneDialog) seedInstance);
			return new ServiceFragmentInjector((byte) 0);
		}

		private ServiceFragmentFactory() {}

		ServiceFragmentFactory(byte b) {
			this();
		}
	}

	final class ServiceFragmentInjector implements RedirectToPhoneDialogSubcomponent {
		@Override
		public final void a(Object instance) {
			RedirectToPhoneDialog dialog = (RedirectToPhoneDialog) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			dialog.router = intentFactorySource.a();
		}

		private ServiceFragmentInjector() {}

		ServiceFragmentInjector(byte b) {
			this();
		}
	}

	final class SetupActivityFactory implements SetupActivitySubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((SetupActivity) seedInstance);
			return new SetupActivityInjector((byte) 0);
		}

		private SetupActivityFactory() {}

		SetupActivityFactory(byte b) {
			this();
		}
	}

	final class SetupActivityInjector implements SetupActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			SetupActivity activity = (SetupActivity) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			activity.intentFactory = intentFactorySource.a();
		}

		private SetupActivityInjector() {}

		SetupActivityInjector(byte b) {
			this();
		}
	}

	final class SipServiceFactory implements SipServiceSubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((SipService) seedInstance);
			return new SipServiceInjector((byte) 0);
		}

		private SipServiceFactory() {}

		SipServiceFactory(byte b) {
			this();
		}
	}

	/**
	 * Fills SipService and the SipUserAgent it owns. The agent is created here, once per
	 * injection.
	 */
	final class SipServiceInjector implements SipServiceSubcomponent {
		/**
		 * Builds a new listener from the component's context, intent factory and notification
		 * manager each time it is called.
		 */
		private RegistrationListener createRegistrationListener() {
			RegistrationListener listener = new RegistrationListener();
			javax.a.a_2<Context> contextSource = AppComponent.this.contextProvider;

			listener.context = contextSource.a();
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			listener.intentFactory = intentFactorySource.a();
			javax.a.a_2<NotificationManager> notificationSource = AppComponent.this.notificationManagerProvider;

			listener.notificationManager = notificationSource.a();
			return listener;
		}

		@Override
		public final void a(Object instance) {
			SipService service = (SipService) instance;
			RegistrationListener listener = createRegistrationListener();

			service.callEngine = listener;
			SipUserAgent agent = new SipUserAgent();
			javax.a.a_2<AlarmManager> alarmSource = AppComponent.this.alarmManagerProvider;

			agent.alarmManager = alarmSource.a();
			javax.a.a_2<ContactLookup2> contactLookupSource = AppComponent.this.settingsProvider;

			agent.contactLookup = contactLookupSource.a();
			javax.a.a_2<Context> contextSource = AppComponent.this.contextProvider;

			agent.context = contextSource.a();
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			agent.intentFactory = intentFactorySource.a();
			// Called again rather than reusing listener, so service.callEngine and
			// agent.registrationListener are distinct objects.
			RegistrationListener agentListener = createRegistrationListener();

			agent.registrationListener = agentListener;
			ReadinessChecker checker =
					AppComponent.this.createConfig();

			agent.readinessChecker = checker;

			// The agent is fully filled before it is handed to the service.
			service.userAgent = agent;
		}

		private SipServiceInjector() {}

		SipServiceInjector(byte b) {
			this();
		}
	}

	final class StartupActivityFactory implements StartupActivitySubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((StartupActivity) seedInstance);
			return new StartupActivityInjector((byte) 0);
		}

		private StartupActivityFactory() {}

		StartupActivityFactory(byte b) {
			this();
		}
	}

	final class StartupActivityInjector implements StartupActivitySubcomponent {
		@Override
		public final void a(Object instance) {
			StartupActivity activity = (StartupActivity) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			activity.intentFactory = intentFactorySource.a();
		}

		private StartupActivityInjector() {	}

		StartupActivityInjector(byte b) {
			this();
		}
	}

	final class VideoCallFactory implements VideoCallSubcomponent.Factory {
		@Override
		public final a.a.b_2 a(Object seedInstance) {
			a.b.f.a((VideoCall) seedInstance);
			return new VideoCallInjector((byte) 0);
		}

		private VideoCallFactory() {}

		VideoCallFactory(byte b) {
			this();
		}
	}

	final class VideoCallInjector implements VideoCallSubcomponent {
		@Override
		public final void a(Object instance) {
			VideoCall videoCall = (VideoCall) instance;
			javax.a.a_2<IntentFactory> intentFactorySource = AppComponent.this.storageProvider;

			videoCall.intentProvider = intentFactorySource.a();
		}

		private VideoCallInjector() {	}

		VideoCallInjector(byte b) {
			this();
		}
	}

	/**
	 * Provider fields, set once in the constructor and read by every injector. configProvider
	 * yields VideoPurchaseGate, storageProvider yields IntentFactory, settingsProvider yields
	 * ContactLookup2 and telephonyProvider yields AdFreeGate.
	 */
	javax.a.a_2<VideoPurchaseGate> configProvider;

	javax.a.a_2<Context> contextProvider;

	javax.a.a_2<IntentFactory> storageProvider;

	javax.a.a_2<ContactLookup2> settingsProvider;

	javax.a.a_2<NotificationManager> notificationManagerProvider;

	javax.a.a_2<AdFreeGate> telephonyProvider;

	javax.a.a_2<AlarmManager> alarmManagerProvider;

	/**
	 * Reachable only through the public byte constructor. The modules go into the provider
	 * objects, and StorageModule and ServiceModule carry no state.
	 */
	private AppComponent(ClientModule clientModule, ContextModule contextModule, StorageModule storageModule,
			ServiceModule serviceModule) {
		// configProvider is set first. createConfig reads it, so it must exist before any
		// injection.
		VideoPurchaseGateProvider videoGateFactory = new VideoPurchaseGateProvider(serviceModule);
		configProvider = a.b.b_2.a(videoGateFactory);

		// Order matters here. StorageProvider and ContactLookupProvider receive the current value
		// of contextProvider, so if this assignment moved after them they would receive null.
		ContextProvider contextFactory = new ContextProvider(contextModule);
		contextProvider = a.b.b_2.a(contextFactory);

		StorageProvider storageFactory = new StorageProvider(storageModule, contextProvider);
		storageProvider = a.b.b_2.a(storageFactory);

		ContactLookupProvider contactLookupFactory = new ContactLookupProvider(clientModule, contextProvider);
		settingsProvider = a.b.b_2.a(contactLookupFactory);

		// The notification and alarm managers come from contextModule directly, not through
		// contextProvider.
		NotificationManagerProvider notificationFactory = new NotificationManagerProvider(contextModule);
		notificationManagerProvider = a.b.b_2.a(notificationFactory);

		AdFreeGateProvider adFreeGateFactory = new AdFreeGateProvider(serviceModule);
		telephonyProvider = a.b.b_2.a(adFreeGateFactory);

		AlarmManagerProvider alarmFactory = new AlarmManagerProvider(contextModule);
		alarmManagerProvider = a.b.b_2.a(alarmFactory);
	}

	/**
	 * Public entry point. The byte is ignored.
	 */
	public AppComponent(ClientModule clientModule, ContextModule contextModule, StorageModule storageModule,
			ServiceModule serviceModule, byte b) {
		this(clientModule, contextModule, storageModule, serviceModule);
	}

	/**
	 * Returns a new ReadinessChecker on every call, with settings taken from configProvider. Each
	 * caller keeps its own checker.
	 */
	final ReadinessChecker createConfig() {
		ReadinessChecker checker = new ReadinessChecker();
		javax.a.a_2<VideoPurchaseGate> videoGateSource = configProvider;

		checker.settings = videoGateSource.a();
		return checker;
	}

	/**
	 * Installs the injector that the registered classes use, then fills the App's own fields. It
	 * relies on every provider field having been set by the constructor.
	 */
	@Override
	public final void inject(App app) {
		// Maps twenty-one classes, each to its factory provider. A new injectable class needs both
		// an entry here and a factory provider field.
		a.b.d_2 injectorFactories = new a.b.d_2<>().a(AccountMasterActivity.class, accountMasterActivityFactoryProvider)
				.a(AccountMasterAutoActivity.class, accountMasterAutoActivityFactoryProvider)
				.a(AccountMasterCredActivity.class, accountMasterCredActivityFactoryProvider)
				.a(CallActivity.class, callSettingsFactoryProvider)
				.a(ContactsChooser.class, contactsChooserFactoryProvider)
				.a(ContactsFragment.class, contactsFragmentFactoryProvider)
				.a(ContactsAdapter.CallChooserDialog.class, contactsHolderFactoryProvider)
				.a(Dialer.class, dialerFactoryProvider)
				.a(CallState.class, callStateFactoryProvider)
				.a(IngoingCallActivity.class, ingoingCallFactoryProvider)
				.a(LicenseActivity.class, licenseFactoryProvider)
				.a(MainActivity.class, mainFactoryProvider)
				.a(OutgoingCallActivity.class, outgoingCallFactoryProvider)
				.a(RedirectToPhoneDialog.class, serviceFragmentFactoryProvider)
				.a(SipService.class, sipServiceFactoryProvider)
				.a(SetupActivity.class, setupFactoryProvider)
				.a(StartupActivity.class, startupFactoryProvider)
				.a(VideoCall.class, videoCallFactoryProvider)
				.a(PreferencesActivity.class, preferencesFactoryProvider)
				.a(PreferencesFragment.class, appMembersFactoryProvider)
				.a(PurchaseVideoDialog.class, appMembersInjectorFactoryProvider);
		// injector factories are keyed by class only; the string-keyed map stays empty
		Map classKeyFactories = injectorFactories.a_5.size() != 0
				? Collections.unmodifiableMap(injectorFactories.a_5) : Collections.emptyMap();
		Map stringKeyFactories = Collections.emptyMap();
		app.injector = new a.a.c_2<>(classKeyFactories, stringKeyFactories);

		// The App gets its own checker, separate from those given to activities.
		ReadinessChecker checker = createConfig();
		app.readinessChecker = checker;

		javax.a.a_2<VideoPurchaseGate> videoGateSource = configProvider;
		// Comes from the same source that createConfig uses for checker.settings.
		app.liveFlag = videoGateSource.a();
	}

	/**
	 * Holds the four modules in public fields that callers set directly. The constructor sets none
	 * of them, so each stays null until assigned.
	 */
	public static final class Builder {
		public ClientModule clientModule;

		public ContextModule contextModule;
		public StorageModule storageModule;
		public ServiceModule serviceModule;
		private Builder() {}

		public Builder(byte b) {
			this();
		}
	}
}

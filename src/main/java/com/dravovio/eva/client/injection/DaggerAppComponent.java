/*
 * Builds the app's object graph and hands it to the Android classes that ask to be injected. The
 * constructor wraps seven module-backed factories in DoubleCheck, so each of those objects is made
 * once per component, on its first get(), and then shared. inject(App) installs a
 * DispatchingAndroidInjector whose map sends each registered class to a provider of a stateless
 * factory. That factory checks the instance's type and returns an inner injector, which sets
 * fields from the shared providers and builds its own RegistrationListener, ReadinessChecker and
 * SipUserAgent objects. Builder must be given a ContextModule before build().
 */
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
import com.dravovio.eva.client.ContactCache;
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
import com.dravovio.eva.client.VoiceMailActivity;
import com.dravovio.eva.client.video.ReadinessChecker;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

/**
 * Wires the app's activities, fragments, dialogs and SipService. Each registered class has a
 * provider of a factory, and each factory makes an injector that fills the instance's fields from
 * this component's provider fields.
 */
@SuppressWarnings("unchecked")
public final class DaggerAppComponent implements AppInjector {
	/**
	 * Every call to a() makes a new factory. Factories hold no state, so sharing one would gain
	 * nothing.
	 */
	private Provider<AccountMasterActivitySubcomponent.Factory> accountMasterActivityFactoryProvider =
			new Provider<AccountMasterActivitySubcomponent.Factory>() {
		@Override
		public final AccountMasterActivitySubcomponent.Factory get() {
			// The factory classes are inner, not static, so each new factory is tied to this
			// component instance, and the injectors it makes read this component's provider
			// fields.
			return new AccountMasterActivityFactory((byte) 0);
		}};

	/**
	 * Registered for AccountMasterAutoActivity. The injector it leads to sets only
	 * accountDefaults, from the component's single ContactCache.
	 */
	private Provider<AccountMasterAutoActivitySubcomponent.Factory> accountMasterAutoActivityFactoryProvider =
			new Provider<AccountMasterAutoActivitySubcomponent.Factory>() {
		@Override
		public final AccountMasterAutoActivitySubcomponent.Factory get() {
			return new AccountMasterAutoFactory((byte) 0);
		}
	};
	/**
	 * Registered for AccountMasterCredActivity. Its injector fills accountDefaults exactly as the
	 * AccountMasterAutoActivity one does.
	 */
	private Provider<AccountMasterCredActivitySubcomponent.Factory> accountMasterCredActivityFactoryProvider =
			new Provider<AccountMasterCredActivitySubcomponent.Factory>() {
		@Override
		public final AccountMasterCredActivitySubcomponent.Factory get() {
			return new AccountMasterCredFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for CallActivity, which builds CallActivityInjector.
	 */
	private Provider<CallActivitySubcomponent.Factory> callActivityFactoryProvider =
			new Provider<CallActivitySubcomponent.Factory>() {
		@Override
		public final CallActivitySubcomponent.Factory get() {
			return new CallActivityFactory((byte) 0);
		}};
	/**
	 * Registered for ContactsChooser, whose injector sets only intentFactory.
	 */
	private Provider<ContactsChooserSubcomponent.Factory> contactsChooserFactoryProvider =
			new Provider<ContactsChooserSubcomponent.Factory>() {
		@Override
		public final ContactsChooserSubcomponent.Factory get() {
			return new ContactsChooserFactory((byte) 0);
		}
	};
	/**
	 * Registered for ContactsFragment. Its injector sets the shared ContactCache and
	 * IntentFactory.
	 */
	private Provider<ContactsFragmentSubcomponent.Factory> contactsFragmentFactoryProvider =
			new Provider<ContactsFragmentSubcomponent.Factory>() {
		@Override
		public final ContactsFragmentSubcomponent.Factory get() {
			return new ContactsFragmentFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for ContactsAdapter.CallChooserDialog.
	 */
	private Provider<CallChooserDialogSubcomponent.Factory> callChooserDialogFactoryProvider =
			new Provider<CallChooserDialogSubcomponent.Factory>() {
		@Override
		public final CallChooserDialogSubcomponent.Factory get() {
			return new CallChooserDialogFactory((byte) 0);
		}
	};
	/**
	 * Registered for Dialer. Its injector also builds a ReadinessChecker through createConfig.
	 */
	private Provider<DialerSubcomponent.Factory> dialerFactoryProvider =
			new Provider<DialerSubcomponent.Factory>() {
		@Override
		public final DialerSubcomponent.Factory get() {
			return new DialerFactory((byte) 0);
		}
	};
	/**
	 * Registered for CallState, which is injected through the same class-keyed map as the
	 * activities and fragments.
	 */
	private Provider<CallStateSubcomponent.Factory> callStateFactoryProvider =
			new Provider<CallStateSubcomponent.Factory>() {
		@Override
		public final CallStateSubcomponent.Factory get() {
			return new CallStateFactory((byte) 0);
		}
	};
	/**
	 * Registered for IngoingCallActivity. Its injector sets seven fields, including two separate
	 * RegistrationListeners.
	 */
	private Provider<IngoingCallActivitySubcomponent.Factory> ingoingCallFactoryProvider =
			new Provider<IngoingCallActivitySubcomponent.Factory>() {
		@Override
		public final IngoingCallActivitySubcomponent.Factory get() {
			return new IngoingCallActivityFactory((byte) 0);
		}
	};
	/**
	 * Registered for LicenseActivity, whose injector sets only intentProvider.
	 */
	private Provider<LicenseActivitySubcomponent.Factory> licenseFactoryProvider =
			new Provider<LicenseActivitySubcomponent.Factory>() {
		@Override
		public final LicenseActivitySubcomponent.Factory get() {
			return new LicenseActivityFactory((byte) 0);
		}
	};
	/**
	 * Registered for MainActivity. Its injector sets the IntentFactory, a new ReadinessChecker and
	 * both gates.
	 */
	private Provider<MainActivitySubcomponent.Factory> mainFactoryProvider =
			new Provider<MainActivitySubcomponent.Factory>() {
		@Override
		public final MainActivitySubcomponent.Factory get() {
			return new MainActivityFactory((byte) 0);
		}
	};
	/**
	 * Registered twice in inject(App), for OutgoingCallActivity and for VoiceMailActivity, so
	 * instances of both classes are filled by an OutgoingCallActivityInjector.
	 */
	private Provider<OutgoingCallActivitySubcomponent.Factory> outgoingCallFactoryProvider =
			new Provider<OutgoingCallActivitySubcomponent.Factory>() {
		@Override
		public final OutgoingCallActivitySubcomponent.Factory get() {
			return new OutgoingCallActivityFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for RedirectToPhoneDialog.
	 */
	private Provider<RedirectToPhoneDialogSubcomponent.Factory> redirectToPhoneDialogFactoryProvider =
			new Provider<RedirectToPhoneDialogSubcomponent.Factory>() {
		@Override
		public final RedirectToPhoneDialogSubcomponent.Factory get() {
			return new RedirectToPhoneDialogFactory((byte) 0);
		}
	};
	/**
	 * Registered for SipService. Its injector also builds and fills the service's SipUserAgent.
	 */
	private Provider<SipServiceSubcomponent.Factory> sipServiceFactoryProvider =
			new Provider<SipServiceSubcomponent.Factory>() {
		@Override
		public final SipServiceSubcomponent.Factory get() {
			return new SipServiceFactory((byte) 0);
		}
	};
	/**
	 * Registered for SetupActivity, whose injector sets only intentProvider.
	 */
	private Provider<SetupActivitySubcomponent.Factory> setupFactoryProvider =
			new Provider<SetupActivitySubcomponent.Factory>() {
		@Override
		public final SetupActivitySubcomponent.Factory get() {
			return new SetupActivityFactory((byte) 0);
		}
	};
	/**
	 * Registered for StartupActivity, whose injector sets only intentFactory.
	 */
	private Provider<StartupActivitySubcomponent.Factory> startupFactoryProvider =
			new Provider<StartupActivitySubcomponent.Factory>() {
		@Override
		public final StartupActivitySubcomponent.Factory get() {
			return new StartupActivityFactory((byte) 0);
		}
	};
	/**
	 * Registered for VideoCall. Its injector sets the intentProvider that VideoCall.onCreate reads
	 * right after injection.
	 */
	private Provider<VideoCallSubcomponent.Factory> videoCallFactoryProvider =
			new Provider<VideoCallSubcomponent.Factory>() {
		@Override
		public final VideoCallSubcomponent.Factory get() {
			return new VideoCallFactory((byte) 0);
		}
	};
	/**
	 * Registered for PreferencesActivity, whose injector sets only videoState.
	 */
	private Provider<PreferencesActivitySubcomponent.Factory> preferencesFactoryProvider =
			new Provider<PreferencesActivitySubcomponent.Factory>() {
		@Override
		public final PreferencesActivitySubcomponent.Factory get() {
			return new PreferencesActivityFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for PreferencesFragment.
	 */
	private Provider<PreferencesFragmentSubcomponent.Factory> preferencesFragmentFactoryProvider =
			new Provider<PreferencesFragmentSubcomponent.Factory>() {
		@Override
		public final PreferencesFragmentSubcomponent.Factory get() {
			return new PreferencesFragmentFactory((byte) 0);
		}
	};
	/**
	 * Supplies the factory for PurchaseVideoDialog.
	 */
	private Provider<PurchaseVideoDialogSubcomponent.Factory> appMembersInjectorFactoryProvider =
			new Provider<PurchaseVideoDialogSubcomponent.Factory>() {
		@Override
		public final PurchaseVideoDialogSubcomponent.Factory get() {
			// The factory made here is AppMembersFactory, which casts its seed to
			// PurchaseVideoDialog.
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
		public final AndroidInjector create(Object seedInstance) {
			// A null seed passes the cast and is then rejected by checkNotNull with a
			// NullPointerException, so no injector is built for null either.
			Preconditions.checkNotNull((AccountMasterActivity) seedInstance);
			// This returns a fresh injector on every call. The injector keeps no reference to the
			// seed, because inject is handed the instance again.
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
		public final void inject(Object instance) {
			// inject casts again, so calling it with an object of another type throws
			// ClassCastException before any field is set.
			AccountMasterActivity activity = (AccountMasterActivity) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// intentFactoryProvider is memoized, so this is the same IntentFactory object that
			// every other injector of this component sets.
			activity.intentFactory = intentFactorySource.get();
		}

		private AccountMasterActivityInjector() {}

		AccountMasterActivityInjector(byte b) {
			this();
		}
	}

	final class AccountMasterAutoFactory implements AccountMasterAutoActivitySubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((AccountMasterAutoActivity) seedInstance);
			return new AccountMasterAutoInjector((byte) 0);
		}

		private AccountMasterAutoFactory() {}

		AccountMasterAutoFactory(byte b) {
			this();
		}
	}

	final class AccountMasterAutoInjector implements AccountMasterAutoActivitySubcomponent {
		@Override
		public final void inject(Object instance) {
			AccountMasterAutoActivity activity = (AccountMasterAutoActivity) instance;
			Provider<ContactCache> contactLookupSource = DaggerAppComponent.this.contactLookupProvider;

			// This one ContactCache object also goes to AccountMasterCredActivity, CallState,
			// ContactsFragment, the call chooser dialog and the SipUserAgent, so any state it
			// holds is seen by all of them.
			activity.accountDefaults = contactLookupSource.get();
		}

		private AccountMasterAutoInjector() {}

		AccountMasterAutoInjector(byte b) {
			this();
		}
	}

	final class AccountMasterCredFactory implements AccountMasterCredActivitySubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((AccountMasterCredActivity) seedInstance);
			return new AccountMasterCredInjector((byte) 0);
		}

		private AccountMasterCredFactory() {}

		AccountMasterCredFactory(byte b) {
			this();
		}
	}

	final class AccountMasterCredInjector implements AccountMasterCredActivitySubcomponent {
		@Override
		public final void inject(Object instance) {
			AccountMasterCredActivity activity = (AccountMasterCredActivity) instance;
			Provider<ContactCache> contactLookupSource = DaggerAppComponent.this.contactLookupProvider;

			// This is the same ContactCache object that AccountMasterAutoActivity receives.
			activity.accountDefaults = contactLookupSource.get();
		}

		private AccountMasterCredInjector() {}

		AccountMasterCredInjector(byte b) {
			this();
		}
	}

	/**
	 * Serves CallActivity and builds CallActivityInjector.
	 */
	final class CallActivityFactory implements CallActivitySubcomponent.Factory {
		private CallActivityFactory() {}

		CallActivityFactory(byte b) {
			this();
		}

		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((CallActivity) seedInstance);
			return new CallActivityInjector((byte) 0);
		}
	}

	/**
	 * Fills CallActivity. The RegistrationListener is built here rather than taken from a
	 * provider, so each activity gets its own instance.
	 */
	final class CallActivityInjector implements CallActivitySubcomponent {
		@Override
		public final void inject(Object instance) {
			CallActivity activity = (CallActivity) instance;
			Provider<IntentFactory> storageSource = DaggerAppComponent.this.intentFactoryProvider;

			// storage gets the shared IntentFactory, and the listener below gets this very same
			// object as its intentFactory.
			activity.storage = storageSource.get();
			// The listener is built with a plain constructor and then filled field by field, so
			// its fields stay null until the assignments below run.
			RegistrationListener listener = new RegistrationListener();
			Provider<Context> contextSource = DaggerAppComponent.this.contextProvider;

			listener.context = contextSource.get();
			Provider<IntentFactory> listenerIntentSource = DaggerAppComponent.this.intentFactoryProvider;

			listener.intentFactory = listenerIntentSource.get();
			Provider<NotificationManager> notificationSource = DaggerAppComponent.this.notificationManagerProvider;

			// context, intentFactory and notificationManager come from memoized providers. Every
			// listener this component builds is a separate object, but all of them hold the same
			// three objects.
			listener.notificationManager = notificationSource.get();

			activity.registrationListener = listener;
			// createConfig makes a new ReadinessChecker on each call, so this checker is not
			// shared with any other injected object.
			ReadinessChecker checker =
					DaggerAppComponent.this.createConfig();

			activity.readinessChecker = checker;
			Provider<AdFreeGate> adFreeGateSource = DaggerAppComponent.this.telephonyProvider;

			// This is the one AdFreeGate of this component; PreferencesFragment, MainActivity and
			// the incoming and outgoing call screens get the same object.
			activity.adFreeGate = adFreeGateSource.get();
			Provider<VideoPurchaseGate> videoGateSource = DaggerAppComponent.this.configProvider;

			// This is the same VideoPurchaseGate object that createConfig placed in the checker's
			// settings just above.
			activity.videoPurchaseGate = videoGateSource.get();
		}

		private CallActivityInjector() {}

		CallActivityInjector(byte b) {
			this();
		}
	}

	/**
	 * Makes injectors for PurchaseVideoDialog; appMembersInjectorFactoryProvider is the provider
	 * that returns this factory.
	 */
	final class AppMembersFactory implements PurchaseVideoDialogSubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((PurchaseVideoDialog) seedInstance);
			return new AppMembersInjector((byte) 0);
		}

		private AppMembersFactory() {}

		AppMembersFactory(byte b) {
			this();
		}
	}

	final class AppMembersInjector implements PurchaseVideoDialogSubcomponent {
		@Override
		public final void inject(Object instance) {
			PurchaseVideoDialog dialog = (PurchaseVideoDialog) instance;
			Provider<VideoPurchaseGate> videoGateSource = DaggerAppComponent.this.configProvider;

			// callController receives the component's single VideoPurchaseGate.
			dialog.callController = videoGateSource.get();
		}

		private AppMembersInjector() {}

		AppMembersInjector(byte b) {
			this();
		}
	}

	final class PreferencesFragmentFactory implements PreferencesFragmentSubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((PreferencesFragment) seedInstance);
			return new PreferencesFragmentInjector((byte) 0);
		}

		private PreferencesFragmentFactory() {}

		PreferencesFragmentFactory(byte b) {
			this();
		}
	}

	final class PreferencesFragmentInjector implements PreferencesFragmentSubcomponent {
		@Override
		public final void inject(Object instance) {
			PreferencesFragment fragment = (PreferencesFragment) instance;
			Provider<AdFreeGate> adFreeGateSource = DaggerAppComponent.this.telephonyProvider;

			// noAdsController and videoController get the same two gate objects that CallActivity,
			// MainActivity and the call screens hold, so state kept in either gate is shared with
			// those classes.
			fragment.noAdsController = adFreeGateSource.get();
			Provider<VideoPurchaseGate> videoGateSource = DaggerAppComponent.this.configProvider;

			fragment.videoController = videoGateSource.get();
		}

		private PreferencesFragmentInjector() {}

		PreferencesFragmentInjector(byte b) {
			this();
		}
	}

	final class CallStateFactory implements CallStateSubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((CallState) seedInstance);
			return new CallStateInjector((byte) 0);
		}

		private CallStateFactory() {}

		CallStateFactory(byte b) {
			this();
		}
	}

	final class CallStateInjector implements CallStateSubcomponent {
		@Override
		public final void inject(Object instance) {
			CallState callState = (CallState) instance;
			Provider<ContactCache> contactLookupSource = DaggerAppComponent.this.contactLookupProvider;

			// CallState gets the shared ContactCache and IntentFactory plus a ReadinessChecker of
			// its own. That checker's settings are still the shared VideoPurchaseGate.
			callState.contactLookup = contactLookupSource.get();
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			callState.intentFactory = intentFactorySource.get();
			ReadinessChecker checker =
					DaggerAppComponent.this.createConfig();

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
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((ContactsChooser) seedInstance);
			return new ContactsChooserInjector((byte) 0);
		}
	}

	final class ContactsChooserInjector implements ContactsChooserSubcomponent {
		@Override
		public final void inject(Object instance) {
			ContactsChooser chooser = (ContactsChooser) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// ContactsChooser needs only the shared IntentFactory.
			chooser.intentFactory = intentFactorySource.get();
		}

		private ContactsChooserInjector() {}

		ContactsChooserInjector(byte b) {
			this();
		}
	}

	final class ContactsFragmentFactory implements ContactsFragmentSubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((ContactsFragment) seedInstance);
			return new ContactsFragmentInjector((byte) 0);
		}

		private ContactsFragmentFactory() {}

		ContactsFragmentFactory(byte b) {
			this();
		}
	}

	final class ContactsFragmentInjector implements ContactsFragmentSubcomponent {
		@Override
		public final void inject(Object instance) {
			ContactsFragment fragment = (ContactsFragment) instance;
			Provider<ContactCache> contactLookupSource = DaggerAppComponent.this.contactLookupProvider;

			// contactsSource is the component's single ContactCache, the same object that is set
			// on CallState and on the SipUserAgent.
			fragment.contactsSource = contactLookupSource.get();
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			fragment.intentFactory = intentFactorySource.get();
		}

		private ContactsFragmentInjector() {}

		ContactsFragmentInjector(byte b) {
			this();
		}
	}

	final class CallChooserDialogFactory implements CallChooserDialogSubcomponent.Factory {
		private CallChooserDialogFactory() {}

		CallChooserDialogFactory(byte b) {
			this();
		}

		@Override
		public final AndroidInjector create(Object seedInstance) {
			// The seed must be the nested ContactsAdapter.CallChooserDialog type, which matches
			// the key used for this factory in the injector map.
			Preconditions.checkNotNull((ContactsAdapter.CallChooserDialog) seedInstance);
			return new CallChooserDialogInjector((byte) 0);
		}
	}

	final class CallChooserDialogInjector implements CallChooserDialogSubcomponent {
		@Override
		public final void inject(Object instance) {
			ContactsAdapter.CallChooserDialog dialog = (ContactsAdapter.CallChooserDialog) instance;
			Provider<ContactCache> contactLookupSource = DaggerAppComponent.this.contactLookupProvider;

			// The dialog gets the shared ContactCache, and its capabilities field gets a new
			// ReadinessChecker.
			dialog.contactCache = contactLookupSource.get();
			ReadinessChecker checker =
				DaggerAppComponent.this.createConfig();

			dialog.capabilities = checker;
		}

		private CallChooserDialogInjector() {}

		CallChooserDialogInjector(byte b) {
			this();
		}
	}

	final class DialerFactory implements DialerSubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((Dialer) seedInstance);
			return new DialerInjector((byte) 0);
		}

		private DialerFactory() {}

		DialerFactory(byte b) {
			this();
		}
	}

	final class DialerInjector implements DialerSubcomponent {
		@Override
		public final void inject(Object instance) {
			Dialer dialer = (Dialer) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// Dialer gets the shared IntentFactory, a new ReadinessChecker and the shared
			// VideoPurchaseGate, which is also that checker's settings.
			dialer.intentFactory = intentFactorySource.get();
			ReadinessChecker checker =
					DaggerAppComponent.this.createConfig();

			dialer.readinessChecker = checker;
			Provider<VideoPurchaseGate> videoGateSource = DaggerAppComponent.this.configProvider;

			dialer.videoPurchaseGate = videoGateSource.get();
		}

		private DialerInjector() {}

		DialerInjector(byte b) {
			this();
		}
	}

	final class IngoingCallActivityFactory
			implements IngoingCallActivitySubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((IngoingCallActivity) seedInstance);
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
		public final void inject(Object instance) {
			IngoingCallActivity activity = (IngoingCallActivity) instance;
			Provider<IntentFactory> storageSource = DaggerAppComponent.this.intentFactoryProvider;

			activity.storage = storageSource.get();
			RegistrationListener listener = new RegistrationListener();
			Provider<Context> contextSource = DaggerAppComponent.this.contextProvider;

			listener.context = contextSource.get();
			Provider<IntentFactory> listenerIntentSource = DaggerAppComponent.this.intentFactoryProvider;

			listener.intentFactory = listenerIntentSource.get();
			Provider<NotificationManager> notificationSource = DaggerAppComponent.this.notificationManagerProvider;

			listener.notificationManager = notificationSource.get();

			activity.registrationListener = listener;
			ReadinessChecker checker =
					DaggerAppComponent.this.createConfig();

			activity.readinessChecker = checker;
			Provider<AdFreeGate> adFreeGateSource = DaggerAppComponent.this.telephonyProvider;

			activity.adFreeGate = adFreeGateSource.get();
			Provider<VideoPurchaseGate> videoGateSource = DaggerAppComponent.this.configProvider;

			activity.videoPurchaseGate = videoGateSource.get();

			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// intentFactory ends up the same object as storage, since both come from the memoized
			// intentFactoryProvider.
			activity.intentFactory = intentFactorySource.get();
			// This is a separate listener, so registrationListener and sipCallManager never refer
			// to the same object.
			RegistrationListener callListener = new RegistrationListener();
			Provider<Context> callContextSource = DaggerAppComponent.this.contextProvider;

			callListener.context = callContextSource.get();
			Provider<IntentFactory> callIntentSource = DaggerAppComponent.this.intentFactoryProvider;

			callListener.intentFactory = callIntentSource.get();
			Provider<NotificationManager> callNotificationSource = DaggerAppComponent.this.notificationManagerProvider;

			callListener.notificationManager = callNotificationSource.get();

			// sipCallManager and registrationListener are different listener objects, but they
			// hold the same Context, IntentFactory and NotificationManager.
			activity.sipCallManager = callListener;
		}

		private IngoingCallActivityInjector() {}

		IngoingCallActivityInjector(byte b) {
			this();
		}
	}

	final class LicenseActivityFactory implements LicenseActivitySubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((LicenseActivity) seedInstance);
			return new LicenseActivityInjector((byte) 0);
		}

		private LicenseActivityFactory() {}

		LicenseActivityFactory(byte b) {
			this();
		}
	}

	final class LicenseActivityInjector implements LicenseActivitySubcomponent {
		@Override
		public final void inject(Object instance) {
			LicenseActivity activity = (LicenseActivity) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// Only intentProvider is set; LicenseActivity gets no checker and no gates.
			activity.intentProvider = intentFactorySource.get();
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
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((MainActivity) seedInstance);
			return new MainActivityInjector((byte) 0);
		}
	}

	final class MainActivityInjector implements MainActivitySubcomponent {
		@Override
		public final void inject(Object instance) {
			MainActivity activity = (MainActivity) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			activity.intentFactory = intentFactorySource.get();
			ReadinessChecker checker =
					DaggerAppComponent.this.createConfig();

			activity.readinessChecker = checker;
			Provider<AdFreeGate> adFreeGateSource = DaggerAppComponent.this.telephonyProvider;

			// MainActivity's adsDisabled and videoPurchased fields receive the shared AdFreeGate
			// and VideoPurchaseGate.
			activity.adsDisabled = adFreeGateSource.get();
			Provider<VideoPurchaseGate> videoGateSource = DaggerAppComponent.this.configProvider;

			activity.videoPurchased = videoGateSource.get();
		}

		private MainActivityInjector() {}

		MainActivityInjector(byte b) {
			this();
		}
	}

	final class OutgoingCallActivityFactory
			implements OutgoingCallActivitySubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			// VoiceMailActivity seeds come here too. The cast to OutgoingCallActivity accepts them
			// as the subclass, so both classes are filled by the same injector code.
			Preconditions.checkNotNull((OutgoingCallActivity) seedInstance);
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
		public final void inject(Object instance) {
			OutgoingCallActivity activity = (OutgoingCallActivity) instance;
			Provider<IntentFactory> storageSource = DaggerAppComponent.this.intentFactoryProvider;

			activity.storage = storageSource.get();
			RegistrationListener listener = new RegistrationListener();
			Provider<Context> contextSource = DaggerAppComponent.this.contextProvider;

			listener.context = contextSource.get();
			Provider<IntentFactory> listenerIntentSource = DaggerAppComponent.this.intentFactoryProvider;

			listener.intentFactory = listenerIntentSource.get();
			Provider<NotificationManager> notificationSource = DaggerAppComponent.this.notificationManagerProvider;

			listener.notificationManager = notificationSource.get();

			activity.registrationListener = listener;
			ReadinessChecker checker =
					DaggerAppComponent.this.createConfig();

			activity.readinessChecker = checker;
			Provider<AdFreeGate> adFreeGateSource = DaggerAppComponent.this.telephonyProvider;

			activity.adFreeGate = adFreeGateSource.get();
			Provider<VideoPurchaseGate> videoGateSource = DaggerAppComponent.this.configProvider;

			activity.videoPurchaseGate = videoGateSource.get();

			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			activity.intentFactory = intentFactorySource.get();
			// This is a separate listener, so registrationListener and sipCallManager never refer
			// to the same object.
			RegistrationListener callListener = new RegistrationListener();
			Provider<Context> callContextSource = DaggerAppComponent.this.contextProvider;

			callListener.context = callContextSource.get();
			Provider<IntentFactory> callIntentSource = DaggerAppComponent.this.intentFactoryProvider;

			callListener.intentFactory = callIntentSource.get();
			Provider<NotificationManager> callNotificationSource = DaggerAppComponent.this.notificationManagerProvider;

			callListener.notificationManager = callNotificationSource.get();

			// As in the incoming-call injector, sipCallManager is a second listener that shares
			// the first one's Context, IntentFactory and NotificationManager.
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
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((PreferencesActivity) seedInstance);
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
		public final void inject(Object instance) {
			PreferencesActivity activity = (PreferencesActivity) instance;
			Provider<VideoPurchaseGate> videoGateSource = DaggerAppComponent.this.configProvider;

			// videoState is the component's single VideoPurchaseGate.
			activity.videoState = videoGateSource.get();
		}

		private PreferencesActivityInjector() {}

		PreferencesActivityInjector(byte b) {
			this();
		}
	}

	final class RedirectToPhoneDialogFactory implements RedirectToPhoneDialogSubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((RedirectToPhoneDialog) seedInstance);
			return new RedirectToPhoneDialogInjector((byte) 0);
		}

		private RedirectToPhoneDialogFactory() {}

		RedirectToPhoneDialogFactory(byte b) {
			this();
		}
	}

	final class RedirectToPhoneDialogInjector implements RedirectToPhoneDialogSubcomponent {
		@Override
		public final void inject(Object instance) {
			RedirectToPhoneDialog dialog = (RedirectToPhoneDialog) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// router receives the shared IntentFactory.
			dialog.router = intentFactorySource.get();
		}

		private RedirectToPhoneDialogInjector() {}

		RedirectToPhoneDialogInjector(byte b) {
			this();
		}
	}

	final class SetupActivityFactory implements SetupActivitySubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((SetupActivity) seedInstance);
			return new SetupActivityInjector((byte) 0);
		}

		private SetupActivityFactory() {}

		SetupActivityFactory(byte b) {
			this();
		}
	}

	final class SetupActivityInjector implements SetupActivitySubcomponent {
		@Override
		public final void inject(Object instance) {
			SetupActivity activity = (SetupActivity) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// SetupActivity gets only the shared IntentFactory, stored in intentProvider.
			activity.intentProvider = intentFactorySource.get();
		}

		private SetupActivityInjector() {}

		SetupActivityInjector(byte b) {
			this();
		}
	}

	final class SipServiceFactory implements SipServiceSubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((SipService) seedInstance);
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
			Provider<Context> contextSource = DaggerAppComponent.this.contextProvider;

			listener.context = contextSource.get();
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			listener.intentFactory = intentFactorySource.get();
			Provider<NotificationManager> notificationSource = DaggerAppComponent.this.notificationManagerProvider;

			listener.notificationManager = notificationSource.get();
			return listener;
		}

		@Override
		public final void inject(Object instance) {
			SipService service = (SipService) instance;
			// Service and agent each get their own listener from createRegistrationListener. Both
			// listeners hold the same Context, IntentFactory and NotificationManager, because each
			// of those providers is memoized.
			RegistrationListener listener = createRegistrationListener();

			service.registrationListener = listener;
			// The agent is built with a plain constructor, so its six injected fields stay null
			// until they are set in the lines below.
			SipUserAgent agent = new SipUserAgent();
			Provider<AlarmManager> alarmSource = DaggerAppComponent.this.alarmManagerProvider;

			// This is the only use of alarmManagerProvider in this component.
			agent.alarmManager = alarmSource.get();
			Provider<ContactCache> contactLookupSource = DaggerAppComponent.this.contactLookupProvider;

			// settings is the shared ContactCache, the same object the contact screens and
			// CallState receive.
			agent.settings = contactLookupSource.get();
			Provider<Context> contextSource = DaggerAppComponent.this.contextProvider;

			agent.context = contextSource.get();
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			agent.intentFactory = intentFactorySource.get();
			// Called again rather than reusing listener, so service.registrationListener and
			// agent.registrationListener are distinct objects.
			RegistrationListener agentListener = createRegistrationListener();

			agent.registrationListener = agentListener;
			ReadinessChecker checker =
					DaggerAppComponent.this.createConfig();

			// sipConfig is a new ReadinessChecker, separate from the ones given to activities, but
			// it has the same VideoPurchaseGate as its settings.
			agent.sipConfig = checker;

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
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((StartupActivity) seedInstance);
			return new StartupActivityInjector((byte) 0);
		}

		private StartupActivityFactory() {}

		StartupActivityFactory(byte b) {
			this();
		}
	}

	final class StartupActivityInjector implements StartupActivitySubcomponent {
		@Override
		public final void inject(Object instance) {
			StartupActivity activity = (StartupActivity) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// StartupActivity gets only the shared IntentFactory.
			activity.intentFactory = intentFactorySource.get();
		}

		private StartupActivityInjector() {	}

		StartupActivityInjector(byte b) {
			this();
		}
	}

	final class VideoCallFactory implements VideoCallSubcomponent.Factory {
		@Override
		public final AndroidInjector create(Object seedInstance) {
			Preconditions.checkNotNull((VideoCall) seedInstance);
			return new VideoCallInjector((byte) 0);
		}

		private VideoCallFactory() {}

		VideoCallFactory(byte b) {
			this();
		}
	}

	final class VideoCallInjector implements VideoCallSubcomponent {
		@Override
		public final void inject(Object instance) {
			VideoCall videoCall = (VideoCall) instance;
			Provider<IntentFactory> intentFactorySource = DaggerAppComponent.this.intentFactoryProvider;

			// VideoCall.onCreate calls AndroidInjection.inject before it uses intentProvider, so
			// this assignment is done before toOutgoingCall is called on it.
			videoCall.intentProvider = intentFactorySource.get();
		}

		private VideoCallInjector() {	}

		VideoCallInjector(byte b) {
			this();
		}
	}

	/**
	 * Provider fields, set once in the constructor and read by every injector. configProvider
	 * yields VideoPurchaseGate and telephonyProvider yields AdFreeGate.
	 */
	Provider<VideoPurchaseGate> configProvider;

	/**
	 * This is the one Context of this component, memoized from ContextModule. ContactCacheProvider
	 * and every RegistrationListener and SipUserAgent built here read it.
	 */
	Provider<Context> contextProvider;

	/**
	 * This is the one IntentFactory, built from StorageModule and contextProvider on first use;
	 * most of the injectors set it.
	 */
	Provider<IntentFactory> intentFactoryProvider;

	/**
	 * Read by six injectors: the AccountMasterAutoActivity and AccountMasterCredActivity ones,
	 * CallState, ContactsFragment, the call chooser dialog and SipService.
	 */
	Provider<ContactCache> contactLookupProvider;

	/**
	 * Read only when a RegistrationListener is filled.
	 */
	Provider<NotificationManager> notificationManagerProvider;

	/**
	 * Read by the CallActivity, incoming call, outgoing call, MainActivity and PreferencesFragment
	 * injectors.
	 */
	Provider<AdFreeGate> telephonyProvider;

	/**
	 * Read only by SipServiceInjector.
	 */
	Provider<AlarmManager> alarmManagerProvider;

	/**
	 * Reachable only through the public byte constructor. The modules go into the provider
	 * objects, and StorageModule and ServiceModule carry no state.
	 */
	private DaggerAppComponent(ClientModule clientModule, ContextModule contextModule, StorageModule storageModule,
			ServiceModule serviceModule) {
		// configProvider is set first. createConfig reads it, so it must exist before any
		// injection.
		VideoPurchaseGateProvider videoGateFactory = new VideoPurchaseGateProvider(serviceModule);
		// DoubleCheck makes the gate a lazy singleton of this component: VideoPurchaseGateProvider
		// runs on the first get(), and every later get() returns that object. For example, a
		// Dialer injection calls configProvider.get() twice, once inside createConfig and once for
		// videoPurchaseGate, and gets the same object both times, as does every later injection.
		configProvider = DoubleCheck.provider(videoGateFactory);

		// Order matters here. IntentFactoryProvider and ContactCacheProvider receive the current value
		// of contextProvider, so if this assignment moved after them they would receive null.
		ContextProvider contextFactory = new ContextProvider(contextModule);
		// The provider is wrapped before it is passed on, so each contextProvider.get() made by
		// ContactCacheProvider returns this one memoized Context.
		contextProvider = DoubleCheck.provider(contextFactory);

		IntentFactoryProvider storageFactory = new IntentFactoryProvider(storageModule, contextProvider);
		// storageModule is never null here, because build() creates a StorageModule when the
		// builder had none.
		intentFactoryProvider = DoubleCheck.provider(storageFactory);

		ContactCacheProvider contactLookupFactory = new ContactCacheProvider(clientModule, contextProvider);
		// ContactCacheProvider.get builds a new ContactCache on every call, but wrapped in
		// DoubleCheck it runs at most once per component. The first injector that reads
		// contactLookupProvider triggers it, and all six readers then receive that one object.
		contactLookupProvider = DoubleCheck.provider(contactLookupFactory);

		// The notification and alarm managers come from contextModule directly, not through
		// contextProvider.
		NotificationManagerProvider notificationFactory = new NotificationManagerProvider(contextModule);
		// Like the other providers, this one makes its object on first use, here the first time a
		// listener is filled, not during construction.
		notificationManagerProvider = DoubleCheck.provider(notificationFactory);

		AdFreeGateProvider adFreeGateFactory = new AdFreeGateProvider(serviceModule);
		// Built from serviceModule like configProvider, and memoized the same way.
		telephonyProvider = DoubleCheck.provider(adFreeGateFactory);

		AlarmManagerProvider alarmFactory = new AlarmManagerProvider(contextModule);
		// The constructor calls get() on none of these providers; DoubleCheck defers each object
		// until its first request.
		alarmManagerProvider = DoubleCheck.provider(alarmFactory);
	}

	/**
	 * Public entry point. The byte is ignored.
	 */
	public DaggerAppComponent(ClientModule clientModule, ContextModule contextModule, StorageModule storageModule,
			ServiceModule serviceModule, byte b) {
		// build() supplies a default ClientModule, StorageModule and ServiceModule before calling
		// this, and the byte only selects this overload.
		this(clientModule, contextModule, storageModule, serviceModule);
	}

	/**
	 * Returns a new ReadinessChecker on every call, with settings taken from configProvider. Each
	 * caller keeps its own checker.
	 */
	final ReadinessChecker createConfig() {
		// The checker is built with a plain constructor, and settings is taken from the memoized
		// configProvider. So every checker built here is a separate object, yet all of them share
		// one VideoPurchaseGate.
		ReadinessChecker checker = new ReadinessChecker();
		Provider<VideoPurchaseGate> videoGateSource = configProvider;

		checker.settings = videoGateSource.get();
		return checker;
	}

	/**
	 * Installs the injector that the registered classes use, then fills the App's own fields. It
	 * relies on every provider field having been set by the constructor.
	 */
	@Override
	public final void inject(App app) {
		// Maps twenty-two classes, each to its factory provider. A new injectable class needs both
		// an entry here and a factory provider field.
		MapBuilder injectorFactories = MapBuilder.newMapBuilder(22).put(AccountMasterActivity.class, accountMasterActivityFactoryProvider)
				.put(AccountMasterAutoActivity.class, accountMasterAutoActivityFactoryProvider)
				.put(AccountMasterCredActivity.class, accountMasterCredActivityFactoryProvider)
				.put(CallActivity.class, callActivityFactoryProvider)
				.put(ContactsChooser.class, contactsChooserFactoryProvider)
				.put(ContactsFragment.class, contactsFragmentFactoryProvider)
				.put(ContactsAdapter.CallChooserDialog.class, callChooserDialogFactoryProvider)
				.put(Dialer.class, dialerFactoryProvider)
				.put(CallState.class, callStateFactoryProvider)
				.put(IngoingCallActivity.class, ingoingCallFactoryProvider)
				.put(LicenseActivity.class, licenseFactoryProvider)
				.put(MainActivity.class, mainFactoryProvider)
				.put(OutgoingCallActivity.class, outgoingCallFactoryProvider)
				// VoiceMailActivity is an OutgoingCallActivity with the same fields to fill.
				.put(VoiceMailActivity.class, outgoingCallFactoryProvider)
				.put(RedirectToPhoneDialog.class, redirectToPhoneDialogFactoryProvider)
				.put(SipService.class, sipServiceFactoryProvider)
				.put(SetupActivity.class, setupFactoryProvider)
				.put(StartupActivity.class, startupFactoryProvider)
				.put(VideoCall.class, videoCallFactoryProvider)
				.put(PreferencesActivity.class, preferencesFactoryProvider)
				.put(PreferencesFragment.class, preferencesFragmentFactoryProvider)
				.put(PurchaseVideoDialog.class, appMembersInjectorFactoryProvider);
		// injector factories are keyed by class only; the string-keyed map stays empty
		Map classKeyFactories = injectorFactories.build();
		Map stringKeyFactories = Collections.emptyMap();
		// newInstance builds the dispatcher from the two maps. From then on, an instance injected
		// through app.injector is looked up by its class in classKeyFactories. The matching
		// provider's get() makes a new factory, whose create(instance) makes a new injector, whose
		// inject(instance) fills the fields. Each injection therefore makes one factory and one
		// injector, while the objects placed in the fields come from the shared providers.
		app.injector = DispatchingAndroidInjector_Factory.newInstance(classKeyFactories, stringKeyFactories);

		// The App gets its own checker, separate from those given to activities.
		ReadinessChecker checker = createConfig();
		app.videoSettings = checker;

		Provider<VideoPurchaseGate> videoGateSource = configProvider;
		// Comes from the same source that createConfig uses for checker.settings.
		app.liveFlag = videoGateSource.get();
	}

	/**
	 * Holds the four modules in public fields that callers set directly. The constructor sets none
	 * of them, so each stays null until assigned.
	 */
	public static final class Builder {
		/**
		 * Setting these fields directly is the only way to supply a client, storage or service
		 * module, since no setter exists for them; build() replaces any that are still null with a
		 * new default.
		 */
		public ClientModule clientModule;

		public ContextModule contextModule;
		public StorageModule storageModule;
		public ServiceModule serviceModule;
		private Builder() {}

		public Builder(byte b) {
			this();
		}

		/**
		 * Rejects null with checkNotNull. Assigning the public contextModule field directly skips
		 * that check, but build() still fails on a null context module.
		 */
		public Builder contextModule(ContextModule contextModule) {
			this.contextModule = Preconditions.checkNotNull(contextModule);
			return this;
		}

		/**
		 * The stateless modules are made here when unset; the context module must have been given.
		 */
		public DaggerAppComponent build() {
			// Throws IllegalStateException when contextModule is null, since build() has no
			// default ContextModule to fall back on.
			Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
			// Each call returns a new component with fresh DoubleCheck providers, so objects
			// memoized in one component are not reused by another.
			return new DaggerAppComponent(clientModule != null ? clientModule : new ClientModule(), contextModule,
					storageModule != null ? storageModule : new StorageModule(),
					serviceModule != null ? serviceModule : new ServiceModule(), (byte) 0);
		}
	}

	public static Builder builder() {
		// Goes through the byte constructor because the no-argument constructor is private.
		return new Builder((byte) 0);
	}

	// The subcomponent types of the classes registered above: each injector fills one class and
	// each factory makes an injector for one instance.
	interface AccountMasterActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	/**
	 * These interfaces extend the raw AndroidInjector and AndroidInjector.Factory types, which is
	 * why the injectors' inject and the factories' create methods above take a plain Object.
	 */
	interface AccountMasterAutoActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface AccountMasterCredActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface CallActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface ContactsChooserSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface ContactsFragmentSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface CallChooserDialogSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface DialerSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface CallStateSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface IngoingCallActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface LicenseActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface MainActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	/**
	 * One factory provider serves both OutgoingCallActivity and VoiceMailActivity through this
	 * subcomponent.
	 */
	interface OutgoingCallActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface RedirectToPhoneDialogSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface SipServiceSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface SetupActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface StartupActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface VideoCallSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface PreferencesActivitySubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	interface PreferencesFragmentSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
	/**
	 * Implemented by AppMembersInjector, with its Factory implemented by AppMembersFactory, both
	 * for PurchaseVideoDialog.
	 */
	interface PurchaseVideoDialogSubcomponent extends AndroidInjector { interface Factory extends AndroidInjector.Factory {} }
}

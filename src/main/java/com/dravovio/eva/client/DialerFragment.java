/*
 * Wires the dial pad's buttons and digit field into one flow: every key press goes through
 * keyPressed, which plays a local DTMF tone and then replays the key into the EditText, whose text
 * changes drive button states and text size. onAttach injects intentFactory, readinessChecker and
 * videoPurchaseGate before onCreateView reads them. onCreateView registers a preference listener
 * that onDestroyView removes, and it starts a background read of the last outgoing call. onResume
 * creates the shared ToneGenerator and re-reads the voicemail number and tone setting, and onPause
 * releases the generator, so tones play only while resumed.
 */
package com.dravovio.eva.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dravovio.eva.client.video.ReadinessChecker;
import com.dravovio.eva.sipphone.R;

import dagger.android.support.AndroidSupportInjection;

/**
 * Dial pad screen. It collects digits, plays local DTMF feedback and launches outgoing calls or
 * voicemail through app-specific intent actions. The live tab is its subclass Dialer, which the
 * injector fills.
 */
public class DialerFragment extends Fragment implements TextWatcher, View.OnClickListener, 
		View.OnKeyListener, View.OnLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG_LOG = DialerFragment.class.getSimpleName();

	/**
	 * Keeps its title and message resource IDs in the arguments bundle, and 0 means that part is
	 * left out of the dialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		
	    private static final String ARG_TITLE_RES_ID = "argTitleResId";
	    private static final String ARG_MESSAGE_RES_ID = "argMessageResId";
		
		private int mTitleResId;
		private int mMessageResId;
		
	    /**
	     * Message-only variant; the 0 title makes onCreateDialog omit the title.
	     */
	    public static ErrorDialogFragment newInstance(int messageResId) {
	    	return ErrorDialogFragment.newInstance(0, messageResId);
	    }
	    
		public static ErrorDialogFragment newInstance(int titleResId, int messageResId) {
			ErrorDialogFragment fragment = new ErrorDialogFragment();

			Bundle args = new Bundle();
			args.putInt(ARG_TITLE_RES_ID, titleResId);
			args.putInt(ARG_MESSAGE_RES_ID, messageResId);
			
			fragment.setArguments(args);
			return fragment;
		}
	    
	    public ErrorDialogFragment() {
	    	// Required empty public constructor
	    }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Read from the arguments rather than constructor fields because the framework
			// recreates the fragment through the empty constructor and restores only its
			// arguments.
			mTitleResId = getArguments().getInt(ARG_TITLE_RES_ID);
			mMessageResId = getArguments().getInt(ARG_MESSAGE_RES_ID);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			if (mTitleResId != 0) {
				builder.setTitle(mTitleResId);
			}
			
			if (mMessageResId != 0) {
				builder.setMessage(mMessageResId);
			}
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
	                ErrorDialogFragment.this.dismiss();
				}
			});
			
			return builder.create();
		}
	}

	/**
	 * Every create, use and release of mToneGenerator runs under this lock so a tone never starts
	 * on a released generator.
	 */
	private final Object mToneGeneratorLock = new Object();
	private EditText mDigits;
	private ImageButton mDialAudioButton;
	private ImageButton mDialVideoButton;
	private ImageButton mDeleteButton;
	/**
	 * Set on each dial and by the call-log thread in onCreateView; when it is empty and the field
	 * is empty, both dial buttons are disabled.
	 */
	private String mLastNumberDialed;
	/**
	 * Refreshed in onResume and whenever the voicemail preference changes.
	 */
	private String mVoiceMail;
	private ToneGenerator mToneGenerator;
	/**
	 * Mirrors the system "DTMF tone when dialing" setting as read in onResume.
	 */
	private boolean mToneEnabled;
	/**
	 * Set by the injector in onAttach, so they are non-null by the time onCreateView and the click
	 * handlers use them.
	 */
	public IntentFactory intentFactory;
	public ReadinessChecker readinessChecker;
	public VideoPurchaseGate videoPurchaseGate;

    /**
     * In airplane mode it shows an error dialog instead of launching the voicemail intent with a
     * voicemail: URI.
     */
    private void callVoiceMail() {

		if (!isAirplaneMode()) {

			Intent intent = intentFactory.createVoiceMailIntent()
				.setData(Uri.fromParts("voicemail", mVoiceMail, null));
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);

		} else {

	        DialogFragment dialog = ErrorDialogFragment.newInstance(
	            R.string.voicemail_is_not_available_in_airplane_dialog);
	        
	        dialog.show(getFragmentManager(), "voicemail_is_not_available_in_airplane");
		}
    }

    /**
     * With an empty field the first press only fills in the last dialed number. For example, with
     * "1001" remembered, one press shows "1001" selected and a second press launches sip:1001.
     */
    private void dialButtonPressed(boolean isVideo) {
        if (mDigits.length() == 0) {
            recallLastNumberDialed();
        } else {

        	String number = mDigits.getText().toString();
        	
        	if (!TextUtils.isEmpty(number)) {
	            mLastNumberDialed = number;
	            Uri uri = Uri.fromParts("sip", number, null);
	            
	            Intent intent = intentFactory.createOutgoingCallIntent().setData(uri);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            
	            if (isVideo) {
	            	// The extra is set only for video, so receivers treat a missing VIDEO extra as
	            	// an audio call.
	            	intent.putExtra(Extras.VIDEO, true);
	            }
	            
	            startActivity(intent);
	            
	            // Selecting the whole number lets the next typed digit replace it, while a
	            // repeated press dials it again.
	            mDigits.selectAll();
        	}
        }
    }

    /**
     * Reads Settings.Global from API 17 and Settings.System before it; a missing setting defaults
     * to 0, meaning airplane mode is off.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isAirplaneMode() {

    	boolean isOn = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isOn = Settings.Global.getInt(getActivity().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            isOn = Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        return isOn;
    }

	/**
	 * Digits, star and pound play their DTMF tone; other codes such as DEL and PLUS play nothing.
	 * Every code is then sent as a synthetic ACTION_DOWN to the EditText, so it inserts or deletes
	 * at the caret as for a hardware key.
	 */
	private void keyPressed(int keyCode) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_0: {
                playTone(ToneGenerator.TONE_DTMF_0);
                break;
            }
            case KeyEvent.KEYCODE_1: {
                playTone(ToneGenerator.TONE_DTMF_1);
                break;
            }
            case KeyEvent.KEYCODE_2: {
                playTone(ToneGenerator.TONE_DTMF_2);
                break;
            }
            case KeyEvent.KEYCODE_3: {
                playTone(ToneGenerator.TONE_DTMF_3);
                break;
            }
            case KeyEvent.KEYCODE_4: {
                playTone(ToneGenerator.TONE_DTMF_4);
                break;
            }
            case KeyEvent.KEYCODE_5: {
                playTone(ToneGenerator.TONE_DTMF_5);
                break;
            }
            case KeyEvent.KEYCODE_6: {
                playTone(ToneGenerator.TONE_DTMF_6);
                break;
            }
            case KeyEvent.KEYCODE_7: {
                playTone(ToneGenerator.TONE_DTMF_7);
                break;
            }
            case KeyEvent.KEYCODE_8: {
                playTone(ToneGenerator.TONE_DTMF_8);
                break;
            }
            case KeyEvent.KEYCODE_9: {
                playTone(ToneGenerator.TONE_DTMF_9);
                break;
            }
            case KeyEvent.KEYCODE_STAR: {
                playTone(ToneGenerator.TONE_DTMF_S);
                break;
            }
            case KeyEvent.KEYCODE_POUND: {
                playTone(ToneGenerator.TONE_DTMF_P);
                break;
            }
            default: {
            	break;
            }
        }
        
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDigits.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Shows the caret again only when there is text, since afterTextChanged hides it once
			// the caret sits at the end.
			case R.id.digits_edit: {
                if (mDigits.length() != 0) {
                    mDigits.setCursorVisible(true);
                }
				break;
			}
            case R.id.dial_audio_button: {
                dialButtonPressed(false);
                break;
            }
            case R.id.dial_video_button: {
                dialButtonPressed(true);
                break;
            }
	        case R.id.delete_button: {
	            keyPressed(KeyEvent.KEYCODE_DEL);
	            break;
	        }
	        case R.id.one_button: {
	            keyPressed(KeyEvent.KEYCODE_1);
	            break;
	        }
	        case R.id.two_button: {
	            keyPressed(KeyEvent.KEYCODE_2);
	            break;
	        }
	        case R.id.three_button: {
	            keyPressed(KeyEvent.KEYCODE_3);
	            break;
	        }
	        case R.id.four_button: {
	            keyPressed(KeyEvent.KEYCODE_4);
	            break;
	        }
	        case R.id.five_button: {
	            keyPressed(KeyEvent.KEYCODE_5);
	            break;
	        }
	        case R.id.six_button: {
	            keyPressed(KeyEvent.KEYCODE_6);
	            break;
	        }
	        case R.id.seven_button: {
	            keyPressed(KeyEvent.KEYCODE_7);
	            break;
	        }
	        case R.id.eight_button: {
	            keyPressed(KeyEvent.KEYCODE_8);
	            break;
	        }
	        case R.id.nine_button: {
	            keyPressed(KeyEvent.KEYCODE_9);
	            break;
	        }
	        case R.id.star_button: {
	            keyPressed(KeyEvent.KEYCODE_STAR);
	            break;
	        }
	        case R.id.zero_button: {
	            keyPressed(KeyEvent.KEYCODE_0);
	            break;
	        }
	        case R.id.pound_button: {
	            keyPressed(KeyEvent.KEYCODE_POUND);
	            break;
	        }
	        default: {
	        	Log.w(TAG_LOG, "Unexpected onClick() event from: " + view);
	        	break;
	        }
		}
	}

	@Override
	public void onAttach(Context context) {
		// Injection comes before super.onAttach so the public fields are filled before any later
		// callback reads them.
		AndroidSupportInjection.inject(this);
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dialer_fragment, container, false);
		
		mDeleteButton = (ImageButton) view.findViewById(R.id.delete_button);
		mDeleteButton.setOnClickListener(this);
		mDeleteButton.setOnLongClickListener(this);
		
        mDialAudioButton = (ImageButton) view.findViewById(R.id.dial_audio_button);
        mDialAudioButton.setOnClickListener(this);
        mDialAudioButton.setOnLongClickListener(this);
        
        mDialVideoButton = (ImageButton) view.findViewById(R.id.dial_video_button);
        mDialVideoButton.setOnClickListener(this);
        mDialVideoButton.setOnLongClickListener(this);
        // Sets the initial visibility, then re-evaluates it whenever the purchase gate emits; the
        // observer is bound to the view lifecycle, so it stops with the view.
        onVideoEnabledChanged();
        videoPurchaseGate.observe(getViewLifecycleOwner(), purchased -> onVideoEnabledChanged());
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Paired with the unregister in onDestroyView so the listener lives exactly as long as the
        // view.
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        int[] buttonIds = new int[] {
        	R.id.one_button, 
        	R.id.two_button, 
        	R.id.three_button, 
        	R.id.four_button, 
        	R.id.five_button, 
        	R.id.six_button, 
        	R.id.seven_button, 
        	R.id.eight_button, 
        	R.id.nine_button, 
        	R.id.star_button, 
        	R.id.zero_button, 
        	R.id.pound_button
        };
        
        for (int buttonId : buttonIds) {
        	view.findViewById(buttonId).setOnClickListener(this);
        }
        
        // Only one (voicemail) and zero ('+') have long-press actions among the digit buttons.
        view.findViewById(R.id.one_button).setOnLongClickListener(this);
        view.findViewById(R.id.zero_button).setOnLongClickListener(this);
        
        mDigits = (EditText) view.findViewById(R.id.digits_edit);
        mDigits.setOnClickListener(this);
        mDigits.setOnKeyListener(this);
        mDigits.setOnLongClickListener(this);
        mDigits.addTextChangedListener(this);
        
		// The call log is read off the UI thread, and only with READ_CALL_LOG granted. Only the
		// button refresh is posted back to it.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// Without READ_CALL_LOG the lookup is skipped; getLastOutgoingCall returns an
				// empty string when there is no outgoing call, which the isEmpty check also
				// covers.
				String lastDialedNumber = ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") != PackageManager.PERMISSION_GRANTED
						? null : CallLog.Calls.getLastOutgoingCall(activity);
				
				if (!TextUtils.isEmpty(lastDialedNumber)) {
					mLastNumberDialed = lastDialedNumber;
					
					activity.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							// Posted to the UI thread because it changes button state.
							setDialButtonsEnabled();
						}
					});
				}
			}
		}).start();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Enter in the digit field dials an audio call and is consumed so it is not inserted as text;
	 * every other key is left to the EditText.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		
		boolean handled = false;
		
		switch (view.getId()) {
			case R.id.digits_edit: {

				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					dialButtonPressed(false);
					handled = true;
				}
				
				break;
			}
			default: {
				break;
			}
		}
		
		return handled;
	}

	/**
	 * Returning true consumes the long press, and false leaves the event to the view's default
	 * handling.
	 */
	@Override
	public boolean onLongClick(View view) {
		
		boolean handled = true;
		
		switch (view.getId()) {
			case R.id.digits_edit: {
                mDigits.setCursorVisible(true);
                handled = false;
                break;
			}
	        case R.id.delete_button: {
	            mDigits.getText().clear();
	            mDeleteButton.setPressed(false);
	            break;
	        }
	        case R.id.one_button: {
	            // Calls voicemail only when the field is empty and a voicemail number is set;
	            // otherwise the long press counts as unhandled.
	            if (mDigits.length() == 0 && !TextUtils.isEmpty(mVoiceMail)) {
	                mDigits.getText().clear();
	                callVoiceMail();
	            } else {
	            	handled = false;
	            }
	            break;
	        }
	        case R.id.zero_button: {
	            // A long press on zero enters '+', with no tone because KEYCODE_PLUS has no case
	            // in keyPressed.
	            keyPressed(KeyEvent.KEYCODE_PLUS);
	            break;
	        }
            case R.id.dial_audio_button:
            case R.id.dial_video_button: {
            	// On an empty field, either dial button recalls the last number; otherwise the
            	// press is left unhandled.
            	if (mDigits.length() == 0) {
                    recallLastNumberDialed();
            	} else {
            		handled = false;
            	}
            	
            	break;
            }
	        default: {
	        	Log.w(TAG_LOG, "Unexpected onLongClick() event from: " + view);
	            handled = false;
	            break;
	        }
		}
		
		return handled;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Keys are matched case-insensitively against the resource strings; changes to other keys
		// are ignored.
		if (key.equalsIgnoreCase(getResources().getString(R.string.video_enabled_key))) {
			onVideoEnabledChanged();
		} else if (key.equalsIgnoreCase(getResources().getString(R.string.account_voicemail_key))) {
			mVoiceMail = Preferences.getInstance().getVoicemailNumber();
		}
	}
	
	/**
	 * The buttons stay enabled with an empty field when a last number exists, because pressing
	 * them then recalls it.
	 */
	private void setDialButtonsEnabled() {
		
        if (mDigits.length() == 0 && TextUtils.isEmpty(mLastNumberDialed)) {
            mDialAudioButton.setEnabled(false);
            mDialVideoButton.setEnabled(false);
        } else {
        	mDialAudioButton.setEnabled(true);
            mDialVideoButton.setEnabled(true);
        }
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		// Hides the keyboard when the tab stops being visible, so it does not stay open over other
		// tabs.
		if (!isVisibleToUser) {
			hideSoftInputFromWindow();
		}
		
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void hideSoftInputFromWindow() {
		Activity act = getActivity();
		
		if (act != null) {
		    InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		    
			// Checked through the activity's InputMethodManager, and hidden using the digit
			// field's window token.
			if (imm != null && imm.isActive()) {
			    imm.hideSoftInputFromWindow(mDigits.getWindowToken(), 0);
			}
		}
	}	

	@Override
	public void onPause() {
		super.onPause();
		
        // Stop playing the sound of dtmf tones.
        // Otherwise we're still playing the last dtmf tone fully.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.stopTone();
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on each resume since the voicemail number may have changed while paused.
		mVoiceMail = Preferences.getInstance().getVoicemailNumber();
		
        // if the mToneGenerator creation fails, just continue without it.  It is
        // a local audio signal, and is not as important as the dtmf tone itself.
        mToneEnabled = Settings.System.getInt(getActivity().getContentResolver(), 
            Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, Constants.DIAL_TONE_VOLUME);
                } catch (RuntimeException e) {
                    Log.w(TAG_LOG, "Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }
            }
    	}
        
        // Refreshed here because the field may have kept text across pause and resume.
        mDeleteButton.setEnabled(mDigits.length() != 0);
        setDialButtonsEnabled();
	}
	
	/**
	 * Public so it can be called from the preference listener, the purchase-gate observer and
	 * onCreateView alike. GONE also removes the button from layout.
	 */
	public void onVideoEnabledChanged() {
		mDialVideoButton.setVisibility(readinessChecker.isReady()? View.VISIBLE : View.GONE);
	}
	
    /**
     * Returns silently when tones are off or the ringer is silent or vibrate; when the generator
     * is missing it only logs. The tone lasts Constants.DIAL_TONE_DURATION milliseconds.
     */
    private void playTone(int tone) {
    	
        if (!mToneEnabled) {
            return;
        }

        // Also do nothing if the phone is in silent or vibrate mode.
        // The ringer mode is re-checked on every call since it can change
        // while this fragment is showing.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Log.w(TAG_LOG, "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            mToneGenerator.startTone(tone, Constants.DIAL_TONE_DURATION);
        }
    }
    
    /**
     * With no remembered number it plays a NACK tone, which the same gates in playTone can also
     * silence.
     */
    private void recallLastNumberDialed() {
    	
    	Log.d(TAG_LOG, String.valueOf(mLastNumberDialed));

        if (!TextUtils.isEmpty(mLastNumberDialed)) {
            mDigits.setText(mLastNumberDialed);
            mDigits.selectAll();
        } else {
            playTone(ToneGenerator.TONE_PROP_NACK);
        }
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		
        // Shrink the text size as more digits are entered.
		int length = mDigits.length(); 
        
		// Above 18 characters the text is 16sp, from 13 to 18 it is 24sp, and up to 12 it is 32sp;
		// for example a 15-digit number shows at 24sp.
		if (length > 18) {
			mDigits.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else if (length > 12) {
        	mDigits.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        } else {
        	mDigits.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        }

        mDeleteButton.setEnabled(length != 0);
        
        // Hides the caret only when it sits at the end with no selection, as after typing at the
        // end; a selection or a caret in the middle keeps it visible.
        if (length == mDigits.getSelectionStart() && length == mDigits.getSelectionEnd()) {
        	mDigits.setCursorVisible(false);
        }
        
        setDialButtonsEnabled();
	}
}

/*
 * Drives a multi-step forgot-password flow from the forgot_password_v2 remote config. onCreate
 * shows one card per configured channel (email, whatsapp). Choosing a card reveals a form that
 * checks the contact and calls startOtpRequest. With config.useFcmToken the app posts its FCM
 * token to request-token and waits for TokenReceiver to deliver a pushed token into requestOtp;
 * otherwise requestOtp is called at once. Its reply opens either a help-center dialog or a
 * five-box OTP sheet whose completion runs verifyCode. A verified code, or one pushed through the
 * help-center route, swaps the layout to the new-password form, which hands the final request to
 * ChangePasswordCallback. contactType, contactValue, progressDialog, helpDialog, the inherited
 * dialog field, otpView and errorChip are shared between these steps, the network callbacks and
 * TokenReceiver.
 */
package com.w38s;

import checkout.HelpCenterDialog;
import checkout.ToastHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import models.RemoteConfig;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mukesh.OtpView;

import utils.ApiClient;
import utils.LockScreenHelper;
import utils.Toaster;

import dialogs.LoadingDialog;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivityV2 extends BaseActivity {
	TextView titleView;
	TextView messageView;

	MaterialButton actionButton;
	ApiClient apiClient;
	/**
	 * Holds only the request-token dialog; TokenReceiver treats it being shown as a sign that a
	 * pushed token is awaited.
	 */
	LoadingDialog progressDialog;
	RemoteConfig config;
	String referrer;
	/**
	 * Set by the chosen form before any request; contactType ("email" or "whatsapp") is also the
	 * parameter name under which contactValue is posted.
	 */
	String contactType, contactValue;
	OtpView otpView;
	Chip errorChip;
	/**
	 * Null until onCreate passes the config check, and again after ChangePasswordCallback
	 * unregisters it.
	 */
	BroadcastReceiver tokenReceiver;
	/**
	 * Kept in a field so TokenReceiver can tell that the help-center route is open and dismiss it.
	 */
	HelpCenterDialog helpDialog;

	private void showEmailForm () {
		this.titleView.setText(this.config.title);
		((TextView) this.findViewById(R.id.forgot_password_message)).setText(this.config.email.helpMessage);

		// The TextInputLayout is the edit text's grandparent.
		TextInputLayout inputLayoutPhone = (TextInputLayout) this.findViewById(R.id.et_form_phone).getParent().getParent();
		// Only the email field stays; the phone and both password inputs are hidden because the
		// whole form shares one layout.
		inputLayoutPhone.setVisibility(View.GONE);

		TextInputLayout inputLayoutNew = (TextInputLayout) this.findViewById(R.id.et_form_new_password).getParent().getParent();
		inputLayoutNew.setVisibility(View.GONE);

		TextInputLayout inputLayoutRetype = (TextInputLayout) this.findViewById(R.id.et_form_retype_password).getParent().getParent();
		inputLayoutRetype.setVisibility(View.GONE);

		TextInputEditText etEmail = this.findViewById(R.id.et_form_email);
		etEmail.setVisibility(View.VISIBLE);

		this.actionButton.setText(R.string.send_verification_code);
		this.actionButton.setOnClickListener(view -> {
			if (etEmail.getText() != null && etEmail.getText().length() > 6 && etEmail.getText().toString().contains("@")) {
				this.contactType = "email";
				this.contactValue = etEmail.getText().toString();
				this.startOtpRequest();
			} else {
				Toaster.make(this.activity, this.getString(R.string.error_email_invalid), Toast.LENGTH_SHORT, Toaster.ERROR).show();
			}
		});
	}

	private void startOtpRequest () {
		String token = this.prefs.getFcmToken();
		// An empty stored FCM token triggers an asynchronous fetch; the fetched token is saved and
		// then takes the same branch as the else path below.
		if (token.isEmpty()) {
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(s -> {
				this.prefs.saveFcmToken(s);
				// With useFcmToken the OTP request waits for a server push; without it requestOtp
				// goes out immediately with an empty token.
				if (this.config.useFcmToken) {
					this.sendRequestToken(s);
				} else {
					this.requestOtp("");
				}
			}).addOnFailureListener(e -> ToastHelper.show(this.activity, "Tidak dapat mendaftarkan aplikasi ke server firebase!", false));
		} else {
			if (this.config.useFcmToken) {
				this.sendRequestToken(token);
			} else {
				this.requestOtp("");
			}
		}
	}

	private void sendRequestToken (String token) {
		// Stored in progressDialog rather than a local so TokenReceiver can find and dismiss it
		// when the pushed token arrives.
		this.progressDialog = new LoadingDialog.LoadingDialogBuilder(this.activity).setMessage(this.getString(R.string.please_wait)).setCancelable(false).build();
		this.progressDialog.show();
		Map<String, String> params = this.prefs.getRequestParams();
		params.put(this.contactType, this.contactValue);
		params.put("fcm_token", token);

		// The token goes to request-token together with the contact; the OTP request itself is
		// sent later by TokenReceiver.
		this.apiClient.post(this.prefs.getApiUrl("request-token"), params, new ApiClient.ApiCallback() {
			@Override
			public void onError (String response) {
				ForgotPassActivityV2.this.progressDialog.dismiss();
				ToastHelper.show(ForgotPassActivityV2.this.activity, response, false);
			}

			@Override
			public void onSuccess (String response) {
				try {
					JSONObject jRes = new JSONObject(response);
					// A successful reply deliberately leaves the dialog open, because the flow
					// continues only when the pushed token broadcast reaches TokenReceiver.
					if (!jRes.getBoolean("success")) {
						ForgotPassActivityV2.this.progressDialog.dismiss();
						ToastHelper.show(ForgotPassActivityV2.this.activity, jRes.getString("message"), false);
					}
				} catch (JSONException e) {
					ForgotPassActivityV2.this.progressDialog.dismiss();
					ToastHelper.show(ForgotPassActivityV2.this.activity, Objects.requireNonNull(e.getMessage()), false);
				}
			}
		});

		// cancel this request if no token broadcast arrives within a minute; a later request has
		// its own dialog and timer
		LoadingDialog loadingDialog = this.progressDialog;
		new Handler().postDelayed(() -> {
			// The dialog is no longer showing once TokenReceiver or an error path has dismissed
			// it, so the cancel toast appears only for a request still waiting after 60000 ms.
			if (loadingDialog.isShowing()) {
				ToastHelper.show(this.activity, "Permintaan kode verifikasi dibatalkan!", false);
				loadingDialog.dismiss();
			}
		}, 60000);
	}

	private void showHelpCenter (HelpCenterDialog.HelpCenterInfo info) {
		this.helpDialog = new HelpCenterDialog(this, info);
		this.helpDialog.show();
	}

	/**
	 * Package-private so TokenReceiver can call it with the pushed token; startOtpRequest calls it
	 * with an empty token instead.
	 */
	final void requestOtp (String token) {
		LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.activity).setMessage(this.getString(R.string.please_wait)).setCancelable(false).build();
		loadingDialog.show();

		Map<String, String> params = this.prefs.getRequestParams();
		params.put(this.contactType, this.contactValue);
		params.put("token", token);
		// The forgot-password endpoint is shared by three steps, told apart by action: request_otp
		// here, then verify_code and change_password.
		params.put("action", "request_otp");

		this.apiClient.post(this.prefs.getApiUrl("forgot-password"), params, new ApiClient.ApiCallback() {
			@Override
			public void onError (String response) {
				loadingDialog.dismiss();
				ToastHelper.show(ForgotPassActivityV2.this.activity, response, false);
			}

			@Override
			public void onSuccess (String response) {
				loadingDialog.dismiss();
				try {
					JSONObject jRes = new JSONObject(response);
					if (!jRes.getBoolean("success")) {
						ToastHelper.show(ForgotPassActivityV2.this.activity, jRes.getString("message"), false);
					} else {
						// A center_number in the reply selects the help-center route, where the
						// code arrives later as a broadcast; without it, the reply's message and
						// token open the OTP sheet.
						if (jRes.has("center_number")) {
							HelpCenterDialog.HelpCenterInfo info = new HelpCenterDialog.HelpCenterInfo();
							info.mode = 0;
							info.centerNumber = jRes.getString("center_number");
							// center_type defaults to "whatsapp" when absent, while help_messages,
							// timeout and message are required; a missing one throws and shows the
							// parse error instead of the dialog.
							info.centerType = jRes.has("center_type") ? jRes.getString("center_type") : "whatsapp";
							info.message = jRes.getString("message");
							info.topMessage = jRes.getJSONObject("help_messages").getString("top");
							info.bottomMessage = jRes.getJSONObject("help_messages").getString("bottom");
							info.timeout = jRes.getInt("timeout");
							ForgotPassActivityV2.this.showHelpCenter(info);
						} else {
							ForgotPassActivityV2.this.showOtpSheet(jRes.getString("message"), jRes.getString("token"));
						}
					}
				} catch (JSONException e) {
					ToastHelper.show(ForgotPassActivityV2.this.activity, Objects.requireNonNull(e.getMessage()), false);
				}
			}
		});
	}

	private void verifyCode (String token, String code) {
		// Returns without sending when the ignore button has released the sheet's views or no
		// sheet dialog exists, so a late completion does nothing.
		if (this.otpView == null) {
			return;
		}
		if (this.dialog == null) {
			return;
		}

		LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.activity).setMessage(this.getString(R.string.verify_otp)).setCancelable(false).build();
		loadingDialog.show();

		Map<String, String> params = this.prefs.getRequestParams();
		// The verify request goes out without auth_username and auth_token, whichever of them
		// getRequestParams supplied.
		params.remove("auth_username");
		params.remove("auth_token");
		params.put(this.contactType, this.contactValue);
		params.put("token", token);
		params.put("code", code);
		params.put("action", "verify_code");

		this.apiClient.post(this.prefs.getApiUrl("forgot-password"), params, new ApiClient.ApiCallback() {
			@Override
			public void onError (String response) {
				loadingDialog.dismiss();
				// Network errors and unparsable replies show a fixed otp_cannot_verify message on
				// the sheet rather than a toast, leaving the sheet open for a retry.
				ForgotPassActivityV2.this.showErrorMessage(ForgotPassActivityV2.this.getString(R.string.otp_cannot_verify));
			}

			@Override
			public void onSuccess (String response) {
				loadingDialog.dismiss();
				try {
					JSONObject jRes = new JSONObject(response);
					if (jRes.getBoolean("success")) {
						// The token and code checked here are carried unchanged into the
						// change_password request built by showPasswordReset.
						ForgotPassActivityV2.this.dialog.dismiss();
						ForgotPassActivityV2.this.showPasswordReset(token, code);
					} else {
						ForgotPassActivityV2.this.showErrorMessage(jRes.getString("message"));
					}
				} catch (JSONException e) {
					ForgotPassActivityV2.this.showErrorMessage(ForgotPassActivityV2.this.getString(R.string.otp_cannot_verify));
				}
			}
		});
	}

	/**
	 * Returns early, and so do its delayed steps, once the sheet was ignored and its views released.
	 */
	private void showErrorMessage (String message) {
		if (this.errorChip == null) {
			return;
		}
		if (this.otpView == null) {
			return;
		}

		// The code turns red at once; after 500 ms it is cleared, refocused and recoloured so the
		// user can retype, while the error chip shakes and stays visible for 1500 ms.
		this.otpView.setTextColor(this.getResources().getColor(android.R.color.holo_red_dark));
		this.otpView.setItemBackground(ContextCompat.getDrawable(this.activity, R.drawable.otp_layout_background_focus));
		new Handler().postDelayed(() -> {
			if (this.otpView == null) return;
			this.otpView.setText("");
			this.otpView.requestFocus();
			this.otpView.setTextColor(this.getResources().getColor(R.color.body_text));
			this.otpView.setItemBackground(ContextCompat.getDrawable(this.activity, R.drawable.otp_layout_background));
		}, 500);
		this.errorChip.setText(message);
		this.errorChip.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.shake);
		this.errorChip.startAnimation(animation);
		new Handler().postDelayed(() -> {
			if (this.errorChip == null) return;
			this.errorChip.clearAnimation();
			this.errorChip.setVisibility(View.GONE);
		}, 1500);
	}

	private void showOtpSheet (String message, String token) {
		// Assigns the shared dialog field, which verifyCode requires before sending and dismisses
		// after a successful check.
		this.dialog = new BottomSheetDialog(this.activity);
		View contentView = View.inflate(this.activity, R.layout.layout_otp_input, null);

		View inputContainer = contentView.findViewById(R.id.layout_container_input);
		inputContainer.setVisibility(View.VISIBLE);
		View loadingContainer = contentView.findViewById(R.id.layout_continue_with);
		loadingContainer.setVisibility(View.GONE);

		TextView titleView = contentView.findViewById(R.id.title_forgot_password);
		titleView.setText(R.string.request_otp);

		TextView bodyView = contentView.findViewById(R.id.forgot_password_message);
		bodyView.setText(message);
		bodyView.setVisibility(View.VISIBLE);

		this.errorChip = contentView.findViewById(R.id.error_chip_otp);
		this.otpView = contentView.findViewById(R.id.otp_view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
		}
		// Five boxes: completion fires once all five characters are entered and passes them, with
		// the token from requestOtp's reply, to verifyCode.
		this.otpView.setItemCount(5);
		this.otpView.requestFocus();
		this.otpView.setOtpCompletionListener(otp -> this.verifyCode(token, otp));

		// toggles masking of the entered code
		MaterialButton showHideButton = contentView.findViewById(R.id.otp_cancel_button);
		showHideButton.setOnClickListener(v -> {
			// The button's current label is the only state kept: show_code means the code is
			// masked, so pressing it unmasks the code and flips the label.
			if (showHideButton.getText().toString().equalsIgnoreCase(this.getString(R.string.show_code))) {
				this.otpView.setMaskingChar(null);
				showHideButton.setText(R.string.hide_code);
			} else {
				this.otpView.setMaskingChar("●");
				showHideButton.setText(R.string.show_code);
			}
		});

		// Hidden for the first 30000 ms; pressing it releases otpView and errorChip so verifyCode
		// and the delayed steps in showErrorMessage stop touching the closed sheet.
		TextView btCancelOtp = contentView.findViewById(R.id.otp_ignore_button);
		btCancelOtp.setVisibility(View.GONE);
		btCancelOtp.setText(R.string.ignore_this_request);
		btCancelOtp.setOnClickListener(v -> {
			this.otpView = null;
			this.errorChip = null;
			this.dialog.dismiss();
		});
		new Handler().postDelayed(() -> btCancelOtp.setVisibility(View.VISIBLE), 30000);

		// Not cancelable, so back presses and outside touches do not close the sheet.
		this.dialog.setCancelable(false);
		this.dialog.setContentView(contentView);
		// Once shown, the peek height is set to the content's measured height so the sheet opens
		// fully, and the window drops the dim and keeps the keyboard visible, resizing for it.
		this.dialog.setOnShowListener(dialog -> {
			BottomSheetDialog d = (BottomSheetDialog) dialog;
			FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
			if (bottomSheet != null) {
				BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
			}
			if (d.getWindow() != null) {
				d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		});

		this.dialog.show();
	}

	/**
	 * Reached from verifyCode or from TokenReceiver's help-center path; reuses the activity layout
	 * and swaps the contact inputs for the two password inputs.
	 */
	final void showPasswordReset (String token, String code) {
		this.titleView.setText(this.config.title);
		((TextView) this.findViewById(R.id.forgot_password_message)).setText(this.config.passwordMessage);

		TextInputLayout inputLayoutEmail = (TextInputLayout) this.findViewById(R.id.et_form_email).getParent().getParent();
		inputLayoutEmail.setVisibility(View.GONE);

		TextInputLayout inputLayoutPhone = (TextInputLayout) this.findViewById(R.id.et_form_phone).getParent().getParent();
		inputLayoutPhone.setVisibility(View.GONE);

		TextInputEditText editTextNew = this.findViewById(R.id.et_form_new_password);
		TextInputLayout inputLayoutNew = (TextInputLayout) editTextNew.getParent().getParent();
		inputLayoutNew.setVisibility(View.VISIBLE);

		TextInputEditText editTextRetype = this.findViewById(R.id.et_form_retype_password);
		TextInputLayout inputLayoutRetype = (TextInputLayout) editTextRetype.getParent().getParent();
		inputLayoutRetype.setVisibility(View.VISIBLE);

		this.actionButton.setText(R.string.change_my_password);
		this.actionButton.setOnClickListener(v -> {
			// An account stored as "demo" is refused before any validation or request.
			if (this.prefs.getUsername().equals("demo")) {
				Toaster.make(this.activity, this.getString(R.string.not_allowed_in_demo), Toast.LENGTH_SHORT, Toaster.ERROR).show();
				return;
			}

			// Needs at least 6 characters; for example "abcde" sets err_password_too_short, while
			// "abcdef" with a different retype sets err_password_not_matched on the retype field.
			if (editTextNew.getText() == null || editTextRetype.getText() == null || editTextNew.length() < 6) {
				inputLayoutNew.setError(this.getResources().getString(R.string.err_password_too_short));
				inputLayoutRetype.setErrorEnabled(true);
			} else if (!editTextNew.getText().toString().equals(editTextRetype.getText().toString())) {
				inputLayoutRetype.setError(ForgotPassActivityV2.this.getString(R.string.err_password_not_matched));
				inputLayoutRetype.setErrorEnabled(true);
			} else {
				LoadingDialog changing = new LoadingDialog.LoadingDialogBuilder(this.activity).setMessage(this.getString(R.string.change_password)).setCancelable(false).build();
				changing.show();

				Map<String, String> passParams = this.prefs.getRequestParams();
				passParams.put("token", token);
				passParams.put("code", code);
				// The password is sent Base64-encoded from the platform default charset;
				// Base64.DEFAULT also ends the encoded text with a newline.
				byte[] pw = editTextNew.getText().toString().getBytes();
				passParams.put("password", Base64.encodeToString(pw, Base64.DEFAULT));
				passParams.put("action", "change_password");

				// ChangePasswordCallback finishes the flow and dismisses the changing dialog.
				this.apiClient.post(this.prefs.getApiUrl("forgot-password"), passParams, new ChangePasswordCallback(this, changing));
			}
		});
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first so the config check below can leave through onBackPressed, which then
		// finishes with a fade.
		this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed () {
				ForgotPassActivityV2.this.finish();
				ForgotPassActivityV2.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		this.lockScreenHelper = new LockScreenHelper(this);
		this.setContentView(R.layout.activity_forgot_password_v2);
		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().hide();
		}
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		this.apiClient = new ApiClient(this);

		this.titleView = this.findViewById(R.id.title_forgot_password);
		this.messageView = this.findViewById(R.id.forgot_password_message);
		this.actionButton = this.findViewById(R.id.forgot_password_action);

		this.config = RemoteConfig.fromJson((JSONObject) this.prefs.getConfig("forgot_password_v2", new JSONObject()));
		// Without either channel there is nothing to offer, so the screen shows an error and exits
		// before the receiver is registered.
		if (this.config.whatsapp == null && this.config.email == null) {
			Toaster.make(this.activity, "Error!", Toast.LENGTH_SHORT, Toaster.ERROR).show();
			this.getOnBackPressedDispatcher().onBackPressed();
			return;
		}

		// Lets a broadcast token continue a pending request or a help center flow.
		// ChangePasswordCallback unregisters it after a successful change, onDestroy otherwise.
		this.tokenReceiver = new TokenReceiver(this);
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.registerReceiver(this.tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"), Context.RECEIVER_NOT_EXPORTED); else this.registerReceiver(this.tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"));

		this.titleView.setText(this.config.title);
		this.messageView.setText(this.config.message);

		this.referrer = this.getIntent().getStringExtra("referrer");
		// Any referrer extra hides the layout_continue_with section; the value itself is not
		// otherwise used here.
		if (this.referrer != null) {
			this.findViewById(R.id.layout_continue_with).setVisibility(View.GONE);
		}

		MaterialCardView cardWhatsapp = this.findViewById(R.id.content_item_form_wa);
		MaterialCardView cardEmail = this.findViewById(R.id.content_item_form_email);

		if (this.config.whatsapp != null) {
			cardWhatsapp.setOnClickListener(v -> {
				this.findViewById(R.id.layout_input).setVisibility(View.VISIBLE);
				this.findViewById(R.id.layout_form_chooser).setVisibility(View.GONE);
				this.showWhatsappForm();
			});

			TextView wa_title = this.findViewById(R.id.form_whatsapp_title);
			wa_title.setText(this.config.whatsapp.title);
			TextView wa_message = this.findViewById(R.id.form_whatsapp_message);
			wa_message.setText(this.config.whatsapp.message);
			// A disabled card stays visible but ignores clicks.
			cardWhatsapp.setEnabled(this.config.whatsapp.enabled);
		} else {
			cardWhatsapp.setVisibility(View.GONE);
		}

		if (this.config.email != null) {
			cardEmail.setOnClickListener(v -> {
				this.findViewById(R.id.layout_input).setVisibility(View.VISIBLE);
				this.findViewById(R.id.layout_form_chooser).setVisibility(View.GONE);
				this.showEmailForm();
			});

			TextView mail_title = this.findViewById(R.id.form_mail_title);
			mail_title.setText(this.config.email.title);
			TextView mail_message = this.findViewById(R.id.form_mail_message);
			mail_message.setText(this.config.email.message);
			cardEmail.setEnabled(this.config.email.enabled);
		} else {
			cardEmail.setVisibility(View.GONE);
		}

		// Cancelling opens LoginActivity with the "right" animation extra and closes this screen.
		this.findViewById(R.id.process_cancel).setOnClickListener(v -> {
			this.startActivity(new Intent(this.activity, LoginActivity.class).putExtra("animation", "right"));
			this.finish();
		});

		String chatApi = (String) this.prefs.getConfig("login_help_wa", "");
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		// Needed because the early exit in onCreate leaves the receiver unregistered, and
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		if (this.tokenReceiver != null) {
			this.unregisterReceiver(this.tokenReceiver);
		}
	}

	private void showWhatsappForm () {
		this.titleView.setText(this.config.title);
		((TextView) this.findViewById(R.id.forgot_password_message)).setText(this.config.whatsapp.helpMessage);

		TextInputLayout inputLayoutEmail = (TextInputLayout) this.findViewById(R.id.et_form_email).getParent().getParent();
		inputLayoutEmail.setVisibility(View.GONE);

		TextInputLayout inputLayoutNew = (TextInputLayout) this.findViewById(R.id.et_form_new_password).getParent().getParent();
		inputLayoutNew.setVisibility(View.GONE);

		TextInputLayout inputLayoutRetype = (TextInputLayout) this.findViewById(R.id.et_form_retype_password).getParent().getParent();
		inputLayoutRetype.setVisibility(View.GONE);

		TextInputEditText etPhone = this.findViewById(R.id.et_form_phone);
		etPhone.setVisibility(View.VISIBLE);

		this.actionButton.setText(R.string.send_verification_code);
		this.actionButton.setOnClickListener(view -> {
			// Only the length is checked: more than 8 characters, so "081234567" (9) passes and
			// "08123456" (8) shows error_phone_invalid.
			if (etPhone.getText() != null && etPhone.getText().length() > 8) {
				this.contactType = "whatsapp";
				this.contactValue = etPhone.getText().toString();
				this.startOtpRequest();
			} else {
				Toaster.make(this.activity, this.getString(R.string.error_phone_invalid), Toast.LENGTH_SHORT, Toaster.ERROR).show();
			}
		});
	}

}

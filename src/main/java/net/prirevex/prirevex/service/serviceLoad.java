/*
 * Shows and hides a modal loading dialog with a rotating image and an optional message.
 * showLoading builds a new dialog each time; if asked, it runs a 15-second countdown next to the
 * message. It shows the dialog only while the activity is not finishing. hideLoading dismisses and
 * drops it, and isShowing reports the flag these two keep.
 */
package net.prirevex.prirevex.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.function.animation;

@SuppressWarnings("FieldCanBeLocal")
public class serviceLoad {

	private final Context mContext;
	private Dialog loadingDialog;
	private boolean isShowing = false;

	public serviceLoad(Context context) {
		super();
		this.mContext = context;
	}

	/*
	 * ************************************************************************************
	 * Progress Dialog
	 * ************************************************************************************
	 */
	@SuppressLint("SetTextI18n")
	public void showLoading(String msg, boolean timerShow) {
		// A new dialog replaces any earlier reference, so calling showLoading twice without
		// hideLoading leaves the first dialog on screen with nothing pointing to it.
		loadingDialog = new Dialog(mContext);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog cannot be cancelled by the back key or an outside touch; it closes only
		// through hideLoading.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(R.layout.dialog_load_activity);
		Objects.requireNonNull(loadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ImageView duckling = loadingDialog.findViewById(R.id.duckling);
		final TextView messaggio = loadingDialog.findViewById(R.id.messaggio);
		if (!msg.equals("")) {
			if (!timerShow) {
				messaggio.setText(msg);
			} else {
				//Timer
				CountDownTimer myTimer = new CountDownTimer(15000,1000) {
					public void onTick(long millisUntilFinished) {
						// The countdown ticks once a second and the integer division drops the
						// fraction. For example, 12400 ms left shows the message followed by a new
						// line and "12 sec.".
						messaggio.setText(msg + "\n" + millisUntilFinished / 1000 + " sec.");
					}

					public void onFinish() {
						// When the countdown ends, the plain message stays without a seconds line.
						messaggio.setText(msg);
					}
				};
				myTimer.start();
			}
		} else {
			messaggio.setVisibility(View.GONE);
		}
		animation.rotate(duckling);
		// mContext must be an Activity for this cast. While the activity is finishing the dialog
		// is not shown and isShowing stays false.
		if (!(((Activity) mContext).isFinishing())) {
			try {
				isShowing = true;
				loadingDialog.show();
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	public void hideLoading() {
		isShowing = false;
		try {
			// If showLoading was never called the dialog is null; the NullPointerException is
			// recorded, and the finally block still clears the reference.
			loadingDialog.dismiss();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			loadingDialog = null;
		}
	}

	/**
	 * The flag is set just before show() and cleared in hideLoading; it is not read back from the
	 * dialog's own state.
	 */
	public boolean isShowing() {
		return isShowing;
	}
}

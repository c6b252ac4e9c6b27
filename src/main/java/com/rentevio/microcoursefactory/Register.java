/*
 * Shows a registration dialog that asks for an authorization code, pre-filled from a code file on
 * external storage, and submits that code on a background task. The activity only hosts the dialog
 * and finishes when the dialog is cancelled or dismissed, and the dialog forwards its dismissal to
 * the activity. On success the issued code file is copied to the path that build reads when
 * pre-filling. On failure a toast tells an invalid code apart from a missing network connection.
 */
package com.rentevio.microcoursefactory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.reg.Reg;

import java.io.File;

public class Register extends BaseActivity implements ISimpleDialogCancelListener, DialogInterface.OnDismissListener {
	static boolean isRegistered(Context context) {
		// True only when the environment check returns zero; any other value counts as
		// unregistered.
		return Reg.checkEnvironment(context.getApplicationContext()) == 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity draws nothing itself; its lifetime follows the dialog through onCancelled
		// and onDismiss below.
		RegisterDialog.createBuilder(this, getSupportFragmentManager()).show();
	}

	@Override
	public void onCancelled(int id) {
		finish();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	public static class RegisterDialog extends SimpleDialogFragment {
		/**
		 * Set while a registration task runs so a second OK press starts no second task; it is
		 * read and written only on the main thread.
		 */
		private boolean processing;
		private File acFile = new File(Environment.getExternalStorageDirectory(), ".com.rentevio.microcoursefactory.dat");

		public static RegisterDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
			return new RegisterDialogBuilder(context, fragmentManager, RegisterDialog.class);
		}
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			FragmentActivity fa = getActivity();
			// Passes the dismissal on so the hosting Register activity finishes along with the
			// dialog.
			if (fa != null && fa instanceof OnDismissListener) {
				((OnDismissListener) fa).onDismiss(dialog);
			}
		}
		@Override
		protected Builder build(Builder builder) {
			final EditText authCodeEditText = new EditText(getActivity());
			authCodeEditText.setHint(R.string.hint_input_auth_code);
			// A null result means no saved code was read, and then the EasyClass folder fallback
			// below is tried.
			String authCode = FileUtil.fileToString(acFile);
			if (authCode != null) {
				authCodeEditText.setText(authCode);
			} else {
				// Fall back to the auth code stored in the EasyClass folder
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "EasyClass");
				// If the EasyClass folder is absent under Documents, the one at the storage root
				// is tried instead; only one of the two is ever read.
				if (!dir.isDirectory()) {
					dir = new File(Environment.getExternalStorageDirectory(), "EasyClass");
				}
				authCode = FileUtil.fileToString(new File(dir, ".ac.dat"));
				if (authCode != null) {
					authCodeEditText.setText(authCode);
				}
			}

			builder = super.build(builder);
			builder.setTitle(R.string.register);
			builder.setView(authCodeEditText);

			builder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String authCode = authCodeEditText.getText().toString();
					// An empty code only marks the field with an error and sends nothing.
					if (TextUtils.isEmpty(authCode)) {
						authCodeEditText.setError(getString(R.string.toast_invalid_auth_code));
					} else {
						register(v.getContext().getApplicationContext(), authCode);
					}
				}
			});

			return builder;
		}

		private void register(final Context context, String authCode) {
			// Presses that arrive while a task is running are ignored.
			if (!processing) {
				new AsyncTask<String, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						processing = true;
					}

					@Override
					protected Boolean doInBackground(String... params) {
						return Reg.register(context, params[0]);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						processing = false;
						if (result.booleanValue()) {
							File acFile = Reg.getAuthCodeFile(context);
							// The toast and the copy happen only if the issued file exists, but
							// the dialog is dismissed on any successful result.
							if (acFile.exists()) {
								Toast.makeText(context, R.string.toast_register_successfully, Toast.LENGTH_LONG).show();
								File dir = RegisterDialog.this.acFile.getParentFile();
								// The parent folder is created when missing; if creation fails the
								// copy is skipped without notice.
								if (dir.exists() || dir.mkdirs()) {
									FileUtil.copyFileTo(acFile, RegisterDialog.this.acFile);
								}
							}
							dismiss();
						} else {
							// After a failure the connection check picks the message: with a
							// network the code is reported invalid, without one the user is asked
							// to check the network.
							if (Register.checkConnection(context)) {
								Toast.makeText(context, R.string.toast_invalid_auth_code, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, R.string.toast_check_your_network, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, authCode);
			}
		}

		public static class RegisterDialogBuilder extends SimpleDialogBuilder {
			private RegisterDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> dialogClass) {
				super(context, fragmentManager, dialogClass);
			}

			@Override
			protected RegisterDialogBuilder self() {
				return this;
			}
		}
	}

	private static boolean checkConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			// True only for an active network that reports itself available; a missing service or
			// no active network gives false.
			return activeNetwork != null && activeNetwork.isAvailable();
		} else {
			return false;
		}
	}
}

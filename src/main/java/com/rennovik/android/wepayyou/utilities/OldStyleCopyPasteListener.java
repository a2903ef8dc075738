/*
 * Shows a Copy/Cancel/Paste dialog when a TextView is long-pressed. Copy puts the view's text on
 * the clipboard, and Paste puts the clipboard's digits into the view as a phone number. The
 * pressed view is kept in tvNumber so the button callbacks, which run later, act on that view.
 */
package com.rennovik.android.wepayyou.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.TextView;

public class OldStyleCopyPasteListener implements OnLongClickListener {

	TextView tvNumber;

	@Override
	public boolean onLongClick(final View v) {
		// A view that is not a TextView returns false, which leaves the long click unconsumed and
		// shows no dialog.
		try {
			tvNumber = (TextView) v;
		} catch (ClassCastException e) {
			return false;
		}

		AlertDialog.Builder alertCopyPaste = new AlertDialog.Builder(
				v.getContext());
		alertCopyPaste.setTitle("Copy or Paste");

		alertCopyPaste.setPositiveButton("Copy",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager mClipMgr = (ClipboardManager) v
								.getContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						mClipMgr.setText(tvNumber.getText());
					}
				});

		alertCopyPaste.setNeutralButton("Cancel", null);

		alertCopyPaste.setNegativeButton("Paste",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager mClipMgr = (ClipboardManager) v
								.getContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						if (mClipMgr.hasText()) {
							// Keeps only digits, so "+44 7700 900123" becomes "447700900123". The
							// steps below turn that into "07700900123", which is exactly eleven
							// digits and so is not cut.
							String strClipText = mClipMgr.getText().toString()
									.replaceAll("[^0-9]", "");

							// turn a 44 country prefix into the national leading 0
							if (strClipText.length() > 3
									&& strClipText.substring(0, 2).equals("44")) {
								strClipText = "0"
										+ strClipText.substring(2);
							}

							// Keeps at most the first 11 digits.
							if (strClipText.length() >= Validator.PhoneLengthMaximum) {
								strClipText = strClipText.substring(0, Validator.PhoneLengthMaximum);
							}

							tvNumber.setText(strClipText);
						}
					}
				});

		// The dialog is created but not yet shown, so its window attributes can be changed before
		// it appears.
		AlertDialog dialog = alertCopyPaste.create();

		// shift the dialog upwards
		WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
		WMLP.y -= 700;
		dialog.getWindow().setAttributes(WMLP);
		dialog.show();
		return true;
	}
}

/*
 * Long-click handler that offers to copy a TextView's text to the clipboard or to paste the
 * clipboard into it as a phone number. A paste keeps only digits, turns a leading 44 into 0 and
 * cuts the result to Validator.PhoneLengthMaximum digits. The view from the latest long click is
 * kept in tvNumber for the dialog buttons to use.
 */
package com.rennovik.android.wepayyou.utilities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * ClipboardManager in android.content and ClipData need API level 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CopyPasteListener implements View.OnLongClickListener {

	TextView tvNumber;

	@Override
	public boolean onLongClick(final View v) {
		try {
			// For any other kind of view the method returns false, so the long click is not
			// consumed.
			tvNumber = (TextView)v;
		}
		catch (ClassCastException cc) {
			return false;
		}

		AlertDialog.Builder alertCopyPaste = new AlertDialog.Builder(v.getContext());
		alertCopyPaste.setTitle("Copy or Paste");
		alertCopyPaste.setPositiveButton("Copy", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager mClipMgr = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// The first argument is the clip's label; only the text is what gets pasted
				// elsewhere.
				ClipData clip = ClipData.newPlainText("0800 Wizard - Number", tvNumber.getText().toString());
				mClipMgr.setPrimaryClip(clip);
			}
		});
		alertCopyPaste.setNeutralButton("Cancel", null);
		alertCopyPaste.setNegativeButton("Paste", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strClipText;

				ClipboardManager mClipMgr = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				if (mClipMgr.hasPrimaryClip()==true) {
					// Only the first item of the clip is used.
					ClipData.Item item = mClipMgr.getPrimaryClip().getItemAt(0);
					// For example, "+44 7700 900123" becomes "447700900123" here and then
					// "07700900123" below.
					strClipText = item.coerceToText(v.getContext()).toString().replaceAll("[^0-9]","");
					// Replace a leading '44' with '0'.
					if (strClipText.length()>3 && strClipText.substring(0, 2).equals("44")) {
						strClipText = "0"+strClipText.substring(2);
					}
					// Keep at most 11 digits.
					if (strClipText.length()>=Validator.PhoneLengthMaximum) {
						strClipText = strClipText.substring(0,Validator.PhoneLengthMaximum);
					}
					tvNumber.setText(strClipText);
				}
			}
		});
		final AlertDialog dialog = alertCopyPaste.create();

		// The window exists once create() has run, and the changed y offset is applied before
		// show().
		final WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
		WMLP.y -= 700;
		dialog.getWindow().setAttributes(WMLP);
		dialog.show();
		// Returning true consumes the long click.
		return true;

	}

}

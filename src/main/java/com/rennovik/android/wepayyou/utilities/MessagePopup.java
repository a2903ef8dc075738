/*
 * Shows modal alert dialogs with a Holo Light dialog theme and reports button presses back through
 * small listener interfaces. The public helpers pick a title and a button label from Constants and
 * pass them to popupMessage for one-button dialogs. popupOkCancelMessage builds its own two-button
 * dialog. Each dialog is shown at once, so callers must pass a Context that can host a window.
 */
package com.rennovik.android.wepayyou.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

public class MessagePopup {

	/**
	 * Builds and shows a one-button dialog, with no title bar when strTitle is null. Only a press
	 * of the button runs listener, and it runs after the dialog is dismissed. Closing the dialog
	 * any other way calls no listener.
	 */
	protected static void popupMessage(String strTitle, String btnTitle,
			Context ctx, String strMessage,
			final DialogCancelledListener listener) {
		AlertDialog.Builder alertErrorResponse = new AlertDialog.Builder(
				new ContextThemeWrapper(ctx,
						android.R.style.Theme_Holo_Light_Dialog));
		if (strTitle != null)
			alertErrorResponse.setTitle(strTitle);
		alertErrorResponse.setMessage(strMessage);

		alertErrorResponse.setPositiveButton(btnTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null)
							listener.dialogCancelled();
					}
				});
		alertErrorResponse.show();
	}

	/**
	 * Does nothing when v is null, so a caller with a missing view gets no dialog and no error.
	 */
	public static void popupErrorMessage(View v, String strMessage) {
		if (v != null)
			popupMessage(Constants.ERROR, Constants.CANCEL, v.getContext(), strMessage, null);
	}

	public static void popupSuccessMessage(View v, String strMessage) {
		if (v != null)
			popupMessage(null, Constants.OK, v.getContext(), strMessage, null);
	}

	public static void popupSuccessMessage(Context context, String strMessage) {
		popupMessage(null, Constants.OK, context, strMessage, null);
	}

	public static void popupSuccessMessage(Context context, String strMessage,
			DialogCancelledListener listener) {
		popupMessage(null, Constants.OK, context, strMessage, listener);
	}

	public static void popupErrorMessage(Context context, String strMessage) {
		popupMessage(Constants.ERROR, Constants.CANCEL, context, strMessage, null);
	}

	/**
	 * Each button dismisses the dialog first, then calls its own listener if one is set: ack for
	 * the positive button, can for the negative one.
	 */
	public static void popupOkCancelMessage(String strTitle,
			String posBtnTitle, String negBtnTitle, Context ctx,
			String strMessage, final DialogActivatedListener ack,
			final DialogCancelledListener can) {
		AlertDialog.Builder alertErrorResponse = new AlertDialog.Builder(
				new ContextThemeWrapper(ctx,
						android.R.style.Theme_Holo_Light_Dialog));
		if (strTitle != null)
			alertErrorResponse.setTitle(strTitle);
		alertErrorResponse.setMessage(strMessage);

		alertErrorResponse.setPositiveButton(posBtnTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (ack != null)
							ack.dialogActivated();
					}
				});

		alertErrorResponse.setNegativeButton(negBtnTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (can != null)
							can.dialogCancelled();
					}
				});
		alertErrorResponse.show();
	}

	public interface DialogActivatedListener {
		void dialogActivated();
	}

	public interface DialogCancelledListener {
		void dialogCancelled();
	}

}

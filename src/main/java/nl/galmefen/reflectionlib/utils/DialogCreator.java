package nl.galmefen.reflectionlib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Shows the library's simple dialogs. Titles, texts and button labels are string resources.
 */
public class DialogCreator {

	/**
	 * A question with a yes and a no button; only yes calls the listener, no just closes it.
	 */
	public static void createConfirmationDialog(Context context, int title, int text, int yesButton, int noButton,
			DialogInterface.OnClickListener yesListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(yesButton, yesListener)
				.setNegativeButton(noButton, null)
				.show();
	}

	public static void createMessageDialog(Context context, int title, int text, int button) {
		createMessageDialog(context, title, text, button, null);
	}

	/**
	 * A message with one button. It can only be closed with that button, which then calls the
	 * listener, if any.
	 */
	public static void createMessageDialog(Context context, int title, int text, int button,
			final View.OnClickListener listener) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(button, null)
				.setCancelable(false)
				.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}

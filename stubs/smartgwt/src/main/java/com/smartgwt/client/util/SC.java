// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.util;

import com.smartgwt.client.widgets.Dialog;

import java.util.HashSet;
import java.util.Set;

public class SC {

	/** Messages on screen now: one that is already shown (a refresh failing every minute) is not stacked. */
	private static final Set<String> SHOWN = new HashSet<String>();

	/** Shows the message in a dialog with an OK button. */
	public static void say(final String message) {
		if (!SHOWN.add(message)) {
			return;
		}
		final Dialog dialog = new Dialog();
		dialog.setTitle("Note");
		dialog.setMessage(message);
		dialog.setButtons(Dialog.OK);
		dialog.addButtonClickHandler(e -> {
			SHOWN.remove(message);
			dialog.hide();
		});
		dialog.addCloseClickHandler(e -> SHOWN.remove(message));
		dialog.draw();
	}
}

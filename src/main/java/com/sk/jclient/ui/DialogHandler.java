/*
 * Shows blocking LCDUI input dialogs for a Navigator. A dialog is either a text box for numbers,
 * phone numbers or free text, or a list of value:label choices. The calling thread puts the dialog
 * on screen and polls the volatile result field until commandAction sets it to 1 for Ok or 2 for
 * Cancel. It then reads the answer, puts env.canvas back on screen and returns a String, which is
 * "-1" when cancelled. All dialogs share the one static instance and its result field.
 */
package com.sk.jclient.ui;

import com.sk.jclient.Navigator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DialogHandler implements CommandListener {
    /**
     * commandAction tells Ok from Cancel by command identity. Ok also serves as the list's select
     * command.
     */
    private static final Command okCommand = new Command("Ok", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    /**
     * Holds 0 while waiting, 1 after Ok and 2 after Cancel. It is volatile so the polling thread
     * sees the write made by commandAction.
     */
    private volatile int result = 0;

    private static DialogHandler instance = new DialogHandler();

	public static Object show(String name, Object[] params, Navigator env) {
        if ("enternumber".equals(name)) {
			return instance.showTextBox(params, env, TextField.NUMERIC);
		} else if ("enterphonenumber".equals(name)) {
            return instance.showTextBox(params, env, TextField.PHONENUMBER);
		}  else if ("enterstring".equals(name)) {
		    return instance.showTextBox(params, env, TextField.ANY);
		} else if ("listselection".equals(name)) {
			return instance.showListBox(params, env);
        } else {
            throw new RuntimeException("Unrecognized dialog method: " + name);
        }
	}

	private Object showTextBox(Object[] params, Navigator env, int type) {
		String title = params[0].toString();
		String hint = "";

		// Hint is optional
		if (params.length > 1) {
			hint = params[1].toString();
		}

		/* Maximum input length */
		int max = 25;

        // Numeric and phone input allow 25 characters and free text 255. A hint longer than this
        // makes the TextBox constructor throw.
        if (type == TextField.ANY) {
			max = 255;
		}
		TextBox dialog = new TextBox(title, hint, max, type);
		dialog.addCommand(okCommand);
		dialog.addCommand(cancelCommand);
        dialog.setCommandListener(this);

		result = 0;
		Display d = Display.getDisplay(env.midlet);
		Displayable prev = env.canvas; // getCurrent() may still be a closed dialog
		d.setCurrent(dialog);

		// Wait until a command is chosen
		while (result == 0) {
			// This wait needs a calling thread other than the one delivering commands, or result
			// never changes.
			try {
                Thread.sleep(200);
            } catch(InterruptedException e) {}
		}

		String ret = "-1";
		if (result == 1) {
            ret = dialog.getString();
        }

		d.setCurrent(prev);
		return ret;
	}

	/**
	 * params[1] is the label currently chosen. Each later entry is split at its first colon, so
	 * "3:Blue" gives value "3" and label "Blue".
	 */
	private Object showListBox(Object[] params, Navigator env) {
		String title = params[0].toString();
		String current = params[1].toString();

		String[] labels = new String[params.length - 2];
		String[] values = new String[labels.length];
		int selected = -1;

		for (int i = 0; i < labels.length; i++) {
			String param = params[i + 2].toString();

			int separator = param.indexOf(':');
		    // The parameter must contain a value:label pair
			if (separator <= -1) {
				throw new RuntimeException("Error: list parameter does not contain value:label pair");
			}

			values[i] = param.substring(0, separator);
            labels[i] = param.substring(separator + 1);

			// Found current selected entry
			if (current.equals(labels[i])) {
				// Matching is by label. If several labels match, the last one is preselected.
				selected = i;
			}
		}

		// With an IMPLICIT list and okCommand as its select command, picking an entry ends the
		// wait as Ok.
		List dialog = new List(title, List.IMPLICIT, labels, null);
		if (selected > -1) {
            dialog.setSelectedIndex(selected,true);
        }
        dialog.setSelectCommand(okCommand);
		dialog.addCommand(cancelCommand);
		dialog.setCommandListener(this);

		result = 0;
        Display d = Display.getDisplay(env.midlet);
        Displayable prev = env.canvas; // getCurrent() may still be a closed dialog
        d.setCurrent(dialog);

        // Wait until a command is chosen
        while (result == 0) {
			Thread.yield();
        }

		String ret = "-1";
		if (result == 1) {
			selected = dialog.getSelectedIndex();
			if (selected > -1) {
                ret = values[selected];
            }
        }
        d.setCurrent(prev);
        return ret;
    }

	/**
	 * Commands other than Ok and Cancel leave result unchanged.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			result = 1;
		} else if (c == cancelCommand) {
			result = 2;
		}
    }
}

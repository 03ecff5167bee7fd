/*
 * An LCDUI Command that also carries a script string in its public script field.
 */
package com.sk.jclient.ui;

import javax.microedition.lcdui.Command;

public final class ScriptCommand extends Command {
    public String script;

    // Constructor to create a script command
    public ScriptCommand(String label, int type, int priority, String script, String nextURL, String oldValue) {
        super(label, type, priority);
        this.script = script;
    }
}

package com.sk.jclient.ui;

import javax.microedition.lcdui.Command;

public final class ScriptCommand extends Command {
    public String script;

    // Constructor to create a script command
    public ScriptCommand(String bt, int type, int pri, String ret, String nextURL, String oldValue) {
        super(bt, type, pri);
        this.script = ret;
    }
}

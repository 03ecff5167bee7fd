package com.sk.jclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PageTest {

	@Test
	public void pageScriptSetsWhatTheUiNameReads() throws Exception {
		ClientHarness.load("page.xml", "#var n = 2 * 3;#\n<page><item name=\"label\" w=\"80\" h=\"20\" value=\"n is #=n#\"/></page>");
		assertEquals("n is 6", ClientHarness.eval("return ui.label.value;"));
	}
}

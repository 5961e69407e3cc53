/*
 * GWT tests build the rules page through an anonymous TienlenRules whose width (700), height (400)
 * and device come from overrides rather than the page URL. They check the single Rules widget that
 * onModuleLoad leaves in RootPanel: the frame's source and size, the button sizes, and paging
 * through the rules by clicking. Clicks are native DOM click events fired at the image widgets,
 * one per requested click.
 */
package com.cyrara.tienlen.rules.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

/** Loads the rules page as its host page would, with the given URL parameters. */
public class GwtTestTienlenRules extends GWTTestCase {

	@Override
	public String getModuleName() {
		// Must name the GWT module that holds TienlenRules, or the test cannot compile it.
		return "com.cyrara.tienlen.rules.TienlenRules";
	}

	private static Rules load(final String deviceName) {
		// A placeholder widget; the count of 1 checked below shows that loading replaces it.
		RootPanel.get().add(new Label("before the rules"));
		new TienlenRules() {
			@Override public String getWidth() { return "700"; }
			@Override public String getHeight() { return "400"; }
			@Override public String getDevice() { return deviceName; }
		}.onModuleLoad();
		assertEquals(1, RootPanel.get().getWidgetCount());
		return (Rules) RootPanel.get().getWidget(0);
	}

	private static void click(Widget image, int times) {
		for (int i = 0; i < times; i++) {
			DomEvent.fireNativeEvent(Document.get().createClickEvent(0, 0, 0, 0, 0, false, false, false, false),
					image);
		}
	}

	public void testLoadShowsTheFirstRuleSizedFromTheUrl() {
		Rules rules = load("android");
		// The first rule loads without the size query that later rules get.
		assertEquals("rule0.html", rules.frame.getAttribute("src"));
		assertEquals("700px", rules.frame.getPropertyString("width"));
		assertEquals("400px", rules.frame.getPropertyString("height"));
		// 175px is a quarter of the 700 width from getWidth, and 350px is half of it.
		assertEquals("175px", rules.prev.getElement().getStyle().getWidth());
		assertEquals("175px", rules.next.getElement().getStyle().getWidth());
		assertEquals("350px", rules.homeButton.getElement().getStyle().getWidth());
		assertEquals("60px", rules.homeButton.getElement().getStyle().getHeight());
		assertTrue(rules.homeButton.getUrl().endsWith("/images/home.png"));
	}

	public void testNextWalksToTheLastRuleAndNoFurther() {
		Rules rules = load("android");
		click(rules.next, 1);
		assertEquals("rule1.html?w=700&h=400", rules.frame.getAttribute("src"));
		// Twenty more clicks from rule1 stop at rule14, so the pages run from rule0 to rule14.
		click(rules.next, 20);
		assertEquals("rule14.html?w=700&h=400", rules.frame.getAttribute("src"));
	}

	public void testPrevGoesBackToTheFirstRuleAndNoFurther() {
		Rules rules = load("android");
		click(rules.next, 2);
		// Two clicks forward and then five back stop at rule0.
		click(rules.prev, 5);
		assertEquals("rule0.html?w=700&h=400", rules.frame.getAttribute("src"));
	}

	public void testHomeDoesNothingOffAndroid() {
		String page = Window.Location.getHref();
		Rules rules = load("iphone");
		click(rules.homeButton, 1);
		// With a device other than android, the home click changes neither the location nor the
		// root widget.
		assertEquals(page, Window.Location.getHref());
		assertSame(rules, RootPanel.get().getWidget(0));
	}
}

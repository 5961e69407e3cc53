/*
 * Builds the rules screen from a UiBinder template: an iframe shows pages named rule<n>.html, the
 * prev and next images step a shared page counter and reload the frame, and the home image
 * redirects on Android. All sizes come from TienlenRules statics, which must be set before
 * construction.
 */
package com.cyrara.tienlen.rules.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

/**
 * Shows rule pages from rule<pgnbr>.html onward in an iframe sized from TienlenRules.w and h.
 */
public class Rules extends Composite {

	@UiField IFrameElement frame;
	@UiField Image prev;
	@UiField Image next;
	@UiField Image homeButton;
	/**
	 * Start page is read once at construction; both click handlers then change this counter.
	 */
	int srcCntr = TienlenRules.pgNbr;
	int nbrRules = 3;

	interface RulesUiBinder extends UiBinder<Widget, Rules> {
	}

	private static RulesUiBinder uiBinder = GWT.create(RulesUiBinder.class);

	public Rules() {
		initWidget(uiBinder.createAndBindUi(this));
		homeButton.setUrl("images/home.png");
		
		frame.setPropertyString("width", TienlenRules.w + "px");
		frame.setPropertyString("height", TienlenRules.h + "px");
		// The first load carries no query string; later loads from prev and next append w and h.
		frame.setSrc("rule" + srcCntr + ".html");
		
		// Widths sum to the frame width, e.g. w=800 gives 200, 200 and 400 px.
		prev.setWidth((TienlenRules.w / 4) + "px");
		next.setWidth((TienlenRules.w / 4) + "px");
		homeButton.setWidth((TienlenRules.w / 2) + "px");
		
		prev.setHeight("60px");
		next.setHeight("60px");
		homeButton.setHeight("60px");
		
		prev.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// Stops at 0; clicking prev on page 0 reloads page 0.
				if (srcCntr > 0) --srcCntr;
				frame.setSrc("rule" + srcCntr + ".html?w=" + TienlenRules.w + "&h=" + TienlenRules.h);
			}
		});
		next.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// Stops at 14; clicking next on page 14 reloads page 14.
				if (srcCntr < 14) ++srcCntr;
				
				frame.setSrc("rule" + srcCntr + ".html?w=" + TienlenRules.w + "&h=" + TienlenRules.h);
			}
		});
		
		homeButton.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
												
				// Matches the default "android" in any case; other device values make the click do
				// nothing.
				if (TienlenRules.device.equalsIgnoreCase("ANDROID")){
					Window.Location.replace("android://file.android.home");
				}
			}
		});
	}
	
    private void showHideImages() {
    	if (srcCntr > 0) {
    		prev.setVisible(true);
    	} else
    		prev.setVisible(false);
    	if (srcCntr < (nbrRules-1))
    		next.setVisible(true);
    	else
    		next.setVisible(false);
	}
	
}

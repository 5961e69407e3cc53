/*
 * Entry point that copies the w, h, device and pgnbr URL parameters into static fields, then
 * empties the root panel and shows a new Rules screen, which reads those statics when built.
 */
package com.cyrara.tienlen.rules.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;

public class TienlenRules implements EntryPoint {

	static int h = 440;
	static int w = 800;
	static String device = "android";
	static int pgNbr = 0;
	
	@Override
	public void onModuleLoad() {
		// A missing parameter keeps the default; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		if (getWidth() != null)
			w = Integer.valueOf(getWidth());
		if (getHeight() != null)
			h = Integer.valueOf(getHeight());
		if (getDevice() != null)
			device = getDevice();
		if (getPgnbr() != null)
			pgNbr = Integer.valueOf(getPgnbr());
		
		Rules rulesScreen = new Rules();
		while (RootPanel.get().getWidgetCount() > 0)
		      RootPanel.get().remove(0);

		RootPanel.get().add(rulesScreen);
		
	}
	

    public String getWidth()  {  return  Window.Location.getParameter("w");  }
    
    public String getHeight() {  return  Window.Location.getParameter("h"); }
    
    public String getDevice() { return Window.Location.getParameter("device"); }
    
    public String getPgnbr() { return Window.Location.getParameter("pgnbr"); }
}

/*
 * Builds the whole page as a full-size vertical layout when the GWT module loads. The page is a
 * header, then a row made of a left logo column, the subclass-supplied content and a right spacer,
 * then a footer. Subclasses must supply construct() and may override the other section methods.
 * The page also registers itself as GWT's uncaught exception handler and shows such errors in a
 * dialog.
 */
package edu.priletra.nanslo.gwt.client.ui;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.smartgwt.client.util.SC;
import com.smartgwt.client.widgets.Canvas;
import com.smartgwt.client.widgets.Img;
import com.smartgwt.client.widgets.layout.HLayout;
import com.smartgwt.client.widgets.layout.VLayout;

/**
 * Main entry point.
 */
public abstract class Page extends VLayout implements EntryPoint, GWT.UncaughtExceptionHandler {
	
	public void onModuleLoad() {
        GWT.setUncaughtExceptionHandler(this);
        addMember(header());
        
        HLayout center = new HLayout();
        center.addMember(left());
        center.addMember(construct());
        center.addMember(right());
        
        addMember(center);
        addMember(footer());
        setWidth100();
        setHeight100();
        // draw() comes after every member is added, so the layout renders once with its final
        // contents.
        draw();
    }
	
	public Canvas right() {
		VLayout spacer = new VLayout();
		spacer.setWidth(10);
		spacer.setHeight(10);
		return spacer;
	}
	
	public Canvas left() {
		VLayout left = new VLayout();
		// The 200x200 logo path is resolved relative to the SmartGWT skin directory. The
		// full-height spacer under it keeps the logo at the top of the column.
		Img img = new Img("[SKIN]/../../../../images/logo.png", 200, 200);

		left.addMember(img);
		VLayout spacer = new VLayout();
		spacer.setHeight100();
		left.addMember(spacer);
		return left;
	}
	
	public Canvas footer() {
		HLayout foot = new HLayout();
		foot.setHeight(20);
		return foot;
	}
	
	public Canvas header() {
		HLayout header = new HLayout();
		header.setHeight(20);
		return header;
	}
	
	abstract public Canvas construct();

	public void onUncaughtException(Throwable e) {
		SC.say("An unexpected error happened:"+e);
	}
}

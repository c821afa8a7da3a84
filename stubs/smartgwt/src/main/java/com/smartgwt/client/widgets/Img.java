// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets;

import com.google.gwt.user.client.ui.Image;

/** There are no skin images: a "[SKIN]..." source shows a blank placeholder of the given size. */
public class Img extends Canvas {

	private static final String BLANK = "data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";

	public Img(String src, int width, int height) {
		Image image = new Image(src.startsWith("[SKIN]") ? BLANK : src);
		image.setPixelSize(width, height);
		add(image);
		setWidth(width);
		setHeight(height);
	}
}

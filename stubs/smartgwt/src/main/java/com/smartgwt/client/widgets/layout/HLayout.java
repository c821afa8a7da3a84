// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.layout;

import com.smartgwt.client.widgets.Canvas;

public class HLayout extends Canvas {

	public HLayout() {
		super(false);
	}

	public void addMember(Canvas member) {
		add(member);
		relayout();
	}
}

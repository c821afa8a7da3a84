// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.StyleInjector;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * A widget drawn as a div (a GWT FlowPanel). Layouts are CSS flex boxes: along their direction a
 * member sized "100%" shares the free space, a member sized in pixels keeps its size, and an unsized
 * member keeps its natural size, except that an unsized layout fills the space when no sibling does.
 * Across the direction an unsized or "100%" member is stretched.
 */
public class Canvas extends FlowPanel {

	static {
		StyleInjector.inject(".sg{box-sizing:border-box;min-width:0;min-height:0;font:12px Arial,sans-serif}"
				+ ".sg-v{display:flex;flex-direction:column}.sg-h{display:flex;flex-direction:row}"
				+ ".sg-group{border:1px solid #aab4c2;border-radius:4px;margin:3px}"
				+ ".sg-gtitle{font-weight:bold;color:#234;padding-bottom:4px}.sg-off{opacity:.5;pointer-events:none}"
				+ ".sg-strip{background:#e9edf2;border:1px solid #c5ccd6;align-items:center;gap:4px;padding:0 4px}"
				+ ".sg-sep{width:1px;align-self:stretch;margin:4px 2px;background:#b5bdc8}"
				+ ".sg-label{white-space:nowrap;padding:0 3px}.sg-header{font-weight:bold;white-space:nowrap}"
				+ ".sg-form{display:grid;gap:4px 6px;align-items:center;align-content:start;padding:4px}"
				+ ".sg-grid{overflow:auto;border:1px solid #aab4c2;background:#fff}"
				+ ".sg-grid table{border-collapse:collapse;table-layout:fixed;width:100%}"
				+ ".sg-grid td{padding:3px 5px;border-bottom:1px solid #e3e6ea;white-space:nowrap;overflow:hidden;"
				+ "text-overflow:ellipsis;vertical-align:top}.sg-grid.sg-wrap td{white-space:normal}"
				+ ".sg-grid .sg-head td{position:sticky;top:0;background:#dfe5ec;border-bottom:1px solid #aab4c2;cursor:pointer}"
				+ ".sg-grid .sg-sel td{background:#c9dcf3}.sg-grid td.sg-empty{color:#778;text-align:center}"
				+ ".sg-grid input,.sg-grid textarea{width:100%;box-sizing:border-box}.sg-grid textarea{height:48px}"
				+ ".sg-grid td.sg-rm{color:#b33;cursor:pointer;text-align:center}"
				+ ".sg-msg{padding:8px;white-space:pre-wrap;max-width:600px}.sg-body{overflow:auto;padding:4px}"
				+ ".sg-buttons{padding:6px;text-align:center}.sg-buttons button{margin:0 4px;min-width:70px}"
				+ ".sg-close{float:right;cursor:pointer;margin-left:12px}"
				+ ".gwt-DialogBox{background:#fff;border:1px solid #8a94a3;box-shadow:0 3px 12px rgba(0,0,0,.35);z-index:100}"
				+ ".gwt-DialogBox .Caption{background:#d6dee8;padding:5px 8px;font:bold 13px Arial,sans-serif;cursor:move}"
				+ ".gwt-MenuBar{cursor:pointer;font:12px Arial,sans-serif}.gwt-MenuBar .gwt-MenuItem{padding:3px 10px}"
				+ ".gwt-MenuBar .gwt-MenuItem-selected{background:#c9dcf3}"
				+ ".gwt-MenuBarPopup{background:#fff;border:1px solid #8a94a3;box-shadow:0 2px 8px rgba(0,0,0,.3);z-index:200}",
				true);
	}

	/** The direction in which this canvas lays out its members; null if it is no layout. */
	private final Boolean vertical;
	/** "100%", "<n>px" or null (natural size). */
	private String width;
	private String height;

	public Canvas() {
		this(null);
	}

	protected Canvas(Boolean vertical) {
		this.vertical = vertical;
		setStyleName(vertical == null ? "sg" : vertical ? "sg sg-v" : "sg sg-h");
	}

	public void setWidth100() {
		setWidth("100%");
	}

	public void setHeight100() {
		setHeight("100%");
	}

	public void setWidth(int width) {
		setWidth(width + "px");
	}

	public void setHeight(int height) {
		setHeight(height + "px");
	}

	/** Pixels ("600") or a percentage. */
	@Override
	public void setWidth(String width) {
		this.width = size(width);
		applySize();
	}

	@Override
	public void setHeight(String height) {
		this.height = size(height);
		applySize();
	}

	private static String size(String s) {
		return s == null || s.isEmpty() ? null : s.matches("\\d+") ? s + "px" : s;
	}

	private void applySize() {
		if (getParent() instanceof Canvas && ((Canvas) getParent()).vertical != null) {
			((Canvas) getParent()).relayout();
		} else {
			getElement().getStyle().setProperty("width", width == null ? "" : width);
			getElement().getStyle().setProperty("height", height == null ? "" : height);
		}
	}

	/** Sizes the members along and across the direction of this layout. */
	protected void relayout() {
		if (vertical == null) {
			return;
		}
		boolean anyFill = false;
		for (Widget w : this) {
			anyFill |= w instanceof Canvas && "100%".equals(vertical ? ((Canvas) w).height : ((Canvas) w).width);
		}
		for (Widget w : this) {
			if (w instanceof Canvas) {
				Canvas c = (Canvas) w;
				String along = vertical ? c.height : c.width;
				String across = vertical ? c.width : c.height;
				boolean grow = "100%".equals(along) || along == null && !anyFill && c.vertical != null;
				Style s = c.getElement().getStyle();
				s.setProperty("flex", grow ? "1 1 0px" : "0 0 auto");
				s.setProperty(vertical ? "height" : "width", grow || along == null ? "" : along);
				s.setProperty(vertical ? "width" : "height", across == null || "100%".equals(across) ? "" : across);
			}
		}
	}

	/** Attaches this canvas to the page at its top left corner. */
	public void draw() {
		if (!isAttached()) {
			getElement().getStyle().setProperty("position", "absolute");
			getElement().getStyle().setProperty("left", "0");
			getElement().getStyle().setProperty("top", "0");
			RootPanel.get().add(this);
		}
	}

	public void setDisabled(boolean disabled) {
		setStyleName("sg-off", disabled);
	}

	public void disable() {
		setDisabled(true);
	}

	public void enable() {
		setDisabled(false);
	}

	public void setPadding(int padding) {
		getElement().getStyle().setProperty("padding", padding + "px");
	}

	/** A group is drawn with a border. */
	public void setIsGroup(boolean isGroup) {
		setStyleName("sg-group", isGroup);
	}

	/** Shown above the members. */
	public void setGroupTitle(String title) {
		HTML label = new HTML();
		label.setText(title);
		label.setStyleName("sg-gtitle");
		insert(label, 0);
	}

	/** No resize bar is drawn: members keep their share of the space. */
	public void setShowResizeBar(boolean showResizeBar) {
	}

	/** Shows the canvas in a dialog with Print (the browser's print of its HTML) and Close. */
	public static void showPrintPreview(Canvas canvas) {
		final Dialog dialog = new Dialog();
		final Button print = new Button("Print");
		final String html = canvas.getElement().getInnerHTML();
		dialog.setTitle("Print Preview");
		dialog.setWidth(800);
		dialog.setHeight(600);
		dialog.setButtons(print, new Button("Close"));
		dialog.addButtonClickHandler(e -> {
			if (e.getButton() == print) {
				print(html);
			} else {
				dialog.hide();
			}
		});
		dialog.addItem(canvas);
		dialog.draw();
	}

	private static native void print(String html) /*-{
		var w = $wnd.open('', '_blank');
		w.document.write('<html><head><title>Print</title></head><body>' + html + '</body></html>');
		w.document.close();
		w.focus();
		w.print();
	}-*/;
}

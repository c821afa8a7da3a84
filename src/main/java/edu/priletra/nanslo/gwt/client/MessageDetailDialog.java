package edu.priletra.nanslo.gwt.client;

import com.smartgwt.client.util.StringUtil;
import com.smartgwt.client.widgets.Dialog;
import com.smartgwt.client.widgets.HTMLPane;

import java.util.logging.Logger;

/**
 * Display a dialog with a full error message from the server.
 */
public class MessageDetailDialog extends Dialog {

  private static Logger LOG = Logger.getLogger("MessageDetailDialog");

  /**
   * Static because the constructor reads it. Each showMessage call replaces it before building the
   * dialog.
   */
  private static String message;



  public static MessageDetailDialog showMessage(String msg) {
    message = msg;
    MessageDetailDialog dialog = new MessageDetailDialog();
    dialog.setIcon("[SKIN]ask.png");
    dialog.setWidth(700);
    dialog.setHeight(300);
    dialog.setCanDragReposition(true);
    dialog.setCanDragResize(true);

    dialog.setTitle("Message Detail");

    dialog.draw();

    return dialog;
  }


  /**
   * Shows whatever message showMessage stored last. A dialog constructed directly shows that same
   * shared text.
   */
  public MessageDetailDialog() {

    HTMLPane msgBox = new HTMLPane();

  
    // Make sure message content is formatted to remain as originally formatted
    // (newlines and spaces preserved).

    String fullMessage = StringUtil.asHTML(message);
    msgBox.setContents(fullMessage);

    this.addItem(msgBox);
  }
}

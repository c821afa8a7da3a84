package edu.priletra.nanslo.node.utils;

import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.StatusType;
import edu.priletra.nanslo.node.spring.service.FailedMessageException;

import java.util.Date;

import org.springframework.web.context.request.WebRequest;

public class RequestUtil {

	private RequestUtil(){}
	
	/**
	 * Reads the optional "now" request parameter (milliseconds since the epoch).
	 * @return the parsed date, or the current time when the parameter is absent
	 */
	public static Date extractNowParameter(WebRequest req) {
		Date now = new Date();
		if (req != null) {
			String nowString = req.getParameter("now");
			if (nowString != null) {
				try {
					now = new Date(Long.parseLong(nowString));
				} catch (NumberFormatException ex) {
					throw new FailedMessageException(
							new NodeResponseMessage(StatusType.ERROR, "Bad parameter for now:" + nowString
							+ " - this must be a date represented by the number of seconds since midnight, January first, 1970 UTC"));
				}
			}
		}
		return now;
	}
}

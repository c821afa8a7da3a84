/*
 * Single POST endpoint answering SmartGWT-style data-source requests by operation type, wrapping
 * each result in a DSResponse envelope; fetch returns an empty query result, update echoes the
 * caller's user, everything else fails.
 */
package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

import edu.priletra.nanslo.node.utils.HttpHelper;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/smartgwt", produces = "application/json")
@Transactional
public class GenericSmartGwtController {

	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public DSResponse smartGWT(@RequestBody MapDSRequest request,
			@RequestHeader(value = "Authorization", defaultValue = "") String auth)
			throws Exception {
		CRUDResponse result = null;
		// Switching on a null operation type throws NullPointerException.
		switch (request.getOperationType()) {
		case "fetch": {
			result = new QuerySuccessfulResponse();
			break;
		}
		case "update": {
			Map<String, Object> o = request.getData();
			// An update is accepted only when the data map has a non-null id and the Authorization
			// header resolves to a user; success returns that user id as data.
			if (o == null || o.get("id") == null) {
				result = new CUDErrorResponse("no such thing");
			} else if (HttpHelper.getUserFromAuth(auth) != null) {
				String userId = HttpHelper.getUserFromAuth(auth);
				result = new CUDSuccessfulResponse(userId);
			} else {
				result = new CUDErrorResponse("no such thing");
			}	
			break;
		}
		case "remove":
		case "add":
		// remove, add and unknown types all raise an exception instead of returning an error
		// response.
		default:
			throw new Exception(request.getOperationType()
					+ " NOT SUPPORTED");
		}
		return new DSResponse(result);
	}
}

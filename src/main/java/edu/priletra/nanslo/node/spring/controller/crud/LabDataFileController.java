/*
 * Serves stored lab data files under /labdata through the injected LabDataFileService. It lists
 * files with their lab session ids, downloads one file or a zip of several, saves new data, emails
 * files and deletes them. Calls that depend on time take an optional nowDate parameter and fall
 * back to the current system time in milliseconds. Downloads are built by hand as attachments with
 * a Content-Disposition file name, while the other endpoints return JSON. Missing results on save
 * or on delete by id become a 404 through ResourceNotFoundException.
 */
package edu.priletra.nanslo.node.spring.controller.crud;

import edu.priletra.nanslo.node.spring.controller.ResourceNotFoundException;
import edu.priletra.nanslo.node.spring.message.EmailRequestMessage;
import edu.priletra.nanslo.node.spring.message.GeneralResponseMessage;
import edu.priletra.nanslo.node.spring.message.SaveLabDataRequestMessage;
import edu.priletra.nanslo.node.spring.message.SavedLabDataResponseMessage;
import edu.priletra.nanslo.node.spring.model.LabDataFile;
import edu.priletra.nanslo.node.spring.service.LabDataFileService;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC mediator between HTTP requests and the service layer.
 */
@Controller
@RequestMapping(value = "/labdata", produces = "application/json")
public class LabDataFileController {
    private static final Logger LOG = Logger.getLogger(StackHelper.callerClass());
    @Autowired
    private Properties nodeProperties;
    
	private String testRole = "";

	@Qualifier("labDataFileServiceImpl")
    @Autowired
    private LabDataFileService service;

	@RequestMapping(method = RequestMethod.GET, value = "/alldata")
	@ResponseBody
	public SavedLabDataResponseMessage getAllLabData() {
		// Returns every stored file with no user or time filter. Session ids are added after the
		// files, one per file in the same order, so an id repeats when several files share a
		// session.
		SavedLabDataResponseMessage resp = new SavedLabDataResponseMessage();
		resp.setLabSessionIds(new ArrayList<String>());
		resp.setDataFileList(new ArrayList<LabDataFile>());
		resp.getDataFileList().addAll(getService().findAll());
		gatherLabSessionIds(resp);
		return resp;
	}

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public SavedLabDataResponseMessage getLabData(
			@RequestParam("username")String username,
			@RequestParam(value = "nowDate", required = false)Long nowDate) {
		// The id list starts empty, and the file list is set only when the service returns a
		// non-empty list. So for an unknown user or no data, the reply still arrives with an empty
		// id list.
		SavedLabDataResponseMessage resp = new SavedLabDataResponseMessage();
		resp.setLabSessionIds(new ArrayList<String>());
        try {
            List<LabDataFile> response = getService().findLabDataForUsername(username,
                    nowDate == null ? System.currentTimeMillis() : nowDate, false);
            
            // even if response is null, return a message about the processing                 
            if (response != null && !response.isEmpty()) {
                resp.setDataFileList(response);
                gatherLabSessionIds(resp);
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown unchecked, so the request fails rather than
            // returning a partial message.
            LOG.error("Exception in getting lab data",e);
            throw new RuntimeException("Exception in getting lab data", e);
        }

        return resp;	
	}
	
	private void gatherLabSessionIds(SavedLabDataResponseMessage resp) {
		for (LabDataFile f : resp.getDataFileList()) {
			// Each file's parent session id is turned into a string; a file with a null parent
			// throws NullPointerException here.
			String id = ""+f.getParent().getLabSessionId();
			resp.getLabSessionIds().add(id);
		}
	}

	@RequestMapping(value = "/{id}", method = RequestMethod.GET)
	public ResponseEntity<byte[]> findLabData(@PathVariable("id")String id,
			@RequestParam(value = "nowDate", required = false)Long nowDate) {
		LabDataFile response = new LabDataFile();
		// An id such as "zip-u1,4,9" asks for a zip: u1 is the username, and 4 and 9 are the
		// wanted file ids.
		if (id.startsWith("zip-")) {
			String all = id.substring(4);
			String[] arr = all.split(",");
			ArrayList<Long> list = new ArrayList<Long>();
			// The loop starts at 1 because element 0 is the username. A non-numeric id throws
			// NumberFormatException, which this branch does not catch.
			for (int ix=1; ix < arr.length; ix++) {
				list.add(new Long(arr[ix]));
			}
			String username = arr[0];
			
			// All of the user's files are fetched and then filtered by the requested ids, so
			// requested ids outside that list are skipped without error.
			List<LabDataFile> resp = getService().findLabDataForUsername(username, nowDate == null 
					? System.currentTimeMillis() : nowDate, true); 
			LOG.debug("User "+username+" is downloading a zip file of "+list.size()+" files");
			ByteArrayOutputStream bos = null;
			try {
				bos = new ByteArrayOutputStream();
				ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos);
				for (LabDataFile file : resp) {
					LOG.debug(file.getDataName());
					if (list.contains(file.getId())) { 
						LOG.debug("included!");
						ZipArchiveEntry entry = new ZipArchiveEntry(file.getDataName());
						entry.setSize(file.getData().length);
						zos.putArchiveEntry(entry);
						zos.write(file.getData());
						zos.closeArchiveEntry();
					}
				}

				// Closing the zip stream writes the archive's central directory, so toByteArray
				// must come after it or the archive is incomplete.
				zos.close();
				bos.close();
				response = new LabDataFile();
				response.setContentType("application/zip");
				response.setData(bos.toByteArray());
				response.setDataName("LabData"+username+".zip");
			} catch (IOException e) {
				// An I/O failure leaves response null, which becomes the 404 below.
				response = null;
			}
		} else { 
		    try {
                // A non-numeric id returns 400. A null result from the service becomes the 404
                // below.
                response = getService().findById(new Long(id));
		    } catch (NumberFormatException e) {
		        return new ResponseEntity<byte []> ("Invalid id".getBytes(), HttpStatus.BAD_REQUEST);
		    }
		}
		ResponseEntity<byte[]> re = null;
		HttpHeaders headers = new HttpHeaders();
		if (response == null) {
			re = new ResponseEntity<byte[]>("Not found".getBytes(), HttpStatus.NOT_FOUND);
		} else {
			headers.setContentType(MediaType.parseMediaType(response.getContentType()));
			String filename = response.getDataName();
            // A name with no dot gets an extension from the content type. For example, image/png
            // gives name.png, and application/pdf gives name.pdf.
            if (!filename.contains(".")) {
				filename = filename+"."+guessExtension(response.getContentType());
			}
			headers.set("Content-Disposition", "attachment; filename=" + filename);
			re = new ResponseEntity<byte[]>(response.getData(), headers, HttpStatus.OK);
		}

		return re;
	}

	/**
	 * Returns the subtype after the 6-character "image/" or 12-character "application/" prefix;
	 * any other type, such as text/plain, gives txt.
	 */
	private String guessExtension(String contentType) {
		if (contentType.startsWith("image/")) {
			return contentType.substring(6);
		} else if (contentType.startsWith("application/")) {
			return contentType.substring(12);
		}
		return "txt";
	}

	@RequestMapping(method = RequestMethod.POST, consumes = "application/json")
	@ResponseBody
	public LabDataFile saveLabData(@RequestBody SaveLabDataRequestMessage request,
			@RequestParam(required = false, value = "nowDate") Long nowDate) {
		LabDataFile response = getService().saveLabData(
				request.getLabViewComputer(), request.getLabDataLabel(),
				request.getContentType(), request.getLabData(), 
				nowDate == null ? System.currentTimeMillis() : nowDate);

		// A null result from the service is reported as 404.
		if (response == null) {
			// This will be translated into a 404 error.
			throw new ResourceNotFoundException();
		}
		// The data bytes are cleared before returning, so the JSON reply carries the file's other
		// fields without its contents.
		response.setData(null);
		return response;
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/email", consumes = "application/json")
	@ResponseBody
	public GeneralResponseMessage emailLabData(@RequestBody EmailRequestMessage request,
			@RequestParam(required = true, value = "username") String username,
			@RequestParam(required = false, value = "nowDate") Long nowDate) {
		// Passes the file ids, recipient addresses, subject and body to the service and returns
		// its status message unchanged.
		GeneralResponseMessage response = getService().sendEmail(username, request.getIds(),
                request.getEmails(), request.getSubject(), request.getBody());
		return response;
	}

	@RequestMapping(method = RequestMethod.DELETE)
	@ResponseBody
	public String deleteLabData(@RequestParam(required = true, value = "beforeDate") Long beforeDate) {
		// beforeDate goes straight to the service; the reply is text with the count, such as "3
		// lab data records were removed".
		int removed = getService().deleteLabData(beforeDate);
		return ""+removed+" lab data records were removed";
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
	@ResponseBody
	public int deleteLabDataById(@PathVariable("id") Long id) {
		int num = getService().delete(id);
		// A count of zero means nothing matched the id and becomes a 404; otherwise the count is
		// returned.
		if (num == 0) {
			// This will be translated into a 404.
			throw new ResourceNotFoundException();
		}
		return num;
	}

	public String getTestRole() {
        return testRole;
	}

	public void setTestRole(String testRole) {
		this.testRole = testRole;
	}

    public LabDataFileService getService() {
		return service;
	}

	public void setService(LabDataFileService service) {
		this.service = service;
	}

}

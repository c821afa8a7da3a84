/*
 * Serializes objects to pretty-printed JSON with Jackson using a fixed timestamp pattern. It
 * appends each request/response pair to a per-request file under a messages directory.
 */
package edu.priletra.nanslo.node.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class JSONLogUtil {

    /**
     * This shared formatter builds file-name timestamps and is used only inside the synchronized
     * writeRequestResponse, which keeps its non-thread-safe state from concurrent use.
     */
    private static SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private JSONLogUtil(){}

    public static void  appendJSONToLogFile(Object o, String filename) {
        ObjectMapper mapper = new ObjectMapper();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        mapper.setDateFormat(df);
        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();

        try {
        	String json = writer.writeValueAsString(o);
        	// The file is appended to, not overwritten, so the request and then the response end
        	// up in one file, one JSON document after the other.
        	FileUtils.writeStringToFile(new File(filename), json, true);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create JSON string for object " + o);
        }

    }
    
    public static synchronized void writeRequestResponse(Object request, Object response) {
        File dir = new File("messages");
        if (! dir.exists())
        	dir.mkdirs();
        // The file name is a second-resolution timestamp plus the request's simple class name, so
        // two requests of the same class within one second append to the same file.
        String filename = "messages/" + DF.format(new Date()) + request.getClass().getSimpleName() + ".json";
    	appendJSONToLogFile(request, filename);
    	appendJSONToLogFile(response, filename);        	
    }

    public static String objectToJSON(Object o) {
        ObjectMapper mapper = new ObjectMapper();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        mapper.setDateFormat(df);
        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();

        try {
            return writer.writeValueAsString(o);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create JSON string for object " + o);
        }

    }

}

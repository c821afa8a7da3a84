package edu.priletra.nanslo.node.spring.controller;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {

	// Actually creates a 404 (NOT_FOUND) HTTP response status.
}

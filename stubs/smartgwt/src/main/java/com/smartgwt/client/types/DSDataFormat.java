// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.types;

public enum DSDataFormat {
	JSON
}

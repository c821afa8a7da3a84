// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.util;

public interface BooleanCallback {
	void execute(Boolean value);
}

// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.util;

import java.util.Date;

public interface DateDisplayFormatter {
	String format(Date date);
}

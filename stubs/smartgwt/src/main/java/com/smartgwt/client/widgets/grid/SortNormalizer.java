// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid;

public interface SortNormalizer {
	Object normalize(ListGridRecord record, String fieldName);
}

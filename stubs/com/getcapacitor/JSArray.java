// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}

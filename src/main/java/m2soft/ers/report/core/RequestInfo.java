/*
 * Holds one request's string parameters, its list of per-export parameter maps, and the status and
 * message that handlers set while running.
 */
package m2soft.ers.report.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The parameters and state of one request; export entries hold the parameters of each export.
 */
public class RequestInfo {
    private HashMap<String, String> params = new HashMap<String, String>();
    private List<HashMap<String, String>> exportHashMap = new ArrayList<HashMap<String, String>>();
    /**
     * The handlers treat 4 as failure; it starts at 0.
     */
    private int status;
    private String message;

    public String get(String key) {
        return params.get(key);
    }

    /**
     * The default is used only when the key is absent; a key set to "" gives "".
     */
    public String get(String key, String defaultValue) {
        String value = params.get(key);
        return value == null ? defaultValue : value;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public String getRdid() {
        return params.get("rdid");
    }

    public List<HashMap<String, String>> getExportHashMap() {
        return exportHashMap;
    }

    public void setExportHashMap(int seq, HashMap<String, String> map) {
        // seq must already be an index of the list, since set does not grow it.
        exportHashMap.set(seq, map);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

package m2soft.ers.report.core.cache;

import m2soft.ers.report.core.RequestInfo;

/**
 * A cached request with the content of its MRR file.
 */
public class CacheObject {
    private RequestInfo requestInfo;
    private byte[] fileContent;

    public CacheObject(RequestInfo requestInfo, byte[] fileContent) {
        this.requestInfo = requestInfo;
        this.fileContent = fileContent;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public byte[] getFileContent() {
        return fileContent;
    }
}

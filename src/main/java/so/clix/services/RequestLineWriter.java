package so.clix.services;

import so.clix.utils.http.HTTPRequest;

public abstract class RequestLineWriter {
    public static StringBuilder appendRequestLine(HTTPRequest request, StringBuilder sb, char delimiter, String path, String protocol){
        sb.append(request.getMethod());
        sb.append(delimiter);
        // Path and protocol are joined with no delimiter, so any separator must already be in one
        // of them.
        sb.append(path);
        sb.append(protocol);
        return sb;
    }
}

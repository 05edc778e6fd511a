package so.clix.services;

import so.clix.utils.http.HTTPRequest;

public abstract class RequestLineWriter {
    public static StringBuilder appendRequestLine(HTTPRequest request, StringBuilder sb, char delimiter, String url, String suffix){
        sb.append(request.getMethod());
        sb.append(delimiter);
        // The url and suffix are joined with no delimiter, so any separator must already be in one
        // of them.
        sb.append(url);
        sb.append(suffix);
        return sb;
    }
}

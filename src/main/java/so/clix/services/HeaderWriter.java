/*
 * Appends the request's headers to the builder, returning everything built so far as a String.
 */
package so.clix.services;

import so.clix.utils.http.HTTPRequest;

public abstract class HeaderWriter {
    public static String appendHeaders(HTTPRequest request, StringBuilder sb){
        return sb.append(request.getHeaders()).toString();
    }
}

package com.eldanex.base.nw.socketimpl;

import com.eldanex.base.service.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a status line and up to about 257 header lines from the request's input stream at
 * construction.
 */
public class HttpResponse2 {

    private static int maxLineLength = 65536;
    private static int maxHeaderCount = 256;
    private static Pattern statusPattern = Pattern.compile("^HTTP/1\\.[0|1]\\s(\\d+)\\s(.*)$");
    public Map<String, String> responseHeaders = new HashMap<String, String>();
    private int contentLength;
    private String statusLine;
    private HttpRequest request;

    public HttpResponse2(HttpRequest request) throws Exception {

        this.request = request;
        parse();
    }

    private void parse() throws Exception {
        InputStream inputStream = request.getInputStream();

        //read the status line
        statusLine = readLine(inputStream);
        //an error status (400 and above) fails the request, so its body is not taken for the answer
        Matcher matcher = statusPattern.matcher(statusLine);
        // A status line that does not match is accepted silently.
        if (matcher.find()) {
            int status = Integer.parseInt(matcher.group(1));
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + matcher.group(2));
            }
        }

        int headerCount = 0;
        String header;
        //now parse through the headers
        do {
            if ((header = readLine(inputStream)) != null) {
                try {
                    if (header.indexOf(':') == -1) {
                        throw new IOException("Invalid HTTP response header found: " + header);
                    }
                    String[] headerParts = header.split(":", 2);
                    responseHeaders.put(headerParts[0].trim(), headerParts[1].trim());
                } catch (Exception e) {
                    LogService.printCallTrace(10);
                    LogService.log("error parsing header:" + header + ", err:" + e.getMessage(), Level.WARNING);
                } //ignore noise in the header
            }
        } while (header != null && headerCount++ < maxHeaderCount);
        try {
            contentLength = this.getIntHeader("Content-Length");
        } catch (Exception e) {
            contentLength = 0;
        }
    }

    /**
     * Reads a line of text for a given inputstream.
     *
     * @param inputStream A InputStream object.
     * @return Null value if the line holds at most one character; otherwise,
     * the line without carriage returns.
     */
    private static String readLine(InputStream inputStream) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int nextChar;
        int count = 0;

        while (true) {
            // read() yields a byte value 0-255, or -1 at end of stream.
            nextChar = inputStream.read();

            // stop at the end of the line or when the line gets too long
            if (nextChar == '\n' || nextChar == -1 || count++ >= maxLineLength) {
                break;
            }

            //don't add the carriage return character in
            if (nextChar != '\r') {
                buffer.append((char) nextChar);
            }
        }
        // Lines of 0 or 1 character count as the end of the headers; count includes the '\r', so
        // the empty line "\r\n" yields null.
        return (count > 1) ? buffer.toString() : null;
    }

    /**
     * Returns -1 when the header is missing or not numeric.
     */
    private int getIntHeader(String name) {
        int result = -1;
        try {
            result = Integer.parseInt(responseHeaders.get(name));
        } catch (Exception e) {
            // missing or malformed header: keep -1
        }
        return result;
    }

    public final int getContentLength() {
        return contentLength;
    }
}

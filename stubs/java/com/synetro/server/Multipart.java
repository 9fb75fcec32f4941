/*
 * Part of the stand-in for the app's API server, upload host and file host, which can't be had:
 * reads a multipart/form-data body (RFC 7578) into its named parts.
 */
package com.synetro.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    static final class Part {
        String name, filename, contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /** The parts by name; null when the content type is not multipart or has no boundary. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        Matcher b = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (b == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || !b.find()) return null;
        byte[] delimiter = ("\r\n--" + b.group(2)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        // Treat the body as if it began with CRLF so that every delimiter has the same shape.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break; // closing delimiter
            int headersStart = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(data, delimiter, Math.max(headersEnd, headersStart));
            if (headersStart < 2 || headersEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String line : new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT), value = line.substring(colon + 1).trim();
                if (header.equals("content-disposition")) {
                    Matcher n = NAME.matcher(value), f = FILENAME.matcher(value);
                    if (n.find()) part.name = n.group(1);
                    if (f.find()) part.filename = f.group(1);
                } else if (header.equals("content-type")) {
                    part.contentType = value;
                }
            }
            part.data = Arrays.copyOfRange(data, headersEnd + 4, next);
            if (part.name != null) parts.put(part.name, part);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}

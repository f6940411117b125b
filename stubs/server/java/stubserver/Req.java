package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request to the replacement school server (see SchoolServer): its parameters from the query
 * string and from an urlencoded or multipart/form-data body, and the uploaded files of a multipart
 * body (every part with a file name counts as a file, whatever its part name).
 */
final class Req {
    /** One uploaded file: its base name and its bytes. */
    static final class Upload {
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    final HttpExchange ex;
    final String method;
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    final List<Upload> files = new ArrayList<>();

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod().toUpperCase();
        this.path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0) {
            return;
        }
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            String boundary = headerParam(type, "boundary");
            if (boundary != null) {
                parseMultipart(body, boundary);
            }
        } else {
            parseForm(new String(body, StandardCharsets.ISO_8859_1));
        }
    }

    String get(String key) {
        return params.get(key);
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    /** The parameter as a number, or null when it is missing or not a number ("null" included). */
    Long getLong(String key) {
        try {
            return Long.valueOf(params.get(key).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        // the text is still raw bytes (ISO-8859-1 keeps them one char each); percent escapes are UTF-8
        String bytesDecoded = URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
        return new String(bytesDecoded.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd >= 0 && headEnd <= end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
                String disposition = null;
                String contentType = null;
                for (String line : head.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        disposition = line;
                    } else if (lower.startsWith("content-type:")) {
                        contentType = line;
                    }
                }
                String name = disposition == null ? null : headerParam(disposition, "name");
                String filename = disposition == null ? null : headerParam(disposition, "filename");
                if (filename != null && !filename.isEmpty()) {
                    filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                    files.add(new Upload(filename, content));
                } else if (name != null) {
                    String charset = contentType == null ? null : headerParam(contentType, "charset");
                    Charset cs = StandardCharsets.UTF_8;
                    try {
                        if (charset != null) {
                            cs = Charset.forName(charset);
                        }
                    } catch (RuntimeException e) {
                        // unknown charset: keep UTF-8
                    }
                    params.put(name, new String(content, cs));
                }
            }
            pos = next;
        }
    }

    /** A parameter of a header value such as {@code form-data; name="x"; filename="y"}. */
    static String headerParam(String header, String key) {
        Pattern p = Pattern.compile("[;:]\\s*" + Pattern.quote(key) + "\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;\\s]*))",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

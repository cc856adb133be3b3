// Stand-in: Google Drive v3 files.list and the drive.google.com/uc download link, over the folders drive/<folderId>/ of the data folder.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each file of drive/<folderId>/ is a file whose only parent is that folder, never trashed; its id is the
 * base64url of "<folderId>/<name>". files.list evaluates the q terms the app sends ('<id>' in parents,
 * trashed = true|false, mimeType contains|= '<text>', joined by and / or and parentheses), answers only the
 * fields named in fields=files(...), at most pageSize files, by name; any API key is accepted, none is a 403.
 */
final class DriveRoutes {
    private static final Pattern PARENTS = Pattern.compile("'([^']*)' in parents");
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern MIME = Pattern.compile("mimeType\\s+(contains|=)\\s+'([^']*)'");

    private DriveRoutes() {}

    static void register() {
        StandInServer.route("GET", "https://www.googleapis.com/drive/v3/files", DriveRoutes::list);
        StandInServer.route("GET", "https://drive.google.com/uc", DriveRoutes::download);
    }

    private static void list(HttpExchange exchange) throws Exception {
        String key = exchange.getRequestHeaders().getFirst("X-Goog-Api-Key");
        // Any non-blank key in the X-Goog-Api-Key header or the key parameter is accepted here,
        // unlike real Drive, which rejects a key it does not recognize.
        if ((key == null || key.isBlank()) && StandInServer.query(exchange, "key").isBlank()) {
            StandInServer.error(exchange, 403, "The request is missing a valid API key.");
            return;
        }
        String q = StandInServer.query(exchange, "q");
        String pageSize = StandInServer.query(exchange, "pageSize");
        Matcher fieldsMatch = Pattern.compile("files\\(([^)]*)\\)").matcher(StandInServer.query(exchange, "fields"));
        String[] fields = (fieldsMatch.find() ? fieldsMatch.group(1) : "id,name,mimeType").split("\\s*,\\s*");
        List<Path> found = new ArrayList<>();
        Path drive = StandInServer.data().resolve("drive");
        try (Stream<Path> folders = Files.isDirectory(drive) ? Files.list(drive) : Stream.empty()) {
            for (Path folder : (Iterable<Path>) folders.sorted()::iterator) {
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                        Boolean hit = matches(q.trim(), folder.getFileName().toString(), mimeType(file));
                        if (hit == null) {
                            StandInServer.error(exchange, 400, "Invalid Value: q");
                            return;
                        }
                        if (hit) found.add(file);
                    }
                }
            }
        }
        JSONArray reply = new JSONArray();
        // The list is cut at pageSize, with 100 when none is given, and no nextPageToken is sent,
        // so any files past that count cannot be reached; real Drive returns a nextPageToken when
        // more files remain.
        int limit = pageSize.isEmpty() ? 100 : Integer.parseInt(pageSize);
        for (Path file : found.subList(0, Math.min(limit, found.size()))) {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            JSONObject all = new JSONObject()
                    .put("id", id(file.getParent().getFileName() + "/" + file.getFileName()))
                    .put("name", file.getFileName().toString())
                    .put("mimeType", mimeType(file))
                    .put("size", String.valueOf(attributes.size()))
                    .put("createdTime", attributes.creationTime().toInstant().truncatedTo(ChronoUnit.MILLIS).toString())
                    .put("modifiedTime", attributes.lastModifiedTime().toInstant().truncatedTo(ChronoUnit.MILLIS).toString());
            JSONObject item = new JSONObject();
            for (String field : fields) if (all.has(field)) item.put(field, all.get(field));
            reply.put(item);
        }
        StandInServer.json(exchange, 200, new JSONObject().put("files", reply));
    }

    /** The q expression for one file; null when a term is not understood. Empty q matches everything. */
    private static Boolean matches(String q, String folder, String mimeType) {
        if (q.isEmpty()) return true;
        List<String> terms = split(q, " and ");
        if (terms.size() > 1) {
            for (String term : terms) {
                Boolean hit = matches(term, folder, mimeType);
                if (hit == null || !hit) return hit;
            }
            return true;
        }
        terms = split(q, " or ");
        if (terms.size() > 1) {
            boolean any = false;
            for (String term : terms) {
                Boolean hit = matches(term, folder, mimeType);
                if (hit == null) return null;
                any |= hit;
            }
            return any;
        }
        if (q.startsWith("(") && q.endsWith(")")) return matches(q.substring(1, q.length() - 1).trim(), folder, mimeType);
        Matcher m;
        if ((m = PARENTS.matcher(q)).matches()) return m.group(1).equals(folder);
        // No file here is ever in the trash, so trashed = true matches nothing, unlike real Drive,
        // which matches the trashed files.
        if ((m = TRASHED.matcher(q)).matches()) return m.group(1).equals("false");
        if ((m = MIME.matcher(q)).matches()) {
            return m.group(1).equals("=") ? mimeType.equals(m.group(2)) : mimeType.contains(m.group(2));
        }
        return null;
    }

    /** Splits on a separator outside quotes and parentheses. */
    private static List<String> split(String q, String separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && q.startsWith(separator, i)) {
                parts.add(q.substring(start, i).trim());
                start = i + separator.length();
            }
        }
        parts.add(q.substring(start).trim());
        return parts;
    }

    private static String mimeType(Path file) {
        // The type is guessed from the file name each time it is needed, unlike real Drive, which
        // keeps the type each file was stored with.
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return type == null ? "application/octet-stream" : type;
    }

    private static String id(String folderAndName) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(folderAndName.getBytes(StandardCharsets.UTF_8));
    }

    private static void download(HttpExchange exchange) throws Exception {
        Path drive = StandInServer.data().resolve("drive").normalize();
        Path file = null;
        try {
            String path = new String(Base64.getUrlDecoder().decode(StandInServer.query(exchange, "id")), StandardCharsets.UTF_8);
            file = drive.resolve(path).normalize();
        } catch (IllegalArgumentException e) {
            // not an id of ours
        }
        if (file == null || !file.startsWith(drive) || file.getParent().equals(drive) || !Files.isRegularFile(file)) {
            StandInServer.error(exchange, 404, "File not found.");
            return;
        }
        StandInServer.file(exchange, file);
    }
}

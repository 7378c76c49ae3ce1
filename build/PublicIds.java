/*
 * Reads every R constant's id from R.java, collects the resources that res/ defines, checks each
 * R.type.name used in the Java sources against that set, and prints public.xml entries for the
 * defined resources that R.java also numbers. All three passes share the key form type/name, with
 * dots in values names turned into underscores as R fields have them. The check runs before any
 * output is built, so a failing run prints only the error list and exits with status 1.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes a res/values/public.xml that gives every resource defined under res/ the id that the
 * hand-written R.java holds for it, so aapt's output matches the ids the code was compiled with.
 * Fails when the code uses an R constant that res/ does not define.
 * Usage: java PublicIds.java R.java resDir javaSrcDir
 */
public class PublicIds {
    /**
     * CLASS and FIELD are matched line by line, so a nested class header or a field is only
     * recognized when it is written in exactly this form on one line.
     */
    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+) = (\\d+);");
    /**
     * Group 1 is the tag, group 2 the attributes before name, group 3 the name and group 4 the
     * attributes after it; groups 2 and 4 are searched together for a type attribute on item tags.
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(string|color|dimen|style|string-array|integer-array|array|item)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
    private static final Pattern TYPE_ATTR = Pattern.compile("type=\"(\\w+)\"");
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");
    /**
     * The lookbehind rejects a dot or word character before R, so android.R.layout.x and names
     * such as MyR.id.y are not taken as uses of the app's R.
     */
    private static final Pattern USE = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");

    public static void main(String[] args) throws IOException {
        // Keys look like layout/main, the same form built from res/ below and from the uses in the
        // Java sources.
        Map<String, Long> ids = new TreeMap<>();
        // type carries the last class header seen down to the fields after it; a field before any
        // header would be keyed null/name.
        String type = null;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = FIELD.matcher(line);
            // FIELD takes only a decimal literal, so a hex or negative value is not read and that
            // field gets no entry.
            if (f.find()) ids.put(type + "/" + f.group(1), Long.parseLong(f.group(2)));
        }

        // defined resources: R field key -> resource name as aapt knows it
        Map<String, String> defined = new TreeMap<>();
        Path res = Path.of(args[1]);
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The type is the folder name up to its first dash, so drawable-hdpi and
                // drawable-v21 both give drawable.
                String dir = p.getParent().getFileName().toString().split("-")[0];
                String file = p.getFileName().toString();
                // The name stops at the first dot, so icon.9.png gives icon.
                String name = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
                if (file.endsWith(".xml")) {
                    String xml = Files.readString(p);
                    // Every XML file, layouts and values alike, defines an id for each @+id/
                    // reference it holds; repeats simply overwrite the same key.
                    Matcher n = NEW_ID.matcher(xml);
                    while (n.find()) defined.put("id/" + n.group(1), n.group(1));
                    if (dir.equals("values")) {
                        Matcher v = VALUE.matcher(xml);
                        while (v.find()) {
                            String tag = v.group(1);
                            if (tag.equals("item")) {
                                // An item defines a resource only when it has a type attribute,
                                // which may come before or after name.
                                Matcher t = TYPE_ATTR.matcher(v.group(2) + v.group(4));
                                if (!t.find()) continue; // an item inside a style or array
                                tag = t.group(1);
                            }
                            // string-array and integer-array both land in R's array class, so they
                            // share the array key.
                            if (tag.endsWith("array")) tag = "array";
                            // A style named Theme.App is keyed style/Theme_App, the R field name,
                            // while the value keeps Theme.App for public.xml.
                            defined.put(tag + "/" + v.group(3).replace('.', '_'), v.group(3));
                        }
                        // A values file defines only the entries it names, never a resource under
                        // its own file name.
                        continue;
                    }
                }
                // Any other file, non-values XML included, defines one resource named after the
                // file, e.g. layout/main for res/layout/main.xml.
                defined.put(dir + "/" + name, name);
            }
        }

        TreeSet<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of(args[2]))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                // R.java is skipped because each of its own fields would otherwise count as a use.
                if (p.getFileName().toString().equals("R.java")) continue;
                Matcher u = USE.matcher(Files.readString(p));
                while (u.find()) {
                    String key = u.group(1) + "/" + u.group(2);
                    // A missing key is listed once per file it appears in; the TreeSet sorts the
                    // report and drops repeats within one file.
                    if (!defined.containsKey(key)) missing.add(key + " (" + p.getFileName() + ")");
                }
            }
        }
        if (!missing.isEmpty()) {
            System.err.println("R constants used without a resource in res/: " + missing);
            System.exit(1);
        }

        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> e : defined.entrySet()) {
            Long id = ids.get(e.getKey());
            // A resource that R.java has no field for gets no public entry, leaving its id to
            // aapt.
            if (id == null) continue;
            String t = e.getKey().substring(0, e.getKey().indexOf('/'));
            if (t.equals("id")) {
                // declared here too: aapt reads this file before the layouts that add the ids
                out.append(String.format("    <item type=\"id\" name=\"%s\"/>%n", e.getValue()));
            }
            // %08x writes the id as eight hex digits, e.g. 2131230720 becomes 0x7f080000.
            out.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t, e.getValue(), id));
        }
        System.out.print(out.append("</resources>\n"));
    }
}

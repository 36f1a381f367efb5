// Build helper, run by the pom before compiling: unpacks the AARs, links the resources with
// Debian's aapt (v1) into the resource APK that Robolectric loads, generates the libraries'
// R classes, and keeps the ids that src/main/java/com/pririnia/hudo/R.java gives.
// Arguments: project dir, build dir, android-all jar.

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Every method is static, and all but main read the project and build folders through the shared
 * fields, so main must set them before anything else runs.
 */
public class AndroidResources {
    /**
     * Passed with -I to both aapt package runs and dumped by frameworkStub to learn which android:
     * attrs and colours already have ids.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Path project, build;

    /**
     * The steps run in a fixed order: unpack each AAR once, collect its res folder and package,
     * relink only when the stamp differs, then rewrite test_config.properties on every run.
     */
    public static void main(String[] args) throws Exception {
        project = Paths.get(args[0]);
        build = Paths.get(args[1]);
        Path androidAll = Paths.get(args[2]);
        Path classes = Files.createDirectories(build.resolve("classes"));

        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // trim drops the trailing newline, so the last entry still ends in ".aar"; entries that
        // are plain jars fail the suffix test and are skipped.
        String list = Files.readString(build.resolve("aars.txt")).trim();
        for (String aar : list.split(File.pathSeparator)) {
            if (!aar.endsWith(".aar")) continue;
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            Path dir = build.resolve("aars").resolve(name);
            // The .done marker is created last, so an AAR whose unpacking or patching threw is
            // redone in full on the next run; REPLACE_EXISTING lets the redo overwrite what was
            // written.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Paths.get(aar), dir);
                // All jars of all AARs go into one shared classes folder, so a class path present
                // in two jars keeps the copy from the later AAR.
                for (Path jar : jars(dir)) unzip(jar, classes);
                patchResources(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add their manifest package, and only those packages
            // get an R class from --extra-packages.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            // Folders are kept in aars.txt order, which is also the order of the -S flags in link.
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        }

        Path appRes = project.resolve("src/main/res");
        Path stamp = build.resolve("android-resources.stamp");
        // The stamp covers the pinned ids in R.java and the AAR list as well as the resources, so
        // changing any of them forces a relink.
        String inputs = stamp(List.of(appRes, project.resolve("src/main/AndroidManifest.xml"),
                project.resolve("src/main/java/com/pririnia/hudo/R.java"), build.resolve("aars.txt"), project.resolve("build")));
        // The stamp is written only after link returns; if aapt or javac fails, the old stamp
        // stays and the next run links again.
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(inputs)) {
            link(appRes, resDirs, packages, androidAll, classes);
            Files.writeString(stamp, inputs);
        }

        Path assets = Files.createDirectories(build.resolve("assets"));
        Path config = Files.createDirectories(build.resolve("test-classes/com/android/tools"));
        // Rewritten on every run, even when linking was skipped; the assets folder is created
        // empty above, and resources.ap_ is the file link asks aapt to write.
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + build.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=com.pririnia.hudo\n");
    }

    // Sizes and times of every input file, so that an unchanged build skips aapt and javac.
    static String stamp(List<Path> inputs) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Path input : inputs) {
            // A missing input adds nothing, so its later appearance changes the string; Files.walk
            // on a plain file yields just that file.
            if (!Files.exists(input)) continue;
            try (Stream<Path> s = Files.walk(input)) {
                // Sorting gives the same string for the same files whatever order the file system
                // lists them in.
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                    out.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f)).append('\n');
            }
        }
        return out.toString();
    }

    // Links the resources and compiles the libraries' R classes into the classes folder.
    static void link(Path appRes, List<Path> resDirs, Set<String> packages, Path androidAll, Path classes) throws Exception {
        Path pinned = build.resolve("pinned-res");
        // pinned-res goes in as a second -S after src/main/res, so its public.xml and ids.xml bind
        // the app's resources to the ids in R.java.
        writePinnedValues(appRes, pinned.resolve("values"));
        Path stub = frameworkStub(resDirs, androidAll);

        Path gen = build.resolve("generated-sources/aapt");
        // Cleared first so R files of packages dropped from the list are not compiled again.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m writes each R.java under package folders inside -J, and --auto-add-overlay lets the
        // later -S folders add resources the app does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-F", build.resolve("resources.ap_").toString(), "-J", gen.toString(),
                "-I", FRAMEWORK, "-I", stub.toString(), "-S", appRes.toString(), "-S", pinned.toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        // The app package is taken out because aapt already makes its R from the manifest given
        // with -M; each remaining package gets an R with the same ids.
        packages.remove("com.pririnia.hudo");
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        run(cmd);
        // The generated app R.java is deleted so that the one under src/main is compiled instead;
        // the ids pinned from it keep the library R classes in agreement with it.
        Files.deleteIfExists(gen.resolve("com/pririnia/hudo/R.java"));
        // javac is taken from the JDK running this helper and writes next to the unpacked library
        // classes.
        List<String> javac = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "javac").toString(),
                "-nowarn", "-d", classes.toString()));
        try (Stream<Path> s = Files.walk(gen)) { s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString())); }
        run(javac);
    }

    /**
     * Returns classes.jar first, then any jars in libs, and an empty list when neither exists.
     */
    static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        return jars;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Folders are skipped because each file's parent is created below;
                // module-info.class is skipped so no module descriptor lands in the merged classes
                // folder.
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path out = to.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the target, such as "../x", is skipped
                // rather than written.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads from the zip stream only up to the end of the current entry.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Rewrites what aapt v1 cannot read in the libraries' resources.
    static void patchResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // Macros from every file are collected before any file is rewritten, so a reference
        // resolves whatever order the walk visits files in; a name defined twice keeps the last
        // value read.
        Map<String, String> macros = new HashMap<>();
        for (Path f : files) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f), old = text;
            // Any folder whose name starts with "values", such as values-v21, gets the values
            // rewrites; all other folders get only the id rewrite.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // For example <id name="x"/> becomes <item type="id" name="x"/>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Definitions are removed only after their values were gathered above.
                text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                // Only dimens whose text ends in "%" change, e.g. <dimen name="a">50%</dimen>
                // becomes <item type="dimen" name="a">50%</item>.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                text = dropFrameworkFormats(text);
            } else {
                // Turning "@id/ into "@+id/ makes aapt create ids that no values file declares.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // A reference is replaced both as an attribute value and as element text; with macro m
            // mapped to "@string/s", android:text="@macro/m" becomes android:text="@string/s".
            for (Map.Entry<String, String> e : macros.entrySet()) text = text.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            // Unchanged files are not rewritten, so their modification times stay as they were.
            if (!text.equals(old)) Files.writeString(f, text);
        }
    }

    static String dropFrameworkFormats(String text) {
        // Matches only start tags of attrs named android:..., e.g. <attr name="android:textColor"
        // format="color"/> loses its format and becomes <attr name="android:textColor"/>.
        Matcher m = Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]+\"[^>]*>").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        m.appendTail(out);
        return out.toString();
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        // Takes the first package="..." in the manifest, or "" when there is none.
        return m.find() ? m.group(1) : "";
    }

    // public.xml pinning R.java's ids for the resources that res/ defines, and every R.id.
    static void writePinnedValues(Path res, Path out) throws IOException {
        // Maps each nested class of R.java, in file order, to its fields and their hex ids; type
        // holds the last class seen, so fields before any class are ignored.
        Map<String, Map<String, String>> ids = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(project.resolve("src/main/java/com/pririnia/hudo/R.java"))) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);").matcher(line);
            if (c.find()) ids.put(type = c.group(1), new LinkedHashMap<>());
            else if (f.find() && type != null) ids.get(type).put(f.group(1), f.group(2));
        }
        Map<String, Set<String>> defined = definedResources(res);
        StringBuilder pub = new StringBuilder("<resources>\n"), idx = new StringBuilder("<resources>\n");
        for (Map.Entry<String, Map<String, String>> t : ids.entrySet()) {
            for (Map.Entry<String, String> r : t.getValue().entrySet()) {
                // Style fields use '_' where resource names use '.', e.g. Theme_App is pinned as
                // Theme.App.
                String name = t.getKey().equals("style") ? r.getKey().replace('_', '.') : r.getKey();
                // Every R.id entry is declared in ids.xml and pinned; entries of other types are
                // pinned only when definedResources found that name in res/.
                if (t.getKey().equals("id")) idx.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                else if (!defined.getOrDefault(t.getKey(), Set.of()).contains(name)) continue;
                pub.append("  <public type=\"").append(t.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"").append(r.getValue()).append("\"/>\n");
            }
        }
        Files.createDirectories(out);
        Files.writeString(out.resolve("public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(out.resolve("ids.xml"), idx.append("</resources>\n").toString());
    }

    static Map<String, Set<String>> definedResources(Path res) throws IOException {
        Map<String, Set<String>> defined = new HashMap<>();
        if (!Files.isDirectory(res)) return defined;
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : dirs.collect(Collectors.toList())) {
                // The type is the folder name before its first '-', e.g. drawable-hdpi gives
                // drawable.
                String type = dir.getFileName().toString().split("-")[0];
                try (Stream<Path> s = Files.list(dir)) {
                    for (Path f : s.collect(Collectors.toList())) {
                        if (!type.equals("values")) {
                            // A file resource's name is its file name up to the first dot, so
                            // bg.9.png gives bg.
                            defined.computeIfAbsent(type, k -> new HashSet<>()).add(f.getFileName().toString().replaceFirst("\\..*", ""));
                            continue;
                        }
                        Matcher m = Pattern.compile("<(string-array|integer-array|array|string|color|style|dimen|bool|integer|plurals|item type=\"(\\w+)\") name=\"([^\"]+)\"").matcher(Files.readString(f));
                        while (m.find()) {
                            // <item type="x"> gives type x; string-array, integer-array and array
                            // all count as array, and other tags keep their tag name.
                            String t = m.group(2) != null ? m.group(2) : m.group(1).endsWith("array") ? "array" : m.group(1);
                            defined.computeIfAbsent(t, k -> new HashSet<>()).add(m.group(3));
                        }
                    }
                }
            }
        }
        return defined;
    }

    // A package named "android" that gives the framework attrs and colours newer than
    // framework-res.apk, which the libraries reference, their real ids.
    static Path frameworkStub(List<Path> resDirs, Path androidAll) throws Exception {
        Path apk = build.resolve("android-stub.apk");
        // Built once: an existing android-stub.apk is returned as it is, and deleting it makes the
        // next link rebuild it.
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        // known holds type/name pairs such as attr/textColor that framework-res.apk already
        // defines.
        Matcher k = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\w+)").matcher(output(List.of("aapt", "dump", "resources", FRAMEWORK)));
        while (k.find()) known.add(k.group(1) + "/" + k.group(2));
        Set<String> wanted = new TreeSet<>();
        // Names are gathered without their type, so a referenced name is looked up among both the
        // attrs and the colours.
        Pattern ref = Pattern.compile("(?:android:|@android:color/)(\\w+)");
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = ref.matcher(Files.readString(f));
                    while (m.find()) wanted.add(m.group(1));
                }
            }
        }
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // A null parent makes android.R load from the android-all jar alone, not from this
        // helper's class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color")) {
                for (java.lang.reflect.Field field : loader.loadClass("android.R$" + type).getFields()) {
                    String name = field.getName();
                    if (!wanted.contains(name) || known.contains(type + "/" + name)) continue;
                    // An attr gets a wide format so any value a library sets is accepted; a colour
                    // gets a placeholder value, since only its id is used.
                    values.append(type.equals("attr") ? "  <attr name=\"" + name + "\" format=\"float|integer|reference|color|boolean|dimension|string\"/>\n"
                            : "  <color name=\"" + name + "\">#000000</color>\n");
                    // The id is the static field's value in android-all's android.R, so references
                    // resolve to the ids it assigns.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, field.getInt(null)));
                }
            }
        }
        Path dir = build.resolve("android-stub");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n").toString());
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n").toString());
        // -x asks aapt for framework-style (non-application) ids, which the pinned public.xml ids
        // need.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-I", FRAMEWORK, "-F", apk.toString()));
        return apk;
    }

    static String output(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor so the process never stalls on a full pipe; its exit
        // code is not checked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    // aapt warns at length about the stub's ids beyond framework-res.apk: only the rest is shown.
    static void run(List<String> cmd) throws Exception {
        // Standard error is merged into the output so the filter below applies to both; a non-zero
        // exit throws with the first two words, e.g. "failed: aapt package".
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.contains("ResourceType W") && !line.contains("Package not found for resource")) System.out.println(line);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes each file before the folder that holds it.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}

// The Android part of the Maven build, run by exec-maven-plugin in generate-sources:
// filters the source tree by the pom's exclude list, unpacks the AARs, compiles the resources
// with Debian's aapt into target/android/resources.ap_, writes the R classes and Robolectric's config.
// Arguments: basedir, android-all jar, local Maven repository, exclude list (a path a line).
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;

/**
 * Runs as one static pass. main assigns the three shared path fields before anything else, and
 * every other method resolves its paths against them, so none of the helpers works before main has
 * set base, target and work.
 */
public class AndroidBuild {
    /**
     * This package replaces ${applicationId} in the merged manifest, gets a final R class holding
     * every symbol, and is written as Robolectric's custom package.
     */
    static final String APP_PACKAGE = "com.dortevo.smartyoutubetv2.tv";
    /**
     * These packages also get a final R class with every R.txt symbol. A library whose manifest
     * names one of them gets no separate R class.
     */
    static final String[] ALSO_FULL_R = {"com.dortevo.smartyoutubetv2.common"};
    /**
     * aapt dump reads this file to learn which android resources already exist. It is also passed
     * as the second -I, after the shim.
     */
    static final Path FRAMEWORK = Paths.get("/usr/share/android-framework-res/framework-res.apk");
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        // Every output path is derived from args[0], which is made absolute first.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        work = target.resolve("android");
        Files.createDirectories(work);
        // With fewer than four arguments the exclude text is empty, so no file is excluded and
        // every source file is linked.
        filterSources(args.length > 3 ? args[3] : "");
        // Both lists come from files that must already be in work. A missing or blank file gives
        // an empty list.
        List<Path> runtimeAars = aarList("aars-runtime.txt"), testAars = aarList("aars-test.txt");
        String stamp = stamp(runtimeAars, testAars, args[1]);
        Path stampFile = work.resolve("stamp");
        // Everything else is skipped only when the stamp equals the last successful run's and the
        // resource APK exists. The stamp file is written last, so a run that throws partway leaves
        // a stale stamp or none, and the next build repeats every step.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(work.resolve("resources.ap_"))) {
            System.out.println("[android] resources up to date");
            return;
        }
        Map<Path, Path> unpacked = new LinkedHashMap<>();
        // Runtime AARs keep their unpacked directory, which is used for res, manifests and R.txt,
        // and their classes go to target/classes.
        for (Path aar : runtimeAars) unpacked.put(aar, unpack(aar, target.resolve("classes")));
        // Test AARs only contribute classes, to test-classes.
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"));
        List<Path> ordered = orderByDependencies(runtimeAars, Paths.get(args[2]));
        List<Path> resDirs = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        // Macros from all libraries are gathered before any res is rewritten, so a reference in
        // one library can take a macro defined in another. On a repeated name, the library later
        // in the order wins, because put overwrites.
        for (Path aar : ordered) collectMacros(unpacked.get(aar).resolve("res"), macros);
        for (Path aar : ordered) {
            Path res = unpacked.get(aar).resolve("res");
            if (!Files.isDirectory(res)) continue;
            // Each copy goes under work/res and is named after its unpacked directory.
            Path copy = work.resolve("res").resolve(unpacked.get(aar).getFileName());
            rewriteRes(res, copy, macros);
            resDirs.add(copy);
        }
        Path appRes = base.resolve("src/main/res");
        List<Path> allRes = new ArrayList<>();
        // The app's own res is passed first, so under the first -S rule noted at
        // orderByDependencies its values take precedence over libraries' values.
        if (Files.isDirectory(appRes)) allRes.add(appRes);
        allRes.addAll(resDirs);
        Path idsDir = work.resolve("ids-res");
        // Every @+id/ name found in any res dir is declared in a generated values file, which is
        // added as the last -S.
        writeIds(allRes, idsDir);
        allRes.add(idsDir);
        Path shim = buildShim(Paths.get(args[1]));
        Path manifest = mergeManifests(unpacked.values());
        Path symbols = work.resolve("symbols"), scratch = work.resolve("scratch");
        // scratch receives aapt's Java output (-J). It is emptied before the run and deleted after
        // it, because the R classes are built from R.txt instead.
        deleteTree(scratch);
        Files.createDirectories(symbols);
        Files.createDirectories(scratch);
        // -f overwrites the output APK, and --auto-add-overlay lets a later -S add resources that
        // earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString()));
        for (Path r : allRes) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // The shim comes before framework-res so that newer android resources resolve. -m creates
        // package directories under -J, --output-text-symbols writes R.txt into symbols, and -F
        // names the resource APK used by the tests.
        cmd.addAll(List.of("-I", shim.toString(), "-I", FRAMEWORK.toString(), "-m", "-J", scratch.toString(),
                "--output-text-symbols", symbols.toString(), "-F", work.resolve("resources.ap_").toString()));
        // A nonzero aapt exit throws here, so the stamp is never written for a failed build.
        run(cmd, true);
        writeR(symbols.resolve("R.txt"), unpacked.values());
        writeTestConfig(manifest, args[1]);
        deleteTree(scratch);
        Files.writeString(stampFile, stamp);
    }

    // ---- sources: a tree of links to src/main/java without the excluded files
    static void filterSources(String excludeText) throws IOException {
        Set<String> excludes = new HashSet<>();
        // trim also strips the trailing \r of a line from a CRLF list.
        for (String line : excludeText.split("\n")) if (!line.isBlank()) excludes.add(line.trim());
        Path src = base.resolve("src/main/java"), out = target.resolve("generated-sources/app");
        // The whole link tree is deleted first, so a file that was deleted or newly excluded loses
        // its link.
        deleteTree(out);
        Set<String> seen = new HashSet<>();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String rel = src.relativize(f).toString();
                if (excludes.contains(rel)) { seen.add(rel); continue; }
                Path link = out.resolve(rel);
                Files.createDirectories(link.getParent());
                // The link target is absolute, because src was resolved from the absolute base.
                Files.createSymbolicLink(link, f);
            }
        }
        // An exclude entry that matched nothing is only reported; it is not an error.
        for (String e : excludes) if (!seen.contains(e)) System.out.println("[android] exclude matches no file: " + e);
    }

    // ---- AARs
    static List<Path> aarList(String name) throws IOException {
        Path f = work.resolve(name);
        if (!Files.exists(f)) return List.of();
        String text = Files.readString(f).trim();
        if (text.isEmpty()) return List.of();
        // Entries are split on the platform path separator, for example two jars joined by ':' on
        // Unix give two paths.
        return Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    /**
     * Hashes the two AAR path lists, the android-all path, and the path, modification time and
     * size of every file under the app res, assets, manifest and this build script. File contents
     * are not read, only these attributes.
     */
    static String stamp(List<Path> a, List<Path> b, String androidAll) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        StringBuilder sb = new StringBuilder(a + "|" + b + "|" + androidAll);
        for (String dir : List.of("src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "build/AndroidBuild.java")) {
            Path p = base.resolve(dir);
            if (!Files.exists(p)) continue;
            try (Stream<Path> files = Files.walk(p)) {
                // Sorting fixes the walk order, so the same tree always yields the same digest.
                files.sorted().forEach(f -> {
                    // The lambda cannot throw IOException, so the exception is wrapped as
                    // unchecked and propagates out of the method.
                    try { sb.append(f).append(Files.getLastModifiedTime(f)).append(Files.size(f)).append('\n'); }
                    catch (IOException e) { throw new UncheckedIOException(e); }
                });
            }
        }
        return HexFormat.of().formatHex(md.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static Path unpack(Path aar, Path classesOut) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve("aars").resolve(name);
        deleteTree(dir);
        unzip(aar, dir, null);
        Path classes = dir.resolve("classes.jar");
        if (Files.exists(classes)) unzip(classes, classesOut, ".class");
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> jars = Files.list(libs)) {
            for (Path j : (Iterable<Path>) jars::iterator) if (j.toString().endsWith(".jar")) unzip(j, classesOut, ".class");
        }
        return dir;
    }

    /**
     * With a null suffix every file entry is extracted. Otherwise only entries ending with the
     * suffix and outside META-INF/ are extracted.
     */
    static void unzip(Path zip, Path out, String suffix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (suffix != null && !e.getName().endsWith(suffix))) continue;
                if (e.getName().startsWith("META-INF/") && suffix != null) continue;
                Path f = out.resolve(e.getName()).normalize();
                // An entry whose normalized path does not stay under out, such as ../x, is
                // skipped.
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                // Copies the current entry's bytes, and REPLACE_EXISTING lets the later source
                // win.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Each library before the libraries it depends on (aapt v1: the first -S wins).
    static List<Path> orderByDependencies(List<Path> aars, Path repo) throws Exception {
        // Each AAR is keyed as group:artifact, derived from its place in the repository layout.
        Map<String, Path> byKey = new LinkedHashMap<>();
        Map<String, List<String>> deps = new HashMap<>();
        for (Path aar : aars) {
            // The pom is expected next to the AAR, with the same file name.
            Path pom = Paths.get(aar.toString().replaceAll("\\.aar$", ".pom"));
            Path versionDir = aar.getParent(), artifactDir = versionDir.getParent();
            String artifact = artifactDir.getFileName().toString();
            // For example, repo/org/example/lib/1.0/lib-1.0.aar gives artifact lib, group
            // org.example and key org.example:lib.
            String group = repo.relativize(artifactDir.getParent()).toString().replace(File.separatorChar, '.');
            String key = group + ":" + artifact;
            byKey.put(key, aar);
            List<String> list = new ArrayList<>();
            // Without a pom, the library records no dependencies.
            if (Files.exists(pom)) {
                Document doc = parse(pom);
                NodeList ds = doc.getElementsByTagName("dependency");
                for (int i = 0; i < ds.getLength(); i++) {
                    Element d = (Element) ds.item(i);
                    // getElementsByTagName searches at any depth, so entries under
                    // dependencyManagement, which only pin versions, must be skipped explicitly.
                    if (d.getParentNode().getParentNode().getNodeName().equals("dependencyManagement")) continue;
                    // text returns an empty string for a missing tag. Such a key matches no AAR,
                    // so it is ignored later.
                    list.add(text(d, "groupId") + ":" + text(d, "artifactId"));
                }
            }
            deps.put(key, list);
        }
        List<Path> out = new ArrayList<>();
        Set<String> done = new HashSet<>();
        // reverse post-order: a library is placed after everything that depends on it
        Map<String, Set<String>> dependents = new HashMap<>();
        // Inverts deps into a map from each library to the listed AARs that depend on it. Keys may
        // name libraries that are not AARs.
        for (String k : byKey.keySet()) for (String d : deps.get(k)) dependents.computeIfAbsent(d, x -> new LinkedHashSet<>()).add(k);
        // Each start uses a fresh path set, and the AARs are started in input order.
        for (String k : byKey.keySet()) visitDependents(k, dependents, byKey, done, out, new HashSet<>());
        return out;
    }

    /**
     * Depth-first walk over dependents that adds every dependent of k before k itself. For
     * example, if lib depends on core, visiting core first recurses into lib and adds it, then
     * adds core. path collects the keys entered during one top-level call, so a key met again, for
     * example through a cycle, returns at once.
     */
    static void visitDependents(String k, Map<String, Set<String>> dependents, Map<String, Path> byKey,
                                Set<String> done, List<Path> out, Set<String> path) {
        // Keys absent from byKey are skipped, so a non-AAR dependent never reaches out.
        if (done.contains(k) || !byKey.containsKey(k) || !path.add(k)) return;
        for (String d : dependents.getOrDefault(k, Set.of())) visitDependents(d, dependents, byKey, done, out, path);
        done.add(k);
        out.add(byKey.get(k));
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        // Returns the trimmed text of the first descendant with that tag, at any depth, or an
        // empty string when there is none.
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    // ---- res rewriting for aapt v1
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    /**
     * Only XML files in values* directories are scanned. The lazy body match in MACRO stops at the
     * first closing tag, even across lines.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                if (!f.getParent().getFileName().toString().startsWith("values")) continue;
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static String inlineMacros(String s, Map<String, String> macros) {
        // Repeats replacement while references remain, so a macro whose body refers to another
        // macro resolves too. An unknown name is replaced by itself, and the limit of ten passes
        // ends the loop for such names and for self-references.
        for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
            // quoteReplacement keeps any $ or \ in a macro body literal.
            s = MACRO_REF.matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        }
        return s;
    }

    /**
     * Copies a library res tree into copy, keeping non-XML files byte for byte and rewriting XML
     * into forms aapt v1 accepts.
     */
    static void rewriteRes(Path res, Path copy, Map<String, String> macros) throws IOException {
        deleteTree(copy);
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path o = copy.resolve(res.relativize(f).toString());
                Files.createDirectories(o.getParent());
                if (!f.toString().endsWith(".xml")) { Files.copy(f, o); continue; }
                String s = Files.readString(f);
                // Macro definitions are removed, because their bodies are inlined at each
                // reference on the next line.
                s = MACRO.matcher(s).replaceAll("");
                s = inlineMacros(s, macros);
                // Both <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>.
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
                // Only a number followed by % or %p, for example 50%p, matches and becomes a
                // fraction item. A plain 12 stays a dimen.
                s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Drops the format attribute from attrs named android:..., in either attribute
                // order, so they only refer to the platform attr.
                s = s.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                if (f.getParent().getFileName().toString().startsWith("values")) s = dropRedefinedAttrs(s);
                Files.writeString(o, s);
            }
        }
    }

    // aapt v1 refuses an enum or flags attr defined by two libraries (media3-ui and exoplayer-ui): the later one refers to it
    static final Set<String> definedAttrs = new HashSet<>();
    /**
     * Matches an attr with a body, not self-closing, whose name has no namespace prefix. Group 1
     * is the name.
     */
    static final Pattern ATTR_BLOCK = Pattern.compile("<attr\\s[^>]*?name=\"([^\":]+)\"[^>]*?(?<!/)>.*?</attr>", Pattern.DOTALL);

    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL);

    /**
     * Splits the text into declare-styleable blocks and the stretches between them. An already
     * defined attr is removed outside a styleable and reduced to a bare reference inside one.
     * Names defined in this file are added to definedAttrs only after the whole file, so two
     * definitions within one file both stay.
     */
    static String dropRedefinedAttrs(String s) {
        Set<String> mine = new HashSet<>();
        StringBuilder out = new StringBuilder();
        Matcher st = STYLEABLE.matcher(s);
        int last = 0;
        while (st.find()) {
            out.append(dropAttrs(s.substring(last, st.start()), mine, ""));
            out.append(dropAttrs(st.group(), mine, null));
            last = st.end();
        }
        out.append(dropAttrs(s.substring(last), mine, ""));
        definedAttrs.addAll(mine);
        return out.toString();
    }

    /**
     * A null replacement means the dropped attr becomes <attr name="x"/>; otherwise it is replaced
     * by the given text.
     */
    static String dropAttrs(String s, Set<String> mine, String replacement) {
        return ATTR_BLOCK.matcher(s).replaceAll(m -> {
            if (definedAttrs.contains(m.group(1)))
                return Matcher.quoteReplacement(replacement != null ? replacement : "<attr name=\"" + m.group(1) + "\"/>");
            mine.add(m.group(1));
            return Matcher.quoteReplacement(m.group());
        });
    }

    static void writeIds(List<Path> resDirs, Path out) throws IOException {
        // A TreeSet sorts and deduplicates the names, so @+id/title used in two layouts yields one
        // item.
        Set<String> ids = new TreeSet<>();
        Pattern p = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path r : resDirs) try (Stream<Path> files = Files.walk(r)) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) ids.add(m.group(1));
            }
        }
        // The generated directory is recreated each run, so ids no longer used disappear.
        deleteTree(out);
        Files.createDirectories(out.resolve("values"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(out.resolve("values/ids.xml"), sb.append("</resources>\n").toString());
    }

    // ---- a package named android holding the public resources newer than framework-res.apk (API 29)
    static Path buildShim(Path androidAll) throws Exception {
        Path apk = work.resolve("android-shim.apk");
        Set<String> known = new HashSet<>();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:]+):");
        for (String line : run(List.of("aapt", "dump", "resources", FRAMEWORK.toString()), false).split("\n")) {
            Matcher m = spec.matcher(line);
            // Lines of the form "spec resource 0x... android:type/name:" become type/name keys.
            if (m.find()) known.add(m.group(1) + "/" + m.group(2));
        }
        StringBuilder defs = new StringBuilder(), pub = new StringBuilder();
        // A null parent keeps the loader from seeing the build's own classpath, so android.R is
        // read only from the android-all jar.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "string", "style", "id", "integer", "bool", "drawable")) {
                Class<?> c;
                // A type whose R class is absent from the jar is skipped.
                try { c = cl.loadClass("android.R$" + type); } catch (ClassNotFoundException e) { continue; }
                Map<Integer, Integer> typeBytes = new HashMap<>();
                // Counts the fields per type byte, which is bits 16 to 23 of the id.
                for (Field f : c.getFields()) if (f.getType() == int.class) typeBytes.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
                // The most frequent type byte is kept. A class with no int field would make max
                // throw.
                int mainType = Collections.max(typeBytes.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (Field f : c.getFields()) {
                    if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
                    if (((f.getInt(null) >> 16) & 0xff) != mainType) continue; // aapt v1 keeps one type code a type
                    // Field names use _ where resource names may use a dot, so both spellings are
                    // checked against framework-res.
                    String name = f.getName(), resName = name.replace('_', '.');
                    if (known.contains(type + "/" + name) || known.contains(type + "/" + resName)) continue;
                    // Styles are declared under the dotted name.
                    if (type.equals("style")) name = resName;
                    int id = f.getInt(null);
                    // %08x pads the id to eight hex digits.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                    switch (type) {
                        case "attr": defs.append("  <attr name=\"").append(name).append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n"); break;
                        case "color": defs.append("  <color name=\"").append(name).append("\">#ff808080</color>\n"); break;
                        case "dimen": defs.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                        case "string": defs.append("  <string name=\"").append(name).append("\">").append(name).append("</string>\n"); break;
                        case "style": defs.append("  <style name=\"").append(name).append("\"/>\n"); break;
                        case "id": defs.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
                        case "integer": defs.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
                        case "bool": defs.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
                        default: defs.append("  <drawable name=\"").append(name).append("\">#00000000</drawable>\n");
                    }
                }
            }
        }
        Path dir = work.resolve("shim");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), "<resources>\n" + defs + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n" + pub + "</resources>\n");
        // -x makes aapt build non-application resource ids, matching the platform ids given in
        // public.xml.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), true);
        return apk;
    }

    // ---- manifest: the app's, with the libraries' permissions and components
    static Path mergeManifests(Collection<Path> aarDirs) throws Exception {
        Document app = parse(base.resolve("src/main/AndroidManifest.xml"));
        Element appRoot = app.getDocumentElement();
        Element application = (Element) appRoot.getElementsByTagName("application").item(0);
        Set<String> perms = new HashSet<>();
        NodeList own = appRoot.getElementsByTagName("uses-permission");
        // Attributes are looked up by their literal prefixed name, because the default parser
        // factory is not namespace-aware.
        for (int i = 0; i < own.getLength(); i++) perms.add(((Element) own.item(i)).getAttribute("android:name"));
        for (Path dir : aarDirs) {
            Path m = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element root = parse(m).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                // perms.add returns false for a name already seen, so each permission is inserted
                // once.
                if (e.getTagName().equals("uses-permission") && perms.add(e.getAttribute("android:name"))) {
                    // importNode makes a deep copy owned by the app document, which DOM requires
                    // before insertion.
                    appRoot.insertBefore(clean(app.importNode(e, true)), application);
                } else if (e.getTagName().equals("application")) {
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                        if (c instanceof Element) application.appendChild(clean(app.importNode(c, true)));
                }
            }
        }
        Path out = work.resolve("AndroidManifest.xml");
        String xml = toXml(app).replace("${applicationId}", APP_PACKAGE);
        Files.writeString(out, xml);
        return out;
    }

    static Node clean(Node n) {
        if (n instanceof Element) {
            Element e = (Element) n;
            NamedNodeMap attrs = e.getAttributes();
            // The loop runs backwards because removing an attribute shifts the later indexes of
            // the NamedNodeMap.
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                String name = attrs.item(i).getNodeName();
                if (name.startsWith("tools:") || name.equals("xmlns:tools")) e.removeAttribute(name);
            }
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) clean(c);
        }
        return n;
    }

    // ---- R classes from R.txt: the app's packages get every symbol, each library its own
    static void writeR(Path rTxt, Collection<Path> aarDirs) throws Exception {
        // R.txt lines have the form "type class name value". A later line with the same class and
        // name replaces the earlier text but keeps the first position.
        Map<String, String> lines = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // The limit of 4 keeps an int[] value such as "{ 0x1, 0x2 }" whole. Lines with fewer
            // fields are skipped.
            String[] p = line.split(" ", 4);
            if (p.length == 4) lines.put(p[1] + " " + p[2], line);
        }
        Path out = target.resolve("generated-sources/r");
        deleteTree(out);
        List<String> pkgs = new ArrayList<>(List.of(APP_PACKAGE));
        pkgs.addAll(List.of(ALSO_FULL_R));
        // The app and ALSO_FULL_R packages get every symbol as a final constant.
        for (String pkg : pkgs) writeRClass(out, pkg, lines.values(), true);
        for (Path dir : aarDirs) {
            Path libR = dir.resolve("R.txt"), m = dir.resolve("AndroidManifest.xml");
            // A library needs both R.txt and a manifest. The first AAR that names a package claims
            // it, and later ones with the same package are skipped.
            if (!Files.exists(libR) || !Files.exists(m)) continue;
            String pkg = parse(m).getDocumentElement().getAttribute("package");
            if (pkg.isEmpty() || pkgs.contains(pkg)) continue;
            pkgs.add(pkg);
            List<String> mine = new ArrayList<>();
            for (String line : Files.readAllLines(libR)) {
                String[] p = line.split(" ", 4);
                // The library lists its own symbols but takes their values from the app's R.txt,
                // so the ids agree. Symbols missing from the app's R.txt are dropped.
                if (p.length == 4 && lines.containsKey(p[1] + " " + p[2])) mine.add(lines.get(p[1] + " " + p[2]));
            }
            writeRClass(out, pkg, mine, false);
        }
    }

    static void writeRClass(Path out, String pkg, Collection<String> lines, boolean fin) throws IOException {
        // The TreeMap orders the nested classes by type name, and each class keeps the input order
        // of its lines.
        Map<String, StringBuilder> types = new TreeMap<>();
        String mod = fin ? "public static final " : "public static ";
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            StringBuilder sb = types.computeIfAbsent(p[1], t -> new StringBuilder());
            // The value already carries its braces, giving for example new int[]{ 0x1, 0x2 }.
            if (p[0].equals("int[]")) sb.append("    ").append(mod).append("int[] ").append(p[2]).append(" = new int[]")
                    .append(p[3]).append(";\n");
            else sb.append("    ").append(mod).append("int ").append(p[2]).append(" = ").append(p[3]).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        Path f = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src.append("}\n").toString());
    }

    /**
     * Writes Robolectric's config onto the test classpath, pointing at the merged manifest and the
     * resource APK, and maps the android-all coordinate to the local jar.
     */
    static void writeTestConfig(Path manifest, String androidAll) throws IOException {
        Path tc = target.resolve("test-classes");
        Files.createDirectories(tc.resolve("com/android/tools"));
        Files.writeString(tc.resolve("com/android/tools/test_config.properties"),
                "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + work.resolve("resources.ap_")
                        + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
        String jar = Paths.get(androidAll).getFileName().toString();
        // For example, android-all-11-robolectric-1.jar gives version 11-robolectric-1.
        String version = jar.replaceAll("^android-all-", "").replaceAll("\\.jar$", "");
        // The colons in the key are escaped, as properties syntax requires.
        Files.writeString(tc.resolve("robolectric-deps.properties"),
                "org.robolectric\\:android-all\\:" + version + "=" + androidAll + "\n");
    }

    // ---- helpers
    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f1 = DocumentBuilderFactory.newInstance();
        return f1.newDocumentBuilder().parse(f.toFile());
    }

    static String toXml(Document d) throws Exception {
        // A transformer without a stylesheet copies the DOM to text unchanged.
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new javax.xml.transform.dom.DOMSource(d), new javax.xml.transform.stream.StreamResult(w));
        return w.toString();
    }

    static String run(List<String> cmd, boolean echo) throws Exception {
        // stderr is merged into stdout, and all output is read before waitFor, so a full pipe
        // cannot stall the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (echo) for (String line : out.split("\n"))
            if (!line.isBlank() && !line.contains("beyond type entryCount") && !line.contains("Done")) System.out.println("[aapt] " + line);
        // A nonzero exit throws with the first two command words, for example "aapt package failed
        // (1)". The output is returned for parsing by dump.
        if (rc != 0) throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed (" + rc + ")");
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        // NOFOLLOW_LINKS makes a dangling link still count as existing, so it is removed too.
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> files = Files.walk(p)) {
            // Reverse order deletes children before their parent. walk does not follow links, so
            // the links in generated-sources are deleted without touching the files they point to.
            for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}

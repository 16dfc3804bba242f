/*
 * Prepares the Android inputs of a plain JVM build: main walks the AAR directories in sorted
 * order, unpacks each into android/unpacked/<name>, patches its XML resources, runs jetifier on
 * any jar that still names android/support classes and extracts the classes into the main or test
 * output. The unpacked directories of the main AARs then feed runAapt, which regenerates gen, the
 * merged assets and resources.ap_ in a single aapt call. Each stage keeps its own stamp (a .done
 * file plus a marker under META-INF/aars, and aapt.inputs) and is skipped while that stamp still
 * matches. Stamps are written only after the work succeeds, so a failed run repeats the work next
 * time.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
 * unpacks every AAR that maven-dependency-plugin copied, puts its classes.jar (and libs/*.jar) into the
 * class output directory (test AARs into the test one), rewrites support-v4 references to AndroidX with
 * jetifier, makes library resources acceptable to Debian's aapt, then runs aapt to write the R classes of
 * the app and of every library (same ids) and the resource apk that Robolectric loads.
 * Work already done in the build directory is skipped.
 *
 * Arguments: baseDir androidDir classesDir testClassesDir framework-res.apk
 */
public class AndroidBuild {

    /**
     * The app's own package; runAapt leaves it out of --extra-packages even when a library
     * manifest declares it.
     */
    static final String APP_PACKAGE = "com.drarimex.contact";

    public static void main(String[] args) throws Exception {
        // Positional arguments in the order given in the class comment; fewer than five throws
        // ArrayIndexOutOfBoundsException before anything is touched.
        Path base = Path.of(args[0]);
        Path android = Path.of(args[1]);
        Path classes = Path.of(args[2]);
        Path testClasses = Path.of(args[3]);
        Path framework = Path.of(args[4]);
        // Checked before any unpacking, so a missing framework apk fails at once rather than after
        // all the AAR work.
        if (!Files.isRegularFile(framework)) {
            throw new IllegalStateException(framework + " is missing: apt-get install -y aapt android-framework-res");
        }
        // Only these main AAR directories are handed to runAapt; test AARs contribute classes but
        // no resources.
        List<Path> libs = unpackAll(android.resolve("aars"), android.resolve("unpacked"), classes, List.of());
        // The main list is passed as skip, so a test AAR whose file name matches a main AAR maps
        // to the same unpacked directory and is left alone; the returned list is discarded.
        unpackAll(android.resolve("test-aars"), android.resolve("unpacked"), testClasses, libs);
        runAapt(base, android, libs, framework);
    }

    /** Unpacks each AAR below aarDir; returns the unpacked directories, in a fixed order. */
    static List<Path> unpackAll(Path aarDir, Path unpackedRoot, Path classes, List<Path> skip) throws Exception {
        List<Path> result = new ArrayList<>();
        // A missing directory, for example when there are no test AARs, yields an empty list.
        if (!Files.isDirectory(aarDir)) {
            return result;
        }
        List<Path> aars;
        try (Stream<Path> s = Files.walk(aarDir)) {
            // Sorting fixes the order across runs; that order reaches aapt's -S list and the
            // aapt.inputs signature, so it must stay stable or aapt would rerun needlessly.
            aars = s.filter(p -> p.toString().endsWith(".aar") && Files.isRegularFile(p)).sorted().toList();
        }
        // The markers live in the class output, so deleting that output forces the classes to be
        // extracted again even when .done in the unpacked directory still matches.
        Path markers = classes.resolve("META-INF/aars");
        Files.createDirectories(markers);
        for (Path aar : aars) {
            // For example foo.aar gives the directory unpacked/foo and the marker
            // META-INF/aars/foo.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpackedRoot.resolve(name);
            if (skip.contains(dir)) {
                continue;
            }
            Path done = dir.resolve(".done");
            Path marker = markers.resolve(name);
            // Size and modification time in milliseconds, for example a 2048-byte file at 7000 ms
            // gives "2048:7000"; a replaced AAR almost always changes one of them.
            String stamp = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
            // Added before the up-to-date check, so AARs that are skipped still reach runAapt.
            result.add(dir);
            if (Files.isRegularFile(done) && Files.readString(done).equals(stamp) && Files.isRegularFile(marker)) {
                continue;
            }
            // Unzip only adds or overwrites, so the old tree is removed first; this also drops any
            // earlier -jetified jar.
            deleteTree(dir);
            unzip(aar, dir);
            fixResources(dir.resolve("res"));
            List<Path> jars = new ArrayList<>();
            if (Files.isRegularFile(dir.resolve("classes.jar"))) {
                jars.add(dir.resolve("classes.jar"));
            }
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                if (usesSupportLibrary(jar)) {
                    // jetify writes a sibling jar and leaves the original jar untouched.
                    jar = jetify(jar);
                }
                unzipClasses(jar, classes);
            }
            // Both stamps are written last, so an exception anywhere above leaves the AAR to be
            // redone on the next run.
            Files.writeString(done, stamp);
            Files.writeString(marker, stamp);
        }
        return result;
    }

    /** The three rewrites Debian's aapt (version 1) needs in library resources. */
    static void fixResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        // Turns <id name="x"/> into <item type="id" name="x"/>; a tag with any attribute other
        // than name is not matched.
        Pattern idTag = Pattern.compile("<id(\\s+name=\"[^\"]*\")\\s*/>");
        // Drops the format from a redeclared platform attribute, for example <attr
        // name="android:textSize" format="dimension" becomes <attr name="android:textSize".
        Pattern androidAttr = Pattern.compile("(<attr\\s+name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"");
        // The same rewrite when format comes before name: <attr format="color" name="android:tint"
        // becomes <attr name="android:tint".
        Pattern androidAttrFormatFirst = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]*\")");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).toList();
        }
        for (Path f : files) {
            // The resource type directory, qualifiers included, such as values-de or layout-land;
            // startsWith accepts every qualified variant.
            String dirName = f.getParent().getFileName().toString();
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String fixed = text;
            if (dirName.startsWith("values")) {
                fixed = idTag.matcher(fixed).replaceAll("<item type=\"id\"$1/>");
                fixed = androidAttr.matcher(fixed).replaceAll("$1");
                fixed = androidAttrFormatFirst.matcher(fixed).replaceAll("<attr $1");
            } else if (dirName.startsWith("layout") || dirName.startsWith("xml")) {
                // A plain text replace on every "@id/ reference, for example "@id/title" becomes
                // "@+id/title", so an id that is first referenced there is also declared there.
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            // Unchanged files are not rewritten, so they keep their modification times.
            if (!fixed.equals(text)) {
                Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static boolean usesSupportLibrary(Path jar) throws IOException {
        // Class files store class names with slashes, and this ASCII text encodes to the same
        // bytes in their modified UTF-8; ISO-8859-1 gives exactly one byte per character.
        byte[] needle = "android/support/".getBytes(StandardCharsets.ISO_8859_1);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Only .class entries are read in full; the first hit returns at once, and a jar
                // with no hit is scanned to the end.
                if (e.getName().endsWith(".class") && indexOf(in.readAllBytes(), needle) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Naive byte search returning the first offset or -1; for data "xxabc" and needle "abc" it
     * returns 2, and an empty needle returns 0.
     */
    static int indexOf(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= data.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Rewrites android.support references to AndroidX; returns the rewritten jar. */
    static Path jetify(Path jar) {
        // For example libs/foo.jar becomes libs/foo-jetified.jar in the same directory.
        Path out = jar.resolveSibling(jar.getFileName().toString().replaceAll("\\.jar$", "-jetified.jar"));
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        processor.transform2(Set.of(new FileMapping(jar.toFile(), out.toFile())), true, false);
        // Makes a silent jetifier failure stop the build instead of extracting nothing.
        if (!Files.isRegularFile(out)) {
            throw new IllegalStateException("jetifier wrote no " + out);
        }
        return out;
    }

    static void runAapt(Path base, Path android, List<Path> libs, Path framework) throws Exception {
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path appAssets = base.resolve("src/main/assets");
        Path gen = android.resolve("gen");
        Path apk = android.resolve("resources.ap_");
        Path sig = android.resolve("aapt.inputs");

        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> assetDirs = new ArrayList<>();
        if (Files.isDirectory(appAssets)) {
            assetDirs.add(appAssets);
        }
        for (Path lib : libs) {
            // Empty res directories are left out, so they never reach the -S list or the
            // signature.
            if (Files.isDirectory(lib.resolve("res")) && !isEmptyDir(lib.resolve("res"))) {
                resDirs.add(lib.resolve("res"));
            }
            if (Files.isDirectory(lib.resolve("assets"))) {
                assetDirs.add(lib.resolve("assets"));
            }
            Path rTxt = lib.resolve("R.txt");
            // Only libraries with a non-empty R.txt get an R class of their own through
            // --extra-packages.
            if (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) {
                String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
                // Duplicates are dropped, so two AARs declaring the same package yield one entry.
                if (pkg != null && !pkg.equals(APP_PACKAGE) && !packages.contains(pkg)) {
                    packages.add(pkg);
                }
            }
        }
        // Signature of the library inputs, for example "/u/a/res\n/u/b/res\ncom.a:com.b"; any
        // change to the res list or the package list forces aapt to run again.
        String inputs = String.join("\n", resDirs.stream().map(Path::toString).toList()) + "\n"
                + String.join(":", packages);
        // Only the app's own inputs are timed; library changes are seen only through the
        // signature.
        long newest = Math.max(newest(manifest), Math.max(newest(appRes), newest(appAssets)));
        // Skips aapt only when every output exists, the signature matches and the apk is at least
        // as new as every app input file.
        if (Files.isRegularFile(apk) && Files.isDirectory(gen) && Files.isRegularFile(sig)
                && Files.readString(sig).equals(inputs) && Files.getLastModifiedTime(apk).toMillis() >= newest) {
            return;
        }
        // gen is rebuilt from scratch, so R classes of packages no longer listed disappear.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path assets = android.resolve("assets");
        // Assets are merged from scratch: the app first, then the libraries in order, and a later
        // file with the same relative path replaces an earlier one.
        deleteTree(assets);
        Files.createDirectories(assets);
        for (Path dir : assetDirs) {
            copyTree(dir, assets);
        }
        Files.copy(manifest, android.resolve("AndroidManifest.xml"), StandardCopyOption.REPLACE_EXISTING);

        // -m creates the package directories under -J, and --auto-add-overlay lets the later -S
        // directories add new resources rather than only override existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework.toString()));
        // The app's res goes first, ahead of the library directories in their sorted order.
        if (Files.isDirectory(appRes)) {
            cmd.add("-S");
            cmd.add(appRes.toString());
        }
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        // Always passed, because the merged assets directory was just created, even if it stays
        // empty.
        cmd.add("-A");
        cmd.add(assets.toString());
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        // aapt writes its messages straight to the build's console.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            // The apk is removed so a later run cannot treat a stale one as up to date; the
            // signature is not written on failure.
            Files.deleteIfExists(apk);
            throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
        }
        Files.writeString(sig, inputs);
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) {
            return null;
        }
        // Takes the first package attribute inside the <manifest tag and needs whitespace before
        // it, for example <manifest package="com.a"> gives com.a.
        Matcher m = Pattern.compile("<manifest[^>]*\\spackage=\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Latest modification time anywhere in the tree, root included; a missing path gives 0 and an
     * unreadable entry counts as 0.
     */
    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) {
            return 0;
        }
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(f -> {
                try {
                    return Files.getLastModifiedTime(f).toMillis();
                } catch (IOException e) {
                    return 0;
                }
            }).max().orElse(0);
        }
    }

    static boolean isEmptyDir(Path dir) throws IOException {
        // True when the directory has no entries at all.
        try (Stream<Path> s = Files.list(dir)) {
            return s.findAny().isEmpty();
        }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries that would resolve outside dest, such as ../x, are skipped.
                Path target = dest.resolve(e.getName()).normalize();
                if (!target.startsWith(dest)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent directories are created here because a zip need not list its
                    // directories as entries.
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Unzips the classes of a jar (not its META-INF) into dest. */
    static void unzipClasses(Path jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // && binds tighter than ||, so directories and all of META-INF are skipped except
                // META-INF/services, which keeps ServiceLoader registrations on the classpath.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) {
                    continue;
                }
                // Files from a later jar replace files already extracted by an earlier one.
                Path target = dest.resolve(n).normalize();
                if (!target.startsWith(dest)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each directory exists before
            // its files are copied; the root maps to to itself.
            for (Path p : (Iterable<Path>) s::iterator) {
                // Going through a string resolves the relative path even when from and to belong
                // to different filesystem providers.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            List<Path> all = new ArrayList<>(s.toList());
            // The walk lists parents before children; reversing it deletes every directory only
            // after its contents.
            Collections.reverse(all);
            for (Path p : all) {
                Files.delete(p);
            }
        }
    }
}

// Build helper run by exec-maven-plugin at generate-sources: puts the classes of the AAR dependencies
// on the classpath (unzips classes.jar and libs/*.jar into the class folders), collects their res/ and
// package names, and runs Debian's aapt to make R and the resource package that Robolectric reads.
// Args: aarDir testAarDir classesDir testClassesDir buildDir manifest resDir genDir apOut frameworkRes
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Prepares an Android test build from AAR archives, then generates resources with aapt. main walks
 * the sorted *.aar files of the first folder and, for each one, unpacks its jars into the class
 * folder, copies its res/ files to buildDir/aar-res/<name> and records the package named in its
 * manifest. Archives in the second folder whose file name was not seen in the first have only
 * their jars unpacked, into the test class folder. The collected res folders and packages then
 * become extra -S and --extra-packages arguments of a single aapt package run, which writes R
 * sources to genDir and the resource package to apOut.
 */
public class Aars {
    public static void main(String[] a) throws Exception {
        Path aarDir = Paths.get(a[0]), testAarDir = Paths.get(a[1]);
        Path classes = Paths.get(a[2]), testClasses = Paths.get(a[3]), build = Paths.get(a[4]);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // File names of the main archives, so an archive present in both folders is unpacked only
        // once, into the main classes.
        Set<String> main = new HashSet<>();
        for (Path aar : list(aarDir)) {
            main.add(aar.getFileName().toString());
            unpack(aar, classes, build.resolve("aar-res"), resDirs, packages);
        }
        for (Path aar : list(testAarDir)) {
            if (!main.contains(aar.getFileName().toString())) {
                unpack(aar, testClasses, null, null, null);
            }
        }
        Path gen = Paths.get(a[7]);
        Files.createDirectories(gen);
        // -m makes aapt create package folders under -J, --auto-add-overlay lets the later -S
        // folders add resources the first lacks, and -I supplies the framework resources to link
        // against.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", a[5], "-I", a[9], "-S", a[6]));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // Packages are joined with colons, so libraries a.b and c.d give a.b:c.d and aapt also
        // writes an R class under each; the TreeSet keeps them sorted and without duplicates.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(Arrays.asList("-J", gen.toString(), "-F", a[8]));
        // The assets folder is looked up beside the res folder, so src/main/res gives
        // src/main/assets, and it is passed only when it exists.
        Path assets = Paths.get(a[6]).getParent().resolve("assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log; a non-zero exit fails the build and
        // reports the full command.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
    }

    static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        // A missing folder yields an empty list. Sorting fixes the unpack order, so when two
        // archives hold the same class path, the later archive's copy overwrites the earlier one.
        if (Files.isDirectory(dir)) try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) { s.forEach(out::add); }
        Collections.sort(out);
        return out;
    }

    static void unpack(Path aar, Path classes, Path resRoot, List<String> resDirs, Set<String> packages) throws IOException {
        // The archive name without .aar names its res subfolder, which keeps each library's
        // resources apart.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Null resRoot or packages, as passed for test archives, turn off the res and
                // manifest branches.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipJar(zip.getInputStream(e), classes);
                } else if (resRoot != null && n.startsWith("res/") && !e.isDirectory()) {
                    copy(zip.getInputStream(e), resRoot.resolve(name).resolve(n));
                } else if (packages != null && n.equals("AndroidManifest.xml")) {
                    String xml = new String(readAll(zip.getInputStream(e)), "UTF-8");
                    // The first package="..." attribute found in the text is taken; a manifest
                    // without one adds no package.
                    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(xml);
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        // Only archives that actually held res files contribute an -S folder.
        if (resDirs != null && Files.isDirectory(resRoot.resolve(name).resolve("res"))) {
            resDirs.add(resRoot.resolve(name).resolve("res").toString());
        }
    }

    static void unzipJar(InputStream in, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Directory entries are skipped because copy creates the parents, and META-INF entries
            // are not copied into the class folder.
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(z, dest.resolve(e.getName()));
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.write(to, readAll(in));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads until the stream reports no more bytes, holding the whole entry in memory.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}

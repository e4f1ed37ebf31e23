/*
 * Walks the class path and opens every AAR as a zip. It reads the AAR's inner classes.jar as a
 * stream and writes each file entry under the output folder by its path.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path, so this copies the classes.jar content of each AAR
 * on the given class path (less META-INF/MANIFEST.MF) into the output folder.
 * Usage: java tools/UnpackAars.java OUTPUT_DIR AAR_CLASSPATH
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[0]);
        // With no second argument the loop has nothing to do, and the folder is left as it was.
        for (String aar : args.length > 1 ? args[1].split(java.io.File.pathSeparator) : new String[0]) {
            if (!aar.endsWith(".aar")) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                // An AAR without classes.jar contributes nothing.
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                        if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                        Path target = out.resolve(entry.getName());
                        Files.createDirectories(target.getParent());
                        // Files.copy reads the zip stream only to the end of the current entry.
                        // REPLACE_EXISTING means a class present in two AARs ends up as the copy
                        // from the later one on the path.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}

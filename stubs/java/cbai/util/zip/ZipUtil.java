/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /** Every file under srcDir, named relative to it, into destDir/zipName. */
    public static void zip(String srcDir, String destDir, String zipName) throws IOException {
        Path src = Paths.get(srcDir);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(src)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        new File(destDir).mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(destDir, zipName)))) {
            for (Path file : files) {
                zos.putNextEntry(new ZipEntry(src.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }
}

// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.exception.KDException;

/**
 * Files kept under a folder of the temp directory. A saved file's url is its path below that
 * folder, e.g. "attachment/3f2a.../report.xlsx".
 */
public class FileService {

    private final Path root;
    private final String prefix;

    FileService(Path root, String prefix) {
        this.root = root;
        this.prefix = prefix;
    }

    /** Saves the bytes as a new file and returns its url. */
    public String upload(String fileName, byte[] content) {
        String url = prefix + "/" + UUID.randomUUID() + "/" + fileName;
        Path file = root.resolve(url);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        } catch (IOException e) {
            throw new KDException("file not saved: " + fileName, e);
        }
        return url;
    }

    /** Opens the file saved under the url; a url that is a path of an existing local file opens that file. */
    public InputStream getInputStream(String url) {
        Path file = root.resolve(url);
        if (!Files.isRegularFile(file) && Files.isRegularFile(Path.of(url))) {
            file = Path.of(url);
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new KDException("file not found: " + url, e);
        }
    }
}

// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.fileservice;

import java.nio.file.Path;

public class FileServiceFactory {

    private static final Path ROOT = Path.of(System.getProperty("java.io.tmpdir"), "kd-stand-in-files");
    private static final FileService ATTACHMENT = new FileService(ROOT, "attachment");
    private static final FileService FILE = new FileService(ROOT, "file");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getFileService() {
        return FILE;
    }
}

package gov.ca.water.common.io;

import java.io.File;

/**
 * Helpers for the handling of files and folders.
 */
public class FileManager {

    // <editor-fold defaultstate="collapsed" desc="Static Methods">
    /**
     * Get the folder of the given name under the system's temp folder; it is made if missing.
     *
     * @param folderName the name of the folder
     * @return the folder
     */
    public static File getTempDirectory(String folderName) {
        File result = new File(System.getProperty("java.io.tmpdir"), folderName);
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    /**
     * Replace the extension of the file path with the new extension; add it if the file
     * name has none.
     *
     * @param filePath the file path
     * @param fileExt the new extension (without the ".")
     * @return the new file path
     */
    public static String changeFileExtension(String filePath, String fileExt) {
        int extPos = filePath.lastIndexOf('.');
        // A dot at or before the last separator belongs to a folder name, and a missing dot gives
        // -1; both append instead. For example, "a.b/c" becomes "a.b/c.pdf".
        if (extPos <= filePath.lastIndexOf(File.separatorChar)) {
            extPos = filePath.length();
        }
        // For example, "new/folder/report.doc" with "pdf" gives "new/folder/report.pdf".
        return filePath.substring(0, extPos) + "." + fileExt;
    }
    // </editor-fold>
}

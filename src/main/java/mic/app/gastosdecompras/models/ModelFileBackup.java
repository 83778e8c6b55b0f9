/*
 * Describes one backup, either a local file or an entry known only by name and identifiers. Each
 * constructor fills a different subset of fields and leaves the others null, so callers should
 * read only the getters that match the constructor they used.
 */
package mic.app.gastosdecompras.models;

import java.io.File;
import java.sql.Date;
import java.sql.Time;

public class ModelFileBackup {
    private File file;
    private String fileName;
    private String fileDate;
    private String fileTime;
    private String fileFormat;
    private String idBackup;
    private String dateCreated;
    private String fileId;
    private String appCreated;

    /**
     * Derives the name, date and time from the file's last-modified timestamp; java.sql.Date and
     * Time format these as yyyy-mm-dd and hh:mm:ss in the default time zone.
     */
    public ModelFileBackup(File file, String fileFormat) {
        Date dateTime = new Date(file.lastModified());
        Time time = new Time(file.lastModified());
        this.file = file;
        this.fileName = file.getName();
        this.fileDate = dateTime.toString();
        this.fileTime = time.toString();
        this.fileFormat = fileFormat;
    }

    /**
     * The first argument is stored as idBackup, not fileName, so getFileName returns null for
     * objects built here.
     */
    public ModelFileBackup(String fileName, String dateCreated, String appCreated) {
        this.idBackup = fileName;
        this.dateCreated = dateCreated;
        this.appCreated = appCreated;
    }

    public ModelFileBackup(String fileName, String idBackup) {
        this.idBackup = idBackup;
        this.fileName = fileName;
    }

    public ModelFileBackup(String fileName, String fileDate, String fileFormat, String fileId) {
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileTime = "";
        this.fileFormat = fileFormat;
        this.fileId = fileId;
    }

    /**
     * Unlike the String-id variant, the numeric id is stored as text in idBackup, and fileId stays
     * null.
     */
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, int fileId) {
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileTime = "";
        this.fileFormat = fileFormat;
        this.idBackup = String.valueOf(fileId);
    }

    public String getAppCreated() {
        return appCreated;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public File getFile() {
        return file;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileTime() {
        return fileTime;
    }

    public String getIdBackup() {
        return idBackup;
    }
}

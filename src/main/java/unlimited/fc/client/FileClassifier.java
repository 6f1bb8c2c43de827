/*
 * Declares a classifier that maps a type name or a file name to an int code and scans a path; the
 * TYPE_ constants give the codes 0 to 5.
 */
package unlimited.fc.client;

import java.io.File;

/**
 * File type classification interface.
 *
 */
public interface FileClassifier
{
    public static final int TYPE_NONE = 0;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_LINK = 3;
    public static final int TYPE_ARCHIVE = 4;
    public static final int TYPE_MEDIA = 5;

    public int indexOf(String strTypeName);

    public int classify(String strFileName);

    public void scan(File pathName);
}

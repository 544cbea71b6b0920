/*
 * Stands in for the two FileOutputStream constructors used by the Spring Framework library. Each
 * opens the real file stream, then returns what CreativeInfoManager.a makes of it, tagged
 * "org.springframework" with the file path.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SpringFrameworkFilesBridge {

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("SpringFrameworkFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SpringFrameworkFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        // The file is opened first, so a FileNotFoundException propagates and
        // CreativeInfoManager.a is never called.
        FileOutputStream out = new FileOutputStream(file);
        return CreativeInfoManager.a("org.springframework", file.getPath(), out);
    }

    public static FileOutputStream fileOutputStreamCtor(String fileName) throws FileNotFoundException {
        Logger.d("SpringFrameworkFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SpringFrameworkFilesBridge;->fileOutputStreamCtor(Ljava/lang/String;)Ljava/io/FileOutputStream;");
        FileOutputStream out = new FileOutputStream(fileName);
        return CreativeInfoManager.a("org.springframework", fileName, out);
    }
}

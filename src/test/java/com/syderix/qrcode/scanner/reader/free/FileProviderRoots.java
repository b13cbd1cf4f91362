package com.syderix.qrcode.scanner.reader.free;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the roots it resolved in a static cache for the life of the process, while
 * each Robolectric test gets a new cache directory: a test that shares a file forgets them first.
 */
public final class FileProviderRoots {

    private FileProviderRoots() {
    }

    public static void forget() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}

/*
 * Stand-in for the native zip reader behind android.util.jar.StrictJarFile, which Robolectric
 * leaves unimplemented (every archive then reads as empty). The natives are backed by
 * java.util.zip.ZipFile so that the framework's own archive parsing and v1 signature check run on
 * the real bytes of a downloaded APK.
 */
package com.lanneto.app.stubs;

import android.util.jar.StrictJarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(StrictJarFile.class)
public class ShadowStrictJarFile {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, ZipFile> FILES = new ConcurrentHashMap<>();
    private static final Map<Long, Iterator<? extends ZipEntry>> ITERATIONS = new ConcurrentHashMap<>();

    @RealObject
    private StrictJarFile realFile;

    @Implementation
    protected static long nativeOpenJarFile(String name, int fd) throws IOException {
        long handle = NEXT_HANDLE.getAndIncrement();
        FILES.put(handle, new ZipFile(name));
        return handle;
    }

    @Implementation
    protected static long nativeStartIteration(long nativeHandle, String prefix) {
        long handle = NEXT_HANDLE.getAndIncrement();
        String start = prefix == null ? "" : prefix;
        ITERATIONS.put(handle, FILES.get(nativeHandle).stream().filter(entry -> entry.getName().startsWith(start)).iterator());
        return handle;
    }

    @Implementation
    protected static ZipEntry nativeNextEntry(long iterationHandle) {
        Iterator<? extends ZipEntry> entries = ITERATIONS.get(iterationHandle);
        if (entries.hasNext()) return entries.next();
        ITERATIONS.remove(iterationHandle);
        return null;
    }

    @Implementation
    protected static ZipEntry nativeFindEntry(long nativeHandle, String entryName) {
        return FILES.get(nativeHandle).getEntry(entryName);
    }

    @Implementation
    protected static void nativeClose(long nativeHandle) throws IOException {
        ZipFile file = FILES.remove(nativeHandle);
        if (file != null) file.close();
    }

    /** The framework reads entries at their offset in the file; the JDK's ZipEntry has none. */
    @Implementation
    protected InputStream getZipInputStream(ZipEntry entry) throws IOException {
        long handle = ReflectionHelpers.getField(realFile, "nativeHandle");
        return FILES.get(handle).getInputStream(entry);
    }
}

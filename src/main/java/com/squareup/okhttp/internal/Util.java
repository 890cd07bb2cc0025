/*
 * Holds stateless helpers shared by the library. They close streams with different failure
 * policies, build read-only lists, intersect arrays, drain a source within a time limit, and make
 * thread factories.
 */
package com.squareup.okhttp.internal;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.Source;

public abstract class Util {
    // 字节数据存储
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    // 字符串默认解码方式
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * 关闭流对象
     */
    public static void closeQuietly(Closeable closeable){
        // A null closeable is ignored.
        if (closeable != null){
            try {
                closeable.close();
            }catch (RuntimeException rethrown) {
                throw rethrown;
            }catch (Exception ignored){}
        }
    }

    /**
     * Closes {@code a} and {@code b}. If either close fails, this completes
     * closing the other one but rethrows the first encountered exception.
     */
    public static void closeAll(Closeable a, Closeable b) throws IOException {
        // The first failure wins. For example, if a throws IOException and b throws
        // RuntimeException, both are closed and the IOException is thrown.
        Throwable thrown = null;

        try {
            a.close();
        } catch (Throwable e) {
            thrown = e;
        }

        try {
            b.close();
        } catch (Throwable e) {
            if (thrown == null) thrown = e;
        }

        if (thrown == null) return;
        if (thrown instanceof IOException) throw (IOException) thrown;
        if (thrown instanceof RuntimeException) throw (RuntimeException) thrown;
        if (thrown instanceof Error) throw (Error) thrown;
        // Anything that is not an IOException, RuntimeException or Error gets wrapped here.
        throw new AssertionError(thrown);
    }

    /**
     * 不可变集合
     */
    @SafeVarargs
    public static <T> List<T> immutableList(T... elements) {
        // The clone means later changes to the caller's array do not show up in the list.
        return Collections.unmodifiableList(Arrays.asList(elements.clone()));
    }

    /**
     * 获取交集
     */
    public static Object[] intersect(Object[] first, Object[] second) {
        List<Object> result = new ArrayList<Object>();
        for (Object a : first) {
            for (Object b : second) {
                // A null element in first throws NullPointerException. Each element of first is
                // kept at most once and in first's order, so [a,b,c] with [c,a] gives [a,c].
                if (a.equals(b)) {
                    result.add(b);
                    break;
                }
            }
        }
        // The result array has first's component type, so callers can cast it to that array type.
        return result.toArray((Object[]) Array.newInstance(
                first.getClass().getComponentType(), result.size()));
    }
    /**
     * Attempts to exhaust {@code source}. Returns true if successful.
     */
    public static boolean skipAll(Source source, TimeUnit timeUnit) throws IOException {
        long now = System.nanoTime();
        // With a deadline 5 s away this is 5e9 ns. With no deadline it is Long.MAX_VALUE, which
        // min below always replaces.
        long originalDuration = source.timeout().hasDeadline()
                ? source.timeout().deadlineNanoTime() - now
                : Long.MAX_VALUE;
        // Caps the wait at 100 units of timeUnit. With MILLISECONDS and a 5 s deadline, the read
        // gets 100 ms.
        source.timeout().deadlineNanoTime(now + Math.min(originalDuration, timeUnit.toNanos(100)));
        try {
            Buffer skipBuffer = new Buffer();
            while (source.read(skipBuffer, 2048) != -1) {
                skipBuffer.clear();
            }
            return true; // Success! The source has been exhausted.
        } catch (InterruptedIOException e) {
            // A read that hits the shortened deadline ends here, so the source is left partly
            // unread.
            return false; // We ran out of time before exhausting the source.
        } finally {
            // Restores the caller's deadline measured from the same start time, or removes it if
            // there was none.
            if (originalDuration == Long.MAX_VALUE) {
                source.timeout().clearDeadline();
            } else {
                source.timeout().deadlineNanoTime(now + originalDuration);
            }
        }
    }

    public static ThreadFactory threadFactory(final String name, final boolean daemon) {
        return new ThreadFactory() {
            @Override public Thread newThread(Runnable runnable) {
                Thread result = new Thread(runnable, name);
                // Every thread from this factory gets the same name.
                result.setDaemon(daemon);
                return result;
            }
        };
    }
}

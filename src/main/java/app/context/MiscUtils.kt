// Duration's raw constructor and some collection/path helpers used below are internal to the standard library

package app.context

import android.content.Context
import android.content.pm.PackageManager
import android.media.browse.MediaBrowser
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import binder.ParcelHelper
import com.google.android.gms.common.internal.Preconditions
import com.renvorio.doforms.android.R
import common.Conversions
import errors.UncheckedRemoteException
import gms.PlayServicesAvailability
import gms.ServicesNotAvailableException
import maps.CreatorProxy
import org.elrovex.core.model.QuestionDef
import org.elrovex.core.model.SelectChoice
import org.elrovex.core.model.data.BigDecimalData
import org.elrovex.core.model.data.BooleanData
import org.elrovex.core.model.data.DateData
import org.elrovex.core.model.data.DateTimeData
import org.elrovex.core.model.data.EmailReportData
import org.elrovex.core.model.data.GeoPointData
import org.elrovex.core.model.data.IAnswerData
import org.elrovex.core.model.data.LongData
import org.elrovex.core.model.data.SelectMultiData
import org.elrovex.core.model.data.SelectOneData
import org.elrovex.core.model.data.StringData
import org.elrovex.core.model.data.TimeData
import org.elrovex.core.model.data.helper.Selection
import org.elrovex.core.model.utils.DateUtils
import registry.RegistryException
import registry.TypeRegistry
import tree.NameTree
import tree.NameTreeNode
import wrapper.ObjectHolder
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.nio.file.FileSystemException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Vector
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.OnErrorResult
import kotlin.io.path.relativeTo
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Holds stateless helpers plus mutable fields shared by every caller; the maps fields act as
 * caches that loadCreator and loadMapsContext fill on first use, and classTree keeps growing with
 * each registerClassNames call.
 */
object MiscUtils {

    /**
     * Cached proxy set by loadCreator; once it is non-null, loadCreator returns it without
     * checking availability again or re-initialising.
     */
    var creator: CreatorProxy? = null
    /**
     * Cached module context from loadMapsContext; a null value does not count as cached, so each
     * call retries loading until one succeeds.
     */
    var mapsContext: Context? = null
    var appContext: Context? = null
    /**
     * Prefix tree of registered class names, created with an empty-prefix root on the first
     * registerClassNames call and reused by later calls.
     */
    var classTree: NameTree? = null
    var loadedFlag: Boolean? = null
    /**
     * Writes the low 16 bits of value as two bytes, least significant first, and drops any higher
     * bits. Example: 0x1234 at offset 0 gives bytes[0]=0x34 and bytes[1]=0x12. The caller must
     * make sure offset+1 lies inside bytes.
     */
    fun writeShortLittleEndian(value: Int, offset: Int, bytes: ByteArray) {
        bytes[offset] = (value and 255).toByte()
        bytes[offset + 1] = ((value and 65280) shr 8).toByte()
    }

    fun writeIntLittleEndian(value: Int, offset: Int, bytes: ByteArray) {
        // Encodes both halves into a scratch array before copying, so bytes is written only at the
        // end; 0x12345678 ends up as 78 56 34 12 starting at offset.
        val ashort = ByteArray(4)
        writeShortLittleEndian(
            (value and 65535),
            0,
            ashort
        )
        // The high half is shifted down arithmetically, so for negative values the sign bits land
        // above bit 15, where writeShortLittleEndian masks them away.
        writeShortLittleEndian(
            (value and -65536).shr(16),
            2,
            ashort
        )
        bytes[offset] = ashort[0]
        bytes[offset + 1] = ashort[1]
        bytes[offset + 2] = ashort[2]
        bytes[offset + 3] = ashort[3]
    }
    /**
     * Appends l vertical bar views to linequestion and returns the horizontal space, in pixels,
     * counted for the bars and their margins. type picks the bar style: 1 gives plain bars, 3 a
     * top-styled last bar, 4 one extra bottom-styled bar, and any other value a wider gap after
     * the last bar. With l of zero, types 1 and 3 and the default add nothing and return 0, while
     * type 4 still adds its bottom bar.
     */
    @JvmStatic
    fun addHorizontalOffsets(context: Context, linequestion: LinearLayout, type: Int, l: Int): Int {
        var question_container_padding = 0
        // Both dimensions are read once and truncated to whole pixels, so the widths and gaps
        // summed below are integers.
        val dimension = context.resources.getDimension(R.dimen.inside_widget_container_padding_left).toInt()
        val leftBarWidth =
            context.resources.getDimension(R.dimen.tablet_group_bar_width).toInt()
        when (type) {
            // Every bar except the last gets a right margin, yet the sum adds leftBarWidth plus
            // dimension for each bar, so l=3 returns 3*(leftBarWidth+dimension).
            1 -> for (k in 0 until l) {
                val params = LinearLayout.LayoutParams(
                    leftBarWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                if (k == l - 1) {
                    params.setMargins(0, 0, 0, 0)
                } else {
                    params.setMargins(0, 0, dimension, 0)
                }
                val some2 = View.inflate(context, R.layout.tablet_horizontal_offset, null)
                question_container_padding += leftBarWidth + dimension
                linequestion.addView(some2, params)
            }

            // Only the last bar uses the top-styled layout, and it counts just its width; with l=3
            // the result is 2*(leftBarWidth+dimension)+leftBarWidth.
            3 -> {
                for (k in 0 until l) {
                    val params = LinearLayout.LayoutParams(
                        leftBarWidth,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    if (k == l - 1) {
                        params.setMargins(0, 0, 0, 0)
                        val some2 = View.inflate(context, R.layout.tablet_horizontal_offset_top, null)
                        question_container_padding += leftBarWidth
                        linequestion.addView(some2, params)
                    } else {
                        params.setMargins(0, 0, dimension, 0)
                        linequestion.addView(
                            View.inflate(context, R.layout.tablet_horizontal_offset, null),
                            params
                        )
                        question_container_padding += leftBarWidth + dimension
                    }
                }
            }

            4 -> {
                // All the plain bars added in this branch share this one LayoutParams instance.
                val params = LinearLayout.LayoutParams(
                    leftBarWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Runs l+1 times: l plain bars, then a bottom-styled bar laid out 20 pixels wide,
                // while the sum adds leftBarWidth for it; l=2 returns
                // 2*(leftBarWidth+dimension)+leftBarWidth.
                for (k in 0..l) {
                    if (k == l) {
                        val params3 = LinearLayout.LayoutParams(
                            20,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        params3.setMargins(0, 0, 0, 0)
                        val some2 = View.inflate(context, R.layout.tablet_horizontal_offset_bottom, null)
                        question_container_padding += leftBarWidth
                        linequestion.addView(some2, params3)
                    } else {
                        params.setMargins(0, 0, dimension, 0)
                        linequestion.addView(
                            View.inflate(context, R.layout.tablet_horizontal_offset, null),
                            params
                        )
                        question_container_padding += leftBarWidth + dimension
                    }
                }
            }

            else -> {
                val params2 = LinearLayout.LayoutParams(
                    leftBarWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // The last bar's right margin is twice question_container_padding_top instead of
                // the usual gap, and each step adds its own margin plus leftBarWidth to the sum.
                for (k in 0 until l) {
                    val paddingLeft = if (k == l - 1) {
                        (context.resources.getDimension(R.dimen.question_container_padding_top) * 2.0f).toInt()
                    } else {
                        context.resources.getDimension(R.dimen.inside_widget_container_padding_left).toInt()
                    }
                    val params = LinearLayout.LayoutParams(leftBarWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                    params.setMargins(0, 0, paddingLeft, 0)
                    val some2 = View.inflate(context, R.layout.tablet_horizontal_offset, null)
                    question_container_padding += paddingLeft + leftBarWidth
                    linequestion.addView(some2, params)
                }
            }
        }
        return question_container_padding
    }

    // Stores each class name in a prefix tree, then registers the class itself
    @JvmStatic
    fun registerClassNames(classNames: Array<String>) {
        // Each name is inserted by walking down from the root and consuming the longest shared
        // prefix with one child at each level.
        for (i in 0 until classNames.size) {
            val className = classNames[i]
            // The tree is created only once, so names from earlier calls stay in it and new names
            // are merged into the same structure.
            if (MiscUtils.classTree == null) {
                val tree = NameTree(1)
                tree.root = NameTreeNode("")
                MiscUtils.classTree = tree
            }
            var last = MiscUtils.classTree!!.root as NameTreeNode
            var remaining = className
            // Each pass consumes part of remaining: a whole existing child prefix, a shared head
            // after splitting a child, or the whole rest as a new leaf.
            while (remaining.length > 0) {
                val children = last.children
                var next: NameTreeNode? = null
                var matchLength = 0
                if (children != null) {
                    val enumeration = children.elements()
                    // Takes the first child that shares at least one leading character;
                    // matchLength is overwritten for every child, so it only matters when a match
                    // breaks the loop.
                    while (enumeration.hasMoreElements()) {
                        val node = enumeration.nextElement() as NameTreeNode
                        val key = node.prefix
                        var l = 0
                        while (l < remaining.length && l < key.length && remaining[l] == key[l]) {
                            ++l
                        }
                        matchLength = l
                        if (l > 0) {
                            next = node
                            break
                        }
                    }
                }

                // No child shares a first character, so the rest of the name becomes one new leaf
                // and the loop ends after this pass. Example: inserting "abc" into an empty root
                // adds a single child "abc".
                if (next == null) {
                    val node = NameTreeNode(remaining)
                    matchLength = remaining.length
                    if (last.children == null) {
                        last.children = Vector()
                    }
                    last.children!!.addElement(node)
                    last = node
                } else {
                    // A child matches only partly. For a child "abc" and remaining "abd", a new
                    // "ab" node replaces the child, the old child keeps "c" under it, and "d" is
                    // added as a sibling on the next pass. The new node is not terminal unless a
                    // later name ends exactly there.
                    if (matchLength < next.prefix.length) {
                        // split the matched node at the end of the common prefix
                        val one = NameTreeNode(remaining.substring(0, matchLength))
                        last.children!!.removeElement(next)
                        next.prefix = next.prefix.substring(matchLength)
                        last.children!!.addElement(one)
                        one.children = Vector()
                        one.children!!.addElement(next)
                        last = one
                    } else {
                        // The whole child prefix matched, so the walk descends into the child and
                        // continues with the rest of the name.
                        last = next
                    }
                }

                remaining = remaining.substring(matchLength)
            }
            // Marks the node where the name ends. A name inserted twice reaches the same node and
            // is simply marked again, and an empty name marks the root.
            last.terminal = true
            // The name is already in the tree before the class is looked up, so a missing class
            // leaves its path in the tree and stops registration of any later names in the array.
            try {
                TypeRegistry.register(Class.forName(className))
            } catch (cnf: ClassNotFoundException) {
                throw RegistryException(className + ": not found")
            }
        }
    }

    /**
     * Returns the cached creator or builds it once. It checks Play services availability, loads
     * the creator class through the maps module's class loader and wraps the resulting binder. It
     * then caches the proxy and sends one initialising transaction that carries the module
     * context's resources.
     */
    @Throws(ServicesNotAvailableException::class)
    fun loadCreator(context: Context): CreatorProxy? {
        Preconditions.checkNotNull(context)
        if (MiscUtils.creator != null) {
            return MiscUtils.creator
        }
        // Any status other than 0 aborts before anything is loaded or cached.
        if (PlayServicesAvailability.getAvailabilityStatus(
                context,
                13400000
            ) != 0
        ) {
            throw ServicesNotAvailableException()
        }
        Log.i("a", "Making Creator dynamically")
        // The class is loaded through the module context's loader, not the app's. The !! requires
        // loadMapsContext to have found a context.
        val loader = MiscUtils.loadMapsContext(context)!!.classLoader
        val class2 = "com.google.android.gms.maps.internal.CreatorImpl"
        val instance = try {
            Preconditions.checkNotNull(loader)
            MiscUtils.instantiateClass(loader.loadClass(class2))
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException("Unable to find dynamic class " + class2)
        }
        val class3 = "com.google.android.gms.maps.internal.ICreator"
        val binder = instance as IBinder?
        val IMapFragmentDelegate: CreatorProxy? = if (binder == null) {
            null
        } else {
            // An in-process implementation is used as it is; otherwise a proxy is built around the
            // binder with the interface name.
            val local = binder.queryLocalInterface(class3)
            if (local is CreatorProxy) local else CreatorProxy(binder, class3, 3)
        }
        // The creator is cached before the initialising call, so if that call throws, later calls
        // return the cached creator without repeating the call.
        MiscUtils.creator = IMapFragmentDelegate
        try {
            // loadMapsContext returns its cached context here, so the resources sent come from the
            // same context whose loader made the class.
            val context2 = MiscUtils.loadMapsContext(context)
            val wrappeDynamicctx = ObjectHolder(context2!!.resources)
            val parcel1 = IMapFragmentDelegate!!.obtainParcel()
            ParcelHelper.writeInterface(parcel1, wrappeDynamicctx)
            parcel1.writeInt(12451000)
            IMapFragmentDelegate.transactCall(parcel1, 6)
        } catch (e: RemoteException) {
            // Remote failures are rethrown unchecked, so callers need not declare RemoteException.
            throw UncheckedRemoteException(e)
        }
        return MiscUtils.creator
    }

    /**
     * Prefers the maps dynamite module's context. If loading it throws, it falls back to a package
     * context for the Play services package, and it returns null when that package is missing too.
     */
    fun loadMapsContext(context: Context): Context? {
        var dynamiteMapsContext: Context?
        if (MiscUtils.mapsContext != null) {
            return MiscUtils.mapsContext
        }
        try {
            dynamiteMapsContext = com.google.android.gms.dynamite.DynamiteModule.load(
                context,
                com.google.android.gms.dynamite.DynamiteModule.PREFER_REMOTE, "com.google.android.gms.maps_dynamite"
            ).moduleContext
        } catch (e: Exception) {
            // Any exception from the module load, not only a missing module, leads to the
            // fallback.
            Log.e("a", "Failed to load maps module, use legacy", e)
            dynamiteMapsContext = null
            try {
                dynamiteMapsContext = context.createPackageContext("com.google.android.gms", 3)
            } catch (nameNotFound: PackageManager.NameNotFoundException) {
                // no legacy package either, the maps context stays null
            }
        }
        MiscUtils.mapsContext = dynamiteMapsContext
        return dynamiteMapsContext
    }

    /**
     * Reflection access and instantiation errors become IllegalStateException naming the class;
     * exceptions thrown by the constructor itself pass through Class.newInstance unchanged.
     */
    fun instantiateClass(class1: Class<*>): Any {
        try {
            return class1.newInstance()
        } catch (icc: IllegalAccessException) {
            throw IllegalStateException("Unable to call the default constructor of " + class1.name)
        } catch (ie2: InstantiationException) {
            throw IllegalStateException("Unable to instantiate the dynamic class " + class1.name)
        }

    }
    /**
     * Accepts 0 <= i < size. For i=5 and size=3 the message is built from the "must be less than
     * size" template with 5 and 3. A negative i is reported first, even when size is also
     * negative, and i=0 with size=-2 throws IllegalArgumentException about the size instead.
     */
    fun checkIndex(i: Int, size: Int) {
        if (i < 0 || i >= size) {
            val message = if (i < 0) {
                Conversions.formatMessage("%s (%s) must not be negative", "index", i)
            } else if (size < 0) {
                throw IllegalArgumentException("negative size: " + size)
            } else {
                Conversions.formatMessage(
                    "%s (%s) must be less than size (%s)",
                    "index", i, size
                )
            }

            throw IndexOutOfBoundsException(message)
        }
    }

    /**
     * Reassembles a little-endian int, the inverse of writeIntLittleEndian. Masking with 255 stops
     * each signed byte's sign extension from spilling into higher bits. Example: bytes 0x78, 0x56,
     * 0x34, 0x12 give 0x12345678, and four 0xFF bytes give -1.
     */
    fun bytesToInt(b0: Byte, b1: Byte, b2: Byte, b3: Byte): Int {
        return b0.toInt() and 255 or (b1.toInt() and 255 shl 8) or (b2.toInt() and 255 or (b3.toInt() and 255 shl 8) shl 16)
    }


    /**
     * Accepts 0 <= start <= end <= size, so an empty slice with start == end == size passes. On
     * failure start is blamed first, then end, and only then their order: start=3, end=1, size=5
     * gets the ordering message.
     */
    fun checkStartEndIndex(start: Int, end: Int, size: Int) {
        if (start < 0 || end < start || end > size) {
            if (start < 0 || start > size) {
                throw IndexOutOfBoundsException(outOfRangeMessage(start, size, "start index"))
            }

            if (end < 0 || end > size) {
                throw IndexOutOfBoundsException(outOfRangeMessage(end, size, "end index"))
            }

            throw IndexOutOfBoundsException(
                Conversions.formatMessage(
                    "end index (%s) must not be less than start index (%s)",
                    end, start
                )
            )
        }
    }


    /**
     * Maps a source entry to its place under targetPath by taking the entry's path relative to
     * base and resolving that under targetPath. normalizedTarget must already be targetPath
     * normalized, because the containment test compares against it as given.
     */
    fun resolveCopyTarget(base: Path, targetPath: Path, normalizedTarget: Path, sourcePath: Path): Path {
        val relative: Path
        try {
            relative = sourcePath.relativeTo(base)
        } catch (nc: IllegalArgumentException) {
            // relativeTo throws when the two paths cannot be related, for example across different
            // roots; the rethrow adds both paths to the message and keeps the original cause.
            throw IllegalArgumentException(nc.message + "\nthis path: " + sourcePath +
                "\nbase path: " + base, nc)
        }
        // Resolving the string form lets a relative path from one file system provider be joined
        // onto a target from another.
        val dst = targetPath.resolve(relative.toString())
        // A relative path with parent steps can point outside the target: "../x" under /t
        // normalizes to /x, which does not start with /t, so the copy is refused. startsWith
        // compares whole name elements, so /tx does not count as inside /t.
        if (!dst.normalize().startsWith(normalizedTarget)) {
            throw FileSystemException(
                sourcePath.toString(),
                dst.toString(),
                "Copying files to outside the specified target directory is prohibited. The directory being recursively copied might contain an entry with an illegal name.",
            )
        }
        return dst
    }


    /**
     * Rejects paths whose last name is a dot entry. A path with no file name, such as a root, is
     * treated as an empty name and accepted.
     */
    fun checkNotDotName(path: Path) {
        val name = path.getFileName()
        var fileName: String?
        if (name == null) {
            fileName = null
        } else {
            fileName = name.toString()
        }
        if (fileName == null) {
            fileName = ""
        }

        when (fileName) {
            ".", ".\\", "../", "..\\", "..", "./" -> {
                // The exception carries only the path, with no other file and no reason.
                throw FileSystemException(path.toString(), null, null)
            }

            else -> {
                return
            }
        }
    }
    /**
     * Maps the decision of [onError] for a failed copy entry to a [FileVisitResult].
     */
    @OptIn(ExperimentalPathApi::class)
    inline fun mapOnErrorResult(
        onError: (Path, Path, Exception) -> OnErrorResult,
        base: Path,
        targetPath: Path,
        normalizedTarget: Path,
        file: Path,
        exception: Exception
    ): FileVisitResult {
        // The target handed to onError is computed again here, so an entry that would land outside
        // the target throws from resolveCopyTarget before onError runs.
        val result: OnErrorResult = onError(file, resolveCopyTarget(base, targetPath, normalizedTarget, file), exception)
        // The when covers both OnErrorResult values, mapping each one to the walk result of the
        // same name.
        return when (result) {
            OnErrorResult.TERMINATE -> {
                FileVisitResult.TERMINATE
            }
            OnErrorResult.SKIP_SUBTREE -> {
                FileVisitResult.SKIP_SUBTREE
            }
        }
    }
    /**
     * Builds the message for an index that may equal size, such as a slice end, using the "must
     * not be greater than size" template. A negative size is reported only when i itself is not
     * negative.
     */
    fun outOfRangeMessage(i: Int, size: Int, name: String): String {
        var result: String
        if (i < 0) {
            result = Conversions.formatMessage("%s (%s) must not be negative", name, i)
        }
        else {
            if (size < 0) {
                throw IllegalArgumentException("negative size: " + size)
            }

            result = Conversions.formatMessage("%s (%s) must not be greater than size (%s)", name, i, size)
        }
        return result
    }
    /**
     * Joins the buffers filled by readAllBytes into one array of totalLength bytes, removing them
     * from the deque as it goes, so the deque is empty or consumed afterwards. Every buffer except
     * the last is copied in full.
     */
    fun concatBuffers(buffers: ArrayDeque<ByteArray>, totalLength: Int): ByteArray {
        val length = buffers.size
        if (length == 0) {
            return ByteArray(0)
        }

        val first = buffers.remove()
        // A single buffer of exactly the right size is returned as it is, with no copy.
        if (first.size == totalLength) {
            return first
        }

        // remaining goes negative when the first buffer is longer than the data. With 50 bytes
        // read into a 128-byte buffer, remaining is -78, copyOf truncates to 50 and the loop is
        // skipped.
        var remaining = totalLength - first.size
        val array = Arrays.copyOf(first, totalLength)

        while (remaining > 0) {
            val buffer = buffers.remove()
            val count = Math.min(remaining, buffer.size)
            // Each buffer is placed right after what is already filled. With buffers of 128 and
            // 512 bytes and a totalLength of 228, the second copy puts 100 bytes at index 128.
            System.arraycopy(buffer, 0, array, totalLength - remaining, count)
            remaining -= count
        }

        return array
    }

    /**
     * Clamps value into -4611686018427387903..4611686018427387903 before longToDuration and
     * fromMillisValue pass it to encodeMillis; values outside become the nearer bound.
     */
    fun coerceDurationValue(value: Long): Long  =run {
            if (value < -4611686018427387903L) {
            -4611686018427387903L
        } else if (value > 4611686018427387903L) {
            4611686018427387903L
        } else {
            value
        }
    }

    // raw duration value in milliseconds: the lowest bit is set
    fun encodeMillis(value: Long): Duration = value.toDuration(DurationUnit.MILLISECONDS)

    // raw duration value in nanoseconds: the lowest bit is clear
    fun encodeNanos(value: Long): Duration = value.toDuration(DurationUnit.NANOSECONDS)
    /**
     * Example: 5 in 1..3 gives 3, and -2 gives 1. An empty range such as 3..1 throws instead of
     * picking a bound.
     */
    fun coerceInRange(value: Long, range: LongRange): Long {
       if (range.isEmpty()) {
           throw IllegalArgumentException("Cannot coerce value to an empty range: $range.")
       }
        val min = range.start
       return when {
            (value < min) -> min
            range.endInclusive < value -> range.endInclusive
            else -> value
        }
    }

    /**
     * Parses either ISO-8601 durations ("PT1H30M", "P2DT3H") or the short form ("1h 30m",
     * "Infinity"), each with an optional leading sign. strictIso rejects anything that does not
     * start with P after the sign. Components are summed into result, and the sign is applied once
     * at the end.
     */
    fun parseDuration(s: String, strictIso: Boolean): Duration {
        var length = s.length
        // Empty input, or input that is only a sign, is rejected before either form is chosen.
        if (length == 0) throw IllegalArgumentException("The string is empty")
        var result = Duration.ZERO
        val sign = s[0]
        var startIndex =  if (sign == '+' || sign == '-') 1 else 0
        val hasSign = startIndex > 0
        val negative = hasSign && s.startsWith('-')

        if (length <= startIndex) throw IllegalArgumentException("No components")
        if (s[startIndex] == 'P') {
            // A bare "P" has no components.
            if (++startIndex == length) throw IllegalArgumentException()
            var prevUnit: DurationUnit? = null
            var inTime = false
            while (startIndex < length) {
                if (s[startIndex] == 'T') {
                    // T may appear only once and must be followed by at least one component, so
                    // "PT" and "P1DTT" are rejected.
                    if (inTime || ++startIndex == length) throw IllegalArgumentException()
                    inTime = true
                    continue
                }
                var componentEnd = startIndex
                while (componentEnd < s.length) {
                    val c = s[componentEnd]
                    // ISO numbers may contain signs and a dot as well as digits, so "PT-1.5S"
                    // yields the component "-1.5".
                    if (c !in '0'..'9' && c !in "+-.") break
                    componentEnd++
                }
                val component = s.substring(startIndex, componentEnd)
                if (component.isEmpty()) throw IllegalArgumentException()
                startIndex += component.length
                // A number at the end with no unit letter after it, as in "PT5", is rejected.
                if (startIndex < 0 || startIndex >= s.length) throw IllegalArgumentException("Missing unit for value $component")

                val unitChar = s[startIndex++]
                // Before T only days are accepted, so weeks, months and years are refused; after T
                // the units are hours, minutes and seconds.
                val unit = if (!inTime) {
                    if (unitChar != 'D') throw IllegalArgumentException(
                        "Invalid or unsupported duration ISO non-time unit: $unitChar"
                    )
                    DurationUnit.DAYS
                } else {
                    when (unitChar) {
                        'H' -> DurationUnit.HOURS
                        'M' -> DurationUnit.MINUTES
                        'S' -> DurationUnit.SECONDS
                        else -> throw IllegalArgumentException("Invalid duration ISO time unit: $unitChar")
                    }
                }
                // DurationUnit is ordered from nanoseconds up to days, so each component must be
                // strictly smaller than the one before: "PT1H30M" passes, while "PT30M1H" and
                // "PT1H2H" fail.
                if (prevUnit != null && prevUnit <= unit) throw IllegalArgumentException("Unexpected order of duration components")

                val dotIndex = component.indexOf('.')
                // Only seconds may have a fraction: "PT1.5S" adds 1 second from the whole part and
                // 0.5 seconds from ".5". A dot in any other unit, or one at the start, reaches
                // parseLongSaturated, whose toLong rejects it.
                result = if (unit == DurationUnit.SECONDS && dotIndex > 0) {
                    // parseLongSaturated turns overlong digit strings into Long bounds, so huge
                    // ISO values saturate instead of throwing.
                    val wholeSeconds = result + longToDuration(parseLongSaturated(component.substring(0, dotIndex)), unit)
                    wholeSeconds + doubleToDuration(component.substring(dotIndex).toDouble(), unit)
                } else {
                    result + longToDuration(parseLongSaturated(component), unit)
                }
                prevUnit = unit
            }
        } else {

            if (strictIso) throw IllegalArgumentException()

            // default format, e.g. "1h 30m" or "Infinity"

            val infinityStringLength = "Infinity".length
            // The length compared is at least that of "Infinity" and at least what is left of s,
            // so the test succeeds only when the rest of s is exactly "Infinity", ignoring case.
            // "-infinity" gives negative infinity, and "Infinityx" does not match.
            if (s.regionMatches(
                startIndex,
                "Infinity",
                    0,
                    Math.max(length - startIndex, infinityStringLength),
                    true
                )
            ) {
                result = Duration.INFINITE
            } else {
                // Spaces between components are allowed when there is no sign; with a sign they
                // are allowed only inside parentheses, as in "-(1h 30m)".
                var allowSpaces = !hasSign
                var prevUnit: DurationUnit? = null
                var hasComponent = false

                // For "-(1h 30m)" both brackets are dropped: startIndex moves past "(" and length
                // shrinks to exclude ")", so the loop stops before it.
                if (hasSign && s[startIndex] == '(' && s.last() == ')') {
                    startIndex++
                    if (startIndex == --length) throw IllegalArgumentException("No components")
                    allowSpaces = true
                }
                while (startIndex < length) {
                    if (hasComponent && allowSpaces) {
                        // Spaces are skipped only before the second and later components, so
                        // spaces right after the sign or bracket are not accepted.
                        while(startIndex < s.length && s[startIndex] == ' ') // skipSpaces
                            startIndex++
                    }

                    var componentEnd = startIndex
                    while (componentEnd < s.length) {
                        val c = s[componentEnd]
                        // The short form takes only digits and a dot, so a sign inside ends the
                        // number. "1h-2m" then fails with an empty component.
                        if (c !in '0'..'9' && c != '.') break
                        componentEnd++
                    }
                    val component = s.substring(startIndex, componentEnd)
                    if (component.isEmpty()) throw IllegalArgumentException()
                    val unitStart = startIndex + component.length

                    var unitEnd = unitStart
                    // Unit names are lowercase letters only, so "1H" reads an empty unit name and
                    // is rejected.
                    while (unitEnd < s.length && s[unitEnd] in 'a'..'z') {
                        unitEnd++
                    }
                    val unitName = s.substring(unitStart, unitEnd)
                    startIndex = unitStart + unitName.length
                    val unit = when (unitName) {
                        "d" -> DurationUnit.DAYS
                        "h" -> DurationUnit.HOURS
                        "m" -> DurationUnit.MINUTES
                        "s" -> DurationUnit.SECONDS
                        "ms" -> DurationUnit.MILLISECONDS
                        "us" -> DurationUnit.MICROSECONDS
                        "ns" -> DurationUnit.NANOSECONDS
                        else -> throw IllegalArgumentException("Unknown duration unit short name: $unitName")
                    }

                    // Uses the same strictly decreasing order as the ISO branch: "1h 30m" passes
                    // and "30m 1h" fails.
                    if (prevUnit != null && prevUnit <= unit) throw IllegalArgumentException("Unexpected order of duration components")

                    val dotIndex = component.indexOf('.')
                    // Whole and fractional parts are added separately, so "1.5h" is 1 hour plus
                    // 0.5 hours, and nothing may follow a fractional component, so "1.5h 30m"
                    // fails. Whole parts here use toLong directly, so overlong numbers throw
                    // instead of saturating.
                    if (dotIndex > 0) {
                        val wholeNumericPart = component.substring(0, dotIndex).toLong()
                        result = result + longToDuration(wholeNumericPart, unit)
                        val nanos = doubleToDuration(component.substring(dotIndex).toDouble(), unit)
                        result = result + nanos
                        if (startIndex < length) throw IllegalArgumentException("Fractional component must be last")
                    } else {
                        result = result + longToDuration(component.toLong(), unit)
                    }
                    hasComponent = true
                    prevUnit = unit
                }
            }
        }
        // The sign applies to the summed total, so "-PT1H30M" is minus 90 minutes, not -60 plus
        // 30.
        return if (negative) -result else result
    }
    /**
     * Converts typed text into the answer object chosen by typeid. Text-like ids keep the
     * untrimmed text, parsed ids use the trimmed text, blank or unparsable input yields null, and
     * an id not listed falls through to null.
     */
    fun createAnswerData(text: String, typeid: Int, qd: QuestionDef?): IAnswerData? {
        val inputTrim = text.trim()
        val dataTrim: String? = if (inputTrim.isNotEmpty()) inputTrim else null

        when (typeid) {
            -1, 0, 1, 11, 12, 14, 15, 16, 17, 20 -> {
                // These ids store the text exactly as given, including any surrounding spaces.
                return StringData(text)
            }
            // Example: " 42 " gives LongData(42), while "4.2" fails toLong and gives null.
            2, 21 -> {
                if (dataTrim != null) {
                    try {
                        return LongData(dataTrim.toLong())
                    } catch (e: NumberFormatException) {
                        // unparsable numbers give no answer
                    }
                }
                return null
            }
            // BigDecimal keeps the exact decimal text, so "4.20" keeps a scale of 2.
            3 -> {
                if (dataTrim != null) {
                    try {
                        return BigDecimalData(BigDecimal(dataTrim))
                    } catch (e: NumberFormatException) {
                        // unparsable numbers give no answer
                    }
                }
                return null
            }
            4 -> {
                // The literal "today" is kept as text rather than parsed, and a blank value skips
                // parsing and gives null.
                if (dataTrim == "today") {
                    return StringData("today")
                }
                val parsedDate: java.util.Date? = if (dataTrim == null) null else DateUtils.parseDate(
                    dataTrim
                )

                return if (parsedDate != null) DateData(parsedDate) else null
            }
            5 -> {
                // The midnight check runs first and receives the trimmed text, which may be null;
                // a match is stored as DateUtils.MIDNIGHT_TEXT instead of the input.
                if (DateUtils.isMidnightText(dataTrim)) {
                    return StringData(DateUtils.MIDNIGHT_TEXT)
                }
                if (dataTrim == "today") {
                    return StringData("today")
                }
                val parsedDate: java.util.Date? = if (dataTrim == null) null else DateUtils.parseDateTime(
                    dataTrim
                )
                if (parsedDate != null) {
                    // Only logs the parsed value to standard output; the answer built below does
                    // not depend on it.
                    println(
                        "DATATYPE_TIME: " + DateFormat.format(
                            "MMM dd, yyyy h:mmaa",
                            parsedDate
                        )
                    )
                }
                return if (parsedDate != null) TimeData(parsedDate) else null
            }
            6 -> {
                if (dataTrim == "today") {
                    return StringData("today")
                }
                val parsedDate: java.util.Date? = if (dataTrim == null) null else DateUtils.parseDateTime(
                    dataTrim
                )
                if (parsedDate != null) {
                    println(
                        "DATATYPE_DATE_TIME: " + DateFormat.format(
                            "MMM dd, yyyy h:mmaa",
                            parsedDate
                        )
                    )
                }
                return if (parsedDate != null) DateTimeData(parsedDate) else null
            }
            7 -> {
                // Only the first resolved selection is kept. Values that match no choice are
                // already dropped, so input made only of unknown values gives null.
                val choices = parseSelections(text, qd)
                if (choices.size == 0) {
                    return null
                } else {
                    return SelectOneData(choices.elementAt(0) as Selection)
                }
            }
            8 -> {
                val choices = parseSelections(text, qd)
                // Unlike id 7, an empty selection list still gives an answer object.
                return SelectMultiData(choices)
            }
            9 -> {
                // "1" and "t" mean true, "0" and any other non-blank text mean false, and blank
                // text gives null.
                if (dataTrim == null) {
                    return null
                } else if (dataTrim == "1") {
                    return BooleanData(true)
                } else if (dataTrim == "0") {
                    return BooleanData(false)
                } else {
                    return if (dataTrim == "t") BooleanData(
                        true
                    ) else BooleanData(false)
                }
            }
            // Space-separated numbers become the point's coordinates, so "12.5 -3.25 100" gives
            // three doubles. Any non-number makes the whole answer null, and the count is not
            // checked here.
            10 -> try {
                val values = if (dataTrim == null) null else DateUtils.split(
                    dataTrim,
                    " ",
                    false
                )
                if (values == null) return null
                val size = values!!.size

                val pts = DoubleArray(size)
                for (i in 0 until size) {
                    pts[i] = (values.elementAt(i) as String).toDouble()
                }
                return GeoPointData(pts)
            } catch (e: NumberFormatException) {
                return null
            }
            13 -> return EmailReportData(text)
            19, 22, 23 -> return StringData(
                text
            )
        }
        return null
    }
    /**
     * Splits the text on spaces and turns each value into a selection. When qd has static choices
     * (getDynamicChoices() is null), each value must match a choice and unmatched values are
     * skipped. With no qd, or with dynamic choices, every value is kept as a raw Selection.
     */
    fun parseSelections(
        depTextNormalized: String, qd: QuestionDef?
    ): Vector<Selection> {
        val selections = Vector<Selection>()
        val values = DateUtils.split(
            depTextNormalized,
            " ",
            true
        )
        var i = 0
        while (i < values.size) {
            val `val` = values.elementAt(i) as String

            var sel: Selection?
            if (qd != null && qd.getDynamicChoices() == null) {
                val choice: SelectChoice? = qd.getChoiceForValue(`val`)
                sel = choice?.selection()
            } else {
                sel = Selection(`val`)
            }
            if (sel != null) {
                selections.addElement(sel)
            }
            ++i
        }
        return selections
    }
    /**
     * Converts to nanoseconds as a double and rounds. Within ±4611686018426999999 ns the result is
     * nanosecond-precise, so 1.5 seconds gives 1500000000 ns. Larger values are recomputed in
     * milliseconds and handed to fromMillisValue, which clamps them.
     */
    fun doubleToDuration(value: Double, unit: DurationUnit): Duration {
        val nanos = Conversions.convertDouble(value, unit, DurationUnit.NANOSECONDS)
        // NaN has no duration. Infinities are not rejected here; they take the millisecond path,
        // where they are clamped.
        if (nanos.isNaN()) throw IllegalArgumentException("Duration value cannot be NaN.")
        val longNanos = nanos.roundToLong()
        if (longNanos in -4611686018426999999L..4611686018426999999L) { // check for Nanos fit in Long
            return encodeNanos(longNanos)
        } else {
            val millis = Conversions.convertDouble(value, unit, DurationUnit.MILLISECONDS).roundToLong()
            return fromMillisValue(millis)
        }
    }
    /**
     * Int.MAX_VALUE seconds is about 2.1e18 nanoseconds, below the 4611686018426999999 limit used
     * elsewhere, so units up to seconds skip the range check; larger units go through
     * longToDuration.
     */
    fun intToDuration(value: Int, unit: DurationUnit): Duration {
        return if (unit <= DurationUnit.SECONDS) {
            encodeNanos(Conversions.convertLong(value.toLong(), unit, DurationUnit.NANOSECONDS))
        } else {
            longToDuration(value.toLong(), unit)
        }
    }
    /**
     * maxNanos is the nanosecond limit expressed in the value's unit. Values inside it are stored
     * as nanoseconds; larger ones are converted to milliseconds with the overflow-aware conversion
     * and clamped by coerceDurationValue.
     */
    fun longToDuration(value: Long, unit: DurationUnit): Duration {
        val maxNanos = Conversions.convertLong(4611686018426999999L, DurationUnit.NANOSECONDS, unit)
        return if (value in -maxNanos..maxNanos) {
            encodeNanos(Conversions.convertLong(value, unit, DurationUnit.NANOSECONDS))
        } else {
            encodeMillis(coerceDurationValue(Conversions.convertLongOverflow(value, unit, DurationUnit.MILLISECONDS)))
        }
    }
    /**
     * ±4611686018426 ms times 1000000 is at most ±4611686018426000000 ns, inside the nanosecond
     * range, so those values are stored exactly as nanoseconds; beyond that they stay in
     * milliseconds, clamped.
     */
    fun fromMillisValue(millis: Long): Duration {
        return if (millis in -4611686018426L..4611686018426L) { // check for Nanos fit in Long
            encodeNanos(millis * 1000000)
        } else {
            encodeMillis(coerceDurationValue(millis))
        }
    }
    /**
     * Indexes at or past the end are ignored instead of throwing.
     */
    fun clearElement(index: Int, array: Array<Any?>) {
        if (index < array.size) { // out of range check
            array[index] = null
        }
    }
    /**
     * An interrupt is printed and swallowed. The thrown exception clears the thread's interrupt
     * status, so callers cannot tell that an interrupt happened.
     */
    fun sleepQuietly(millis: Int) {
        try {
            Thread.sleep(millis.toLong())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
        /**
         * Treats each bundle's page and page size as the inclusive item range page*size ..
         * page*size+size-1; a null bundle, or either key missing, means 0..Int.MAX_VALUE. Example:
         * page 1 of size 10 is 10..19, which overlaps page 2 of size 5 (10..14) but not page 0 of
         * size 10 (0..9).
         */
        fun pageRangesOverlap(first: Bundle?, second: Bundle?): Boolean {
            val firstPage = if (first == null) -1 else first.getInt(MediaBrowser.EXTRA_PAGE, -1)
            val secondPage = if (second == null) -1 else second.getInt(MediaBrowser.EXTRA_PAGE, -1)
            val firstPageSize =
                if (first == null) -1 else first.getInt(MediaBrowser.EXTRA_PAGE_SIZE, -1)
            val secondPageSize =
                if (second == null) -1 else second.getInt(MediaBrowser.EXTRA_PAGE_SIZE, -1)
            var startFirst = 0
            var startSecond = 0
            var endFirst = Int.MAX_VALUE
            var endSecond = Int.MAX_VALUE
            if (firstPage != -1 && firstPageSize != -1) {
                startFirst = firstPage * firstPageSize
                endFirst = startFirst + firstPageSize - 1
            }
            if (secondPage != -1 && secondPageSize != -1) {
                startSecond = secondPage * secondPageSize
                endSecond = startSecond + secondPageSize - 1
            }
            return if (endFirst < startSecond || endSecond < startFirst) {
                false
            } else true
        }
        /**
         * Bundles are equal when they give the same page and page size, each key defaulting to -1,
         * so a null bundle equals one with neither key set. Two nulls return true at the identity
         * check.
         */
        fun pageBundlesEqual(first: Bundle?, second: Bundle?): Boolean {
            if (first === second) {
                return true
            }
            if (first == null) {
                // Returns true only if second has neither key.
                return !(second!!.getInt(
                    MediaBrowser.EXTRA_PAGE,
                    -1
                ) != -1 || second.getInt(
                    MediaBrowser.EXTRA_PAGE_SIZE,
                    -1
                ) != -1)
            }
            if (second == null) {
                return !(first.getInt(
                    MediaBrowser.EXTRA_PAGE,
                    -1
                ) != -1 || first.getInt(
                    MediaBrowser.EXTRA_PAGE_SIZE,
                    -1
                ) != -1)
            }
            return !(first.getInt(MediaBrowser.EXTRA_PAGE, -1) != second.getInt(
                MediaBrowser.EXTRA_PAGE,
                -1
            ) || first.getInt(MediaBrowser.EXTRA_PAGE_SIZE, -1) != second.getInt(
                MediaBrowser.EXTRA_PAGE_SIZE,
                -1
            ))
        }
    // A read-only view of the list, or the shared empty list when nothing was added
    fun buildReadOnly(builder: List<*>): List<*> {
        return if (builder.isEmpty()) emptyList<Any?>() else java.util.Collections.unmodifiableList(builder)
    }
    /**
     * Parses an optionally signed decimal Long. It saturates, instead of throwing, only when more
     * than 16 characters follow the sign and all of them are digits: "-" followed by 20 digits
     * gives Long.MIN_VALUE. Any other string goes straight to toLong, which throws
     * NumberFormatException when the text is invalid.
     */
    fun parseLongSaturated(text: String): Long {
        val length = text.length
        val prefix = if (length > 0 && text[0] in "+-") 1 else 0
        if (length - prefix > 16) {
            for (index in prefix..text.lastIndex) {
                val c = text[index]
                if (c < '0' || c > '9') {
                    // A leading plus is removed before toLong.
                    return (if (text.startsWith("+")) text.drop(1) else text).toLong()
                }
            }
            // only digits, but too many of them for a value in range: saturate
            return if (text[0] == '-') Long.MIN_VALUE else Long.MAX_VALUE
        }
        return (if (text.startsWith("+")) text.drop(1) else text).toLong()
    }
    /**
     * Reads the stream to its end into one array. It fills a chain of buffers that start at 128
     * bytes and grow fourfold below 4096 and twofold after that (128, 512, 2048, 8192, 16384,
     * ...), then joins them with concatBuffers. The stream is not closed here.
     */
    @Throws(IOException::class)
    fun readAllBytes(inputStream: InputStream): ByteArray {
        val bufs = ArrayDeque<ByteArray>(20)

        // highestOneBit(0) is 0, so this evaluates to 128.
        var capacity = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
        var nread = 0
        // 2147483639 bytes is the most this method collects, and each new buffer is shortened so
        // the total never goes past it.
        while (nread < 2147483639) {
            val nextCapacity = Math.min(capacity, 2147483639 - nread)
            val buf = ByteArray(nextCapacity)
            bufs.add(buf)
            var offset = 0
            // Each buffer is filled completely before the next one is made, which lets
            // concatBuffers copy every buffer except the last in full.
            while (offset < nextCapacity) {

                val n = inputStream.read(buf, offset, nextCapacity - offset)
                // At end of stream nread counts exactly the bytes read, so concatBuffers cuts the
                // partly filled last buffer to size.
                if (n == -1) {
                    return concatBuffers(bufs, nread)
                }

                offset += n
                nread += n
            }
            val prevCapacity = capacity
            // grow the next buffer, saturating at the Int bounds
            val grown = prevCapacity.toLong() * (if (prevCapacity < 4096) 4 else 2)
            // Growth is computed as a Long and capped at Int.MAX_VALUE; the min with the remaining
            // room on the next pass keeps the actual buffer within the limit.
            capacity = if (grown > Int.MAX_VALUE) {
                Int.MAX_VALUE
            } else if (grown < Int.MIN_VALUE) {
                Int.MIN_VALUE
            } else {
                grown.toInt()
            }
        }
        // overflow, prepare to exit
        if (inputStream.read() != -1) {
            // The limit was reached with every buffer full. One more available byte means the
            // input does not fit; otherwise exactly 2147483639 bytes were read and are joined
            // below.
            throw OutOfMemoryError("input is too large to fit in a byte array")
        }
        return concatBuffers(bufs, 2147483639)

    }
}

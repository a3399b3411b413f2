/*
 * Moves Kotlin values into and out of the core. Primitives cross as plain JNA values, while
 * strings, byte arrays, lists and optionals are written big-endian into a RustBuffer that the core
 * allocates. Each FfiConverter pairs lift and lower, which handle the value passed across the
 * call, with read, write and allocationSize, which handle its bytes when it sits inside a larger
 * buffer. The RustBuffer-based converters get lift and lower from liftFromRustBuffer and
 * lowerIntoRustBuffer. Lowering sizes the buffer with allocationSize before write runs, so the two
 * must agree, and lifting frees the buffer once it has been read.
 */
package uniffi.proton_api_mail

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import uniffi.proton_mail_uniffi.UniffiLib
import uniffi.proton_mail_uniffi.uniffiRustCall

/**
 * Bytes owned by the core: it allocates and frees them (`ffi_*_rustbuffer_alloc` / `_free`).
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    /**
     * Bytes the core reserved. lowerIntoRustBuffer views exactly this many, so a write past it
     * throws BufferOverflowException, and the buffer is then freed.
     */
    @JvmField var capacity: Long = 0
    /**
     * Bytes actually in use. Lifting views only these, never the spare capacity.
     */
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    /**
     * JNA passes this variant as a struct by value rather than through a pointer, which is the
     * form the core's functions take and return.
     */
    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        /**
         * Goes through uniffiRustCall, so a failed allocation raises instead of handing back an
         * unfilled buffer.
         */
        internal fun alloc(size: ULong): ByValue = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rustbuffer_alloc(size.toLong(), status)
        }

        internal fun free(buf: ByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rustbuffer_free(buf, status)
        }
    }
}

/**
 * Filled in by the core: code 0 is success, 1 an error held in `error_buf`, 2 a panic whose
 * message is in `error_buf`.
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()
}

/**
 * The nested converters compose through read, write and allocationSize on one shared ByteBuffer,
 * with each call advancing its position.
 */
public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)

    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        // The buffer is sized before anything is written. For example, a list of two ULongs asks
        // for 4 + 8 + 8 = 20 bytes.
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            // Both directions use big-endian order so that write and read agree.
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).order(ByteOrder.BIG_ENDIAN)
            write(value, bbuf)
            // len records how far write advanced, which can be less than capacity.
            rbuf.len = bbuf.position().toLong()
            return rbuf
        } catch (e: Throwable) {
            // The caller never receives the buffer on failure, so it is freed here before
            // rethrowing.
            RustBuffer.free(rbuf)
            throw e
        }
    }

    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        try {
            val byteBuf = rbuf.data!!.getByteBuffer(0, rbuf.len).order(ByteOrder.BIG_ENDIAN)
            return read(byteBuf).also {
                // Leftover bytes mean the buffer's layout did not match what read expects, so this
                // fails rather than return a partly read value.
                if (byteBuf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
        } finally {
            // Runs whether read succeeds or throws, so the buffer must not be used again after
            // lifting.
            RustBuffer.free(rbuf)
        }
    }
}

public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

public object FfiConverterULong : FfiConverter<ULong, Long> {
    /**
     * Keeps the bit pattern: ULong.MAX_VALUE crosses as -1L and comes back unchanged.
     */
    override fun lift(value: Long) = value.toULong()

    override fun lower(value: ULong) = value.toLong()

    override fun read(buf: ByteBuffer) = buf.getLong().toULong()

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}

public object FfiConverterLong {
    fun lower(value: Long) = value
}

public object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int) = value.toUInt()

    override fun lower(value: UInt) = value.toInt()

    override fun read(buf: ByteBuffer) = buf.getInt().toUInt()

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}

public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any non-zero byte lifts as true.
     */
    override fun lift(value: Byte) = value.toInt() != 0

    override fun lower(value: Boolean): Byte = if (value) 1 else 0

    override fun read(buf: ByteBuffer) = lift(buf.get())

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/**
 * A top-level string travels as a buffer of its UTF-8 bytes alone; inside a buffer it is an i32
 * byte length, then the bytes.
 */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            // len is cast to Int, so the string's byte length must fit in an Int.
            val bytes = ByteArray(value.len.toInt())
            value.data?.read(0, bytes, 0, bytes.size)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            // Freed only after the bytes have been copied out.
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Sized by UTF-8 byte count, not characters: "é" takes 2 bytes.
        return RustBuffer.alloc(bytes.size.toULong()).also {
            it.data!!.write(0, bytes, 0, bytes.size)
            it.len = bytes.size.toLong()
        }
    }

    override fun read(buf: ByteBuffer) = FfiConverterByteArray.read(buf).toString(Charsets.UTF_8)

    /**
     * 4 plus the UTF-8 byte count. For example, "héllo" takes 4 + 6 = 10.
     */
    override fun allocationSize(value: String) = FfiConverterByteArray.allocationSize(value.toByteArray(Charsets.UTF_8))

    override fun write(value: String, buf: ByteBuffer) = FfiConverterByteArray.write(value.toByteArray(Charsets.UTF_8), buf)
}

public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    /**
     * Reads the i32 length, then fills an array of that size. A negative length throws.
     */
    override fun read(buf: ByteBuffer) = ByteArray(buf.getInt()).also { buf.get(it) }

    override fun allocationSize(value: ByteArray) = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size).put(value)
    }
}

/** A list: an i32 count, then the items. */
public open class FfiConverterSequence<T>(private val item: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * Items are read in order, each one advancing the shared buffer position.
     */
    override fun read(buf: ByteBuffer) = List(buf.getInt()) { item.read(buf) }

    /**
     * For example, "L1", "L2" and "L3" take 4 + 3 × (4 + 2) = 22 bytes.
     */
    override fun allocationSize(value: List<T>) = 4UL + value.sumOf { item.allocationSize(it) }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { item.write(it, buf) }
    }
}

/** A value that may be null: one byte, 0 for null or 1 followed by the value. */
public open class FfiConverterOptional<T>(private val item: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * Any non-zero flag byte is read as present.
     */
    override fun read(buf: ByteBuffer) = if (buf.get().toInt() == 0) null else item.read(buf)

    /**
     * A null costs one byte, while "ext-1" costs 1 + 4 + 5 = 10.
     */
    override fun allocationSize(value: T?) = 1UL + (value?.let { item.allocationSize(it) } ?: 0UL)

    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            item.write(value, buf)
        }
    }
}

/*
 * Carries calls between Kotlin and the core through JNA. uniffiRustCallWithError gives each call a
 * fresh status and turns a non-zero code into an exception. uniffiRustCallAsync drives a core
 * future by suspending on each poll, parking the continuation in a handle map until the core calls
 * back. UniffiHandleMap gives Kotlin objects Long handles the core can hold, and UniffiCleaner
 * runs each object's release once. UniffiLib loads the native library on first use and registers
 * the callback vtable before INSTANCE is first handed out.
 */
package uniffi.proton_mail_uniffi

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import uniffi.proton_api_mail.FfiConverterOptional
import uniffi.proton_api_mail.FfiConverterSequence
import uniffi.proton_api_mail.FfiConverterString
import uniffi.proton_api_mail.FfiConverterUInt
import uniffi.proton_api_mail.FfiConverterULong
import uniffi.proton_api_mail.RustBuffer
import uniffi.proton_api_mail.UniffiRustCallStatus

typealias Id = ULong

typealias RemoteId = String

/**
 * Laid out as an i32 count followed by 8 bytes per item, so three ids take 4 + 24 = 28 bytes.
 */
public object FfiConverterSequenceULong : FfiConverterSequence<ULong>(FfiConverterULong)

public object FfiConverterOptionalUInt : FfiConverterOptional<UInt>(FfiConverterUInt)

public object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)

interface Disposable {
    fun destroy()
}

/** Passed to an object's constructor to build it with no core object behind it. */
object NoPointer

/** Runs an object's clean action once: on `clean()`, or when the object becomes unreachable. */
class UniffiCleaner {
    fun interface Cleanable {
        fun clean()
    }

    /**
     * One Cleaner, with its own thread, serves every registration made through this instance.
     */
    private val cleaner = java.lang.ref.Cleaner.create()

    /**
     * The JDK Cleanable runs the task at most once, whether clean() is called or the value becomes
     * unreachable. The task must not reach value, or value is never collected.
     */
    fun register(value: Any, cleanUpTask: Runnable) = Cleanable(cleaner.register(value, cleanUpTask)::clean)
}

/**
 * Turns an error buffer into the typed exception for one interface.
 */
interface UniffiRustCallStatusErrorHandler<E : Exception> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

/**
 * With no handler, an error code raises a RuntimeException carrying the buffer's text.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(null, callback)

/**
 * Makes a call into the core and raises what its status reports: an error through `errorHandler`
 * (a plain RuntimeException when there is none), a panic with its message.
 */
internal inline fun <U> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<*>?,
    callback: (UniffiRustCallStatus) -> U,
): U {
    // Starts with code 0, so a call that never writes the status counts as a success.
    val status = UniffiRustCallStatus()
    // The result is taken before the status is checked and is discarded when the code is non-zero.
    val result = callback(status)
    when (status.code.toInt()) {
        0 -> return result
        // The handler's lift receives the buffer. Without a handler, the string lift reads the
        // buffer and frees it.
        1 -> throw errorHandler?.lift(status.error_buf) ?: RuntimeException(FfiConverterString.lift(status.error_buf))
        // An empty panic message becomes "Rust panic".
        2 -> throw RuntimeException(FfiConverterString.lift(status.error_buf).ifEmpty { "Rust panic" })
        else -> throw RuntimeException("Unknown rust call status: ${status.code}")
    }
}

/** Keeps Kotlin objects that cross as a Long handle. */
internal class UniffiHandleMap<T : Any> {
    /**
     * A concurrent map, so insert, get and remove may run on different threads.
     */
    private val map = ConcurrentHashMap<Long, T>()
    /**
     * Starts at 1 and only grows, so handle 0 is never issued and no handle is reused.
     */
    private val counter = AtomicLong(1)

    fun insert(obj: T) = counter.getAndIncrement().also { map[it] = obj }

    /**
     * An unknown or already removed handle throws rather than yielding null.
     */
    fun get(handle: Long) = map[handle] ?: throw IllegalStateException("invalid handle $handle")

    /**
     * A second removal of the same handle throws, so each handle can be released once.
     */
    fun remove(handle: Long) = map.remove(handle) ?: throw IllegalStateException("invalid handle $handle")
}

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

/**
 * Each pending poll parks its continuation here under a fresh handle.
 */
internal val uniffiContinuationHandleMap = UniffiHandleMap<kotlinx.coroutines.CancellableContinuation<Byte>>()

internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    // The handle is removed before resuming, so each continuation resumes once, and a repeated
    // callback for the same handle throws.
    override fun callback(data: Long, pollResult: Byte) = uniffiContinuationHandleMap.remove(data).resume(pollResult)
}

/**
 * Polls a core future until it is ready (poll result 0), takes its result through the status,
 * and frees the future whatever happens.
 */
internal suspend fun <T, F> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<*>,
): T {
    try {
        do {
            // The continuation is stored before pollFunc runs, so the core may call back at once,
            // even before this suspends.
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != 0.toByte())
        // Once the future is ready, completeFunc fills the status. An error goes through
        // errorHandler, and liftFunc runs only on success.
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        // Runs on success, error and cancellation alike, so freeFunc is called once for every
        // future passed in.
        freeFunc(rustFuture)
    }
}

@Suppress("FunctionName")
internal interface UniffiLib : Library {
    companion object {
        internal val INSTANCE: UniffiLib by lazy {
            // When set, the system property names the library to load instead of
            // uniffi_proton_mail_uniffi.
            val name = System.getProperty("uniffi.component.proton_mail_uniffi.libraryOverride") ?: "uniffi_proton_mail_uniffi"
            Native.load(name, UniffiLib::class.java).also {
                // Registered during loading, so the core holds the vtable before any function on
                // INSTANCE can be called.
                it.uniffi_proton_mail_uniffi_fn_init_callback_vtable_mailboxlivequeryupdatedcallback(
                    uniffiCallbackInterfaceMailboxLiveQueryUpdatedCallback.vtable,
                )
            }
        }

        /**
         * Shared by every UniffiObject wrapper to release its core object.
         */
        internal val CLEANER = UniffiCleaner()
    }

    /**
     * Functions that take a status report their errors through it, and uniffiRustCall checks that
     * status after the call.
     */
    fun ffi_proton_mail_uniffi_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue

    fun ffi_proton_mail_uniffi_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus)

    /**
     * These are the poll, complete and free functions for futures that yield a Pointer, and the
     * three below are for RustBuffer results. They match the shapes of uniffiRustCallAsync's
     * parameters.
     */
    fun ffi_proton_mail_uniffi_rust_future_poll_pointer(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long)

    fun ffi_proton_mail_uniffi_rust_future_complete_pointer(handle: Long, status: UniffiRustCallStatus): Pointer

    fun ffi_proton_mail_uniffi_rust_future_free_pointer(handle: Long)

    fun ffi_proton_mail_uniffi_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long)

    fun ffi_proton_mail_uniffi_rust_future_complete_rust_buffer(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue

    fun ffi_proton_mail_uniffi_rust_future_free_rust_buffer(handle: Long)

    /**
     * Called only from INSTANCE's initializer.
     */
    fun uniffi_proton_mail_uniffi_fn_init_callback_vtable_mailboxlivequeryupdatedcallback(vtable: UniffiVTableCallbackInterfaceMailboxLiveQueryUpdatedCallback)

    /**
     * clone returns a new reference and free releases one. UniffiObject clones once per call and
     * frees in its clean action.
     */
    fun uniffi_proton_mail_uniffi_fn_clone_mailusersession(ptr: Pointer, status: UniffiRustCallStatus): Pointer

    fun uniffi_proton_mail_uniffi_fn_free_mailusersession(ptr: Pointer, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_clone_mailboxconversationlivequery(ptr: Pointer, status: UniffiRustCallStatus): Pointer

    fun uniffi_proton_mail_uniffi_fn_free_mailboxconversationlivequery(ptr: Pointer, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_method_mailboxconversationlivequery_value(ptr: Pointer, status: UniffiRustCallStatus): RustBuffer.ByValue

    fun uniffi_proton_mail_uniffi_fn_clone_mailbox(ptr: Pointer, status: UniffiRustCallStatus): Pointer

    fun uniffi_proton_mail_uniffi_fn_free_mailbox(ptr: Pointer, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_constructor_mailbox_inbox(ctx: Pointer): Long

    fun uniffi_proton_mail_uniffi_fn_constructor_mailbox_with_local_id(ctx: Pointer, labelId: Long): Long

    fun uniffi_proton_mail_uniffi_fn_constructor_mailbox_with_remote_id(ctx: Pointer, labelId: RustBuffer.ByValue): Long

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_delete_conversations(ptr: Pointer, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_get_image_for_conversation(ptr: Pointer, conversationId: Long, size: RustBuffer.ByValue, mode: RustBuffer.ByValue): Long

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_label_conversations(ptr: Pointer, labelId: Long, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_mark_conversations_read(ptr: Pointer, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_mark_conversations_unread(ptr: Pointer, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_move_conversations(ptr: Pointer, labelId: Long, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_move_conversations_with_remote_id(ptr: Pointer, labelId: RustBuffer.ByValue, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)

    /**
     * cb is a Long, the form in which FfiConverterTypeMailboxLiveQueryUpdatedCallback lowers a
     * callback.
     */
    fun uniffi_proton_mail_uniffi_fn_method_mailbox_new_conversation_live_query(ptr: Pointer, limit: Long, cb: Long, status: UniffiRustCallStatus): Pointer

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_star_conversations(ptr: Pointer, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_unlabel_conversations(ptr: Pointer, labelId: Long, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)

    fun uniffi_proton_mail_uniffi_fn_method_mailbox_unstar_conversations(ptr: Pointer, ids: RustBuffer.ByValue, status: UniffiRustCallStatus)
}

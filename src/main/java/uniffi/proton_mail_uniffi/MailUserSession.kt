package uniffi.proton_mail_uniffi

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.proton_api_mail.UniffiRustCallStatus
import uniffi.proton_mail_common.FfiConverterSequenceTypeLocalConversation
import uniffi.proton_mail_common.LocalConversation

/**
 * A core object reached through its pointer, with the lifetime rules of `Mailbox`: the core object
 * is freed once `destroy()` has run and no call is in progress, or by the cleaner when the wrapper
 * becomes unreachable. The clean action holds only the pointer and the free function.
 */
abstract class UniffiObject(
    private val pointer: Pointer,
    free: (Pointer, UniffiRustCallStatus) -> Unit,
    private val clone: (Pointer, UniffiRustCallStatus) -> Pointer,
) : Disposable, AutoCloseable {
    private val cleanable = UniffiLib.CLEANER.register(this) { uniffiRustCall { free(pointer, it) } }
    private val wasDestroyed = AtomicBoolean(false)
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable.clean()
    }

    @Synchronized
    override fun close() = destroy()

    /** A fresh reference for one call; the callee consumes it. */
    fun uniffiClonePointer(): Pointer = uniffiRustCall { clone(pointer, it) }

    internal fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        do {
            val c = callCounter.get()
            check(c != 0L) { "${javaClass.simpleName} object has already been destroyed" }
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiClonePointer())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable.clean()
        }
    }
}

/** A signed-in user's session in the core; mailboxes are opened on it. */
class MailUserSession(pointer: Pointer) : UniffiObject(
    pointer,
    UniffiLib.INSTANCE::uniffi_proton_mail_uniffi_fn_free_mailusersession,
    UniffiLib.INSTANCE::uniffi_proton_mail_uniffi_fn_clone_mailusersession,
)

public object FfiConverterTypeMailUserSession {
    fun lower(value: MailUserSession) = value.uniffiClonePointer()
}

/** The conversations of a mailbox, kept current by the core; `cb` is told after each change. */
class MailboxConversationLiveQuery(pointer: Pointer) : UniffiObject(
    pointer,
    UniffiLib.INSTANCE::uniffi_proton_mail_uniffi_fn_free_mailboxconversationlivequery,
    UniffiLib.INSTANCE::uniffi_proton_mail_uniffi_fn_clone_mailboxconversationlivequery,
) {
    fun value(): List<LocalConversation> = FfiConverterSequenceTypeLocalConversation.lift(
        callWithPointer {
            uniffiRustCall { status ->
                UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailboxconversationlivequery_value(it, status)
            }
        },
    )
}

public object FfiConverterTypeMailboxConversationLiveQuery {
    fun lift(value: Pointer) = MailboxConversationLiveQuery(value)
}

public interface MailboxLiveQueryUpdatedCallback {
    fun onUpdated()
}

/** A callback object crosses as a handle into this map; the core frees the handle when done. */
public object FfiConverterTypeMailboxLiveQueryUpdatedCallback {
    internal val handleMap = UniffiHandleMap<MailboxLiveQueryUpdatedCallback>()

    fun lower(value: MailboxLiveQueryUpdatedCallback) = handleMap.insert(value)
}

internal interface UniffiCallbackInterfaceHandleCallback : Callback {
    fun callback(handle: Long)
}

/** The table of functions the core calls on a callback handle, in the core's field order. */
@Structure.FieldOrder("onUpdated", "uniffiFree")
internal class UniffiVTableCallbackInterfaceMailboxLiveQueryUpdatedCallback(
    @JvmField var onUpdated: UniffiCallbackInterfaceHandleCallback? = null,
    @JvmField var uniffiFree: UniffiCallbackInterfaceHandleCallback? = null,
) : Structure()

internal object uniffiCallbackInterfaceMailboxLiveQueryUpdatedCallback {
    internal object onUpdated : UniffiCallbackInterfaceHandleCallback {
        override fun callback(handle: Long) = FfiConverterTypeMailboxLiveQueryUpdatedCallback.handleMap.get(handle).onUpdated()
    }

    internal object uniffiFree : UniffiCallbackInterfaceHandleCallback {
        override fun callback(handle: Long) {
            FfiConverterTypeMailboxLiveQueryUpdatedCallback.handleMap.remove(handle)
        }
    }

    internal val vtable = UniffiVTableCallbackInterfaceMailboxLiveQueryUpdatedCallback(onUpdated, uniffiFree)
}

/*
 * Wraps a native Rust mailbox object behind a reference-counted pointer so Kotlin code can label,
 * move, star and mark conversations as read inside it. Instances come from the suspending
 * companion functions, which await a Rust future and wrap the pointer it returns. Every instance
 * method runs inside callWithPointer, which raises callCounter, hands the native function a cloned
 * pointer and lowers the count afterwards. Calling destroy or close removes the initial count, and
 * whichever decrement reaches zero runs the cleaner, which frees the Rust object. Arguments are
 * lowered through FfiConverter objects before they cross the boundary, and results are lifted
 * back.
 */
package uniffi.proton_mail_uniffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.proton_api_mail.FfiConverterByteArray
import uniffi.proton_api_mail.FfiConverterLong
import uniffi.proton_api_mail.FfiConverterString
import uniffi.proton_api_mail.FfiConverterULong

class Mailbox: Disposable, AutoCloseable, MailboxInterface {

    /**
     * Registering with the cleaner here means the Rust object is freed either on an explicit
     * destroy or, failing that, once this wrapper becomes unreachable.
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // The clean action built on the next line receives this null pointer and so has nothing to
        // free, while uniffiClonePointer throws on its pointer!! for such an instance.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Makes sure that repeated destroy or close calls subtract the initial count only once.
     */
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference, and each call in flight adds one. For example, with
     * one call running the count is 2. Calling destroy lowers it to 1, and the call's finally
     * block then lowers it to 0 and frees the object only after the call ends.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * After this, new calls are rejected because the count is zero or falling, but the native free
     * waits for any calls already running.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * Lets the wrapper be used with use blocks or try-with-resources. It does nothing beyond
     * destroy.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Keeps the Rust object alive for the whole block. It throws IllegalStateException if the
     * count has already reached zero (destroyed and drained) or sits at Long.MAX_VALUE, where one
     * more increment would overflow.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a fresh pointer from the clone function rather than the stored one,
            // so the native method receives its own reference.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Frees the native Rust object when the cleaner runs.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // The null check covers instances built with the NoPointer constructor.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_free_mailbox(ptr, status)
                }
            }
        }
    }

    /**
     * Asks Rust to clone the handle. callWithPointer passes the result into each native method.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_clone_mailbox(pointer!!, status)
        }
    }

    /**
     * Like the other bulk actions below, it lowers the id list into a buffer, calls the native
     * function and turns an error status into MailboxException. The result is Unit.
     */
    @Throws(MailboxException::class)override fun `deleteConversations`(`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_delete_conversations(
        it,
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    
    /**
     * Only creating the future happens inside callWithPointer. uniffiRustCallAsync then polls it,
     * reads the completed buffer, frees the future and lifts the buffer into a ByteArray. A null
     * size or mode is lowered as an absent optional value.
     */
    @Throws(MailboxException::class) override suspend fun `getImageForConversation`(`conversationId`: ULong,`size`: UInt?,`mode`: String?): ByteArray {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_get_image_for_conversation(
        it,
        FfiConverterULong.lower(`conversationId`),
        FfiConverterOptionalUInt.lower(`size`),
        FfiConverterOptionalString.lower(`mode`),
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterByteArray.lift(it) },
        // Error FFI converter
        MailboxException.ErrorHandler,
        )
    }

    
    /**
     * Identifies the label by its numeric id, as moveConversations and unlabelConversations also
     * do.
     */
    @Throws(MailboxException::class)override fun `labelConversations`(`labelId`: ULong,`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_label_conversations(
        it,
        FfiConverterULong.lower(`labelId`),
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    
    @Throws(MailboxException::class)override fun `markConversationsRead`(`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_mark_conversations_read(
        it,
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    
    @Throws(MailboxException::class)override fun `markConversationsUnread`(`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_mark_conversations_unread(
        it,
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    
    @Throws(MailboxException::class)override fun `moveConversations`(`labelId`: ULong,`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_move_conversations(
        it,
        FfiConverterULong.lower(`labelId`),
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    
    /**
     * Works the same way as moveConversations but names the target label by a string id instead of
     * the numeric one.
     */
    @Throws(MailboxException::class)override fun `moveConversationsWithRemoteId`(`labelId`: String,`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_move_conversations_with_remote_id(
        it,
        FfiConverterString.lower(`labelId`),
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    
    /**
     * Uses uniffiRustCall rather than the error-aware variant, so no MailboxException is declared.
     * The callback is lowered and passed to Rust, and the pointer returned is lifted into a live
     * query object.
     */
    override fun `newConversationLiveQuery`(`limit`: Long,`cb`: MailboxLiveQueryUpdatedCallback): MailboxConversationLiveQuery =
        FfiConverterTypeMailboxConversationLiveQuery.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_new_conversation_live_query(
        it,
        FfiConverterLong.lower(`limit`),
        FfiConverterTypeMailboxLiveQueryUpdatedCallback.lower(`cb`),
        _status)
}
    }
            )
        
    
    @Throws(MailboxException::class)override fun `starConversations`(`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_star_conversations(
        it,
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    
    @Throws(MailboxException::class)override fun `unlabelConversations`(`labelId`: ULong,`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_unlabel_conversations(
        it,
        FfiConverterULong.lower(`labelId`),
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    
    @Throws(MailboxException::class)override fun `unstarConversations`(`ids`: List<ULong>)
         = 
    callWithPointer {
        uniffiRustCallWithError(MailboxException) { _status ->
    UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_method_mailbox_unstar_conversations(
        it,
        FfiConverterSequenceULong.lower(`ids`),
        _status)
}
    }
            
    

    
    
    /**
     * Suspending factories. Each one awaits a pointer-returning Rust future and wraps the result
     * with the pointer constructor, so the new Mailbox starts with a count of 1 and a registered
     * cleaner.
     */
    companion object {
        
        /**
         * Takes only the session and passes no label id.
         */
        @Throws(MailboxException::class)suspend fun `inbox`(`ctx`: MailUserSession): Mailbox {
            return uniffiRustCallAsync(
        UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_constructor_mailbox_inbox(
        FfiConverterTypeMailUserSession.lower(`ctx`),
        ),
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_free_pointer(future) },
        // lift function
        { Mailbox(it) },
        // Error FFI converter
        MailboxException.ErrorHandler,
        )
        }

        /**
         * Selects the mailbox by a numeric label id.
         */
        @Throws(MailboxException::class)suspend fun `withLocalId`(`ctx`: MailUserSession,`labelId`: ULong): Mailbox {
            return uniffiRustCallAsync(
        UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_constructor_mailbox_with_local_id(
        FfiConverterTypeMailUserSession.lower(`ctx`),
        FfiConverterULong.lower(`labelId`),
        ),
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_free_pointer(future) },
        // lift function
        { Mailbox(it) },
        // Error FFI converter
        MailboxException.ErrorHandler,
        )
        }

        /**
         * Selects the mailbox by a string label id, matching how moveConversationsWithRemoteId
         * names labels.
         */
        @Throws(MailboxException::class)suspend fun `withRemoteId`(`ctx`: MailUserSession,`labelId`: String): Mailbox {
            return uniffiRustCallAsync(
        UniffiLib.INSTANCE.uniffi_proton_mail_uniffi_fn_constructor_mailbox_with_remote_id(
        FfiConverterTypeMailUserSession.lower(`ctx`),
        FfiConverterString.lower(`labelId`),
        ),
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_proton_mail_uniffi_rust_future_free_pointer(future) },
        // lift function
        { Mailbox(it) },
        // Error FFI converter
        MailboxException.ErrorHandler,
        )
        }

    }
}

/*
 * Defines the closed set of mailbox errors as a sealed Exception hierarchy whose twelve variants
 * each carry only a message string. The companion ErrorHandler turns an error buffer from a Rust
 * call into one of these variants by delegating to FfiConverterTypeMailboxError, so the variant
 * chosen depends on the integer code read from that buffer.
 */
package uniffi.proton_mail_uniffi

import uniffi.proton_api_mail.RustBuffer

/**
 * Because the class is sealed, the converter's write can be checked as exhaustive, and any added
 * variant needs a matching code in both read and write.
 */
sealed class MailboxException(message: String): Exception(message) {
    // Each variant is a nested class
    // Flat enums carries a string error message, so no special implementation is necessary.
    class LabelNotFound(message: String) : MailboxException(message)
    
    class RemoteLabelNotFound(message: String) : MailboxException(message)
    
    class LabelDoesNotHaveRemoteId(message: String) : MailboxException(message)
    
    class Context(message: String) : MailboxException(message)
    
    class ActionQueue(message: String) : MailboxException(message)
    
    class InvalidAction(message: String) : MailboxException(message)
    
    class ConversationNotFound(message: String) : MailboxException(message)
    
    class ConversationException(message: String) : MailboxException(message)
    
    class ApiException(message: String) : MailboxException(message)
    
    class InvalidImageMode(message: String) : MailboxException(message)
    
    class AddressDomainLogoException(message: String) : MailboxException(message)
    
    /**
     * Other is decoded from code 12.
     */
    class Other(message: String) : MailboxException(message)
    

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MailboxException> {
        /**
         * Returns the decoded exception rather than throwing it.
         */
        override fun lift(error_buf: RustBuffer.ByValue): MailboxException {
            return FfiConverterTypeMailboxError.lift(error_buf)
        }
    }
}

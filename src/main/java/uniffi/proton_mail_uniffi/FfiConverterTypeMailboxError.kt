/*
 * Maps MailboxException variants to and from a buffer tagged by an integer code from 1 to 12, with
 * the same code assigned to each variant on both sides. Reading consumes the code and then a
 * string message for the matching variant. Writing emits only the code, which is why the reported
 * size is a fixed four bytes. MailboxException.ErrorHandler reaches this object through the lift
 * it inherits from FfiConverterRustBuffer.
 */
package uniffi.proton_mail_uniffi

import java.nio.ByteBuffer
import uniffi.proton_api_mail.FfiConverterRustBuffer
import uniffi.proton_api_mail.FfiConverterString

public object FfiConverterTypeMailboxError: FfiConverterRustBuffer<MailboxException> {
    override fun read(buf: ByteBuffer): MailboxException {
        // The Int read first selects the variant and the string read next becomes its message, so
        // a buffer holding 7 followed by an encoded string yields ConversationNotFound carrying
        // that text.
        return when(buf.getInt()) {
            1 -> MailboxException.LabelNotFound(FfiConverterString.read(buf))
            2 -> MailboxException.RemoteLabelNotFound(FfiConverterString.read(buf))
            3 -> MailboxException.LabelDoesNotHaveRemoteId(FfiConverterString.read(buf))
            4 -> MailboxException.Context(FfiConverterString.read(buf))
            5 -> MailboxException.ActionQueue(FfiConverterString.read(buf))
            6 -> MailboxException.InvalidAction(FfiConverterString.read(buf))
            7 -> MailboxException.ConversationNotFound(FfiConverterString.read(buf))
            8 -> MailboxException.ConversationException(FfiConverterString.read(buf))
            9 -> MailboxException.ApiException(FfiConverterString.read(buf))
            10 -> MailboxException.InvalidImageMode(FfiConverterString.read(buf))
            11 -> MailboxException.AddressDomainLogoException(FfiConverterString.read(buf))
            // Code 12 is the highest accepted value; any other code, such as 0 or 13, falls to the
            // else branch and throws a RuntimeException instead of returning a variant.
            12 -> MailboxException.Other(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: MailboxException): ULong {
        // Four bytes is the size of the single Int that write puts into the buffer, whatever the
        // variant or its message length.
        return 4UL
    }

    override fun write(value: MailboxException, buf: ByteBuffer) {
        // Each branch must use the same number as the matching branch in read, or a value written
        // here would be read back as a different variant.
        when(value) {
            is MailboxException.LabelNotFound -> {
                buf.putInt(1)
                Unit
            }
            is MailboxException.RemoteLabelNotFound -> {
                buf.putInt(2)
                Unit
            }
            is MailboxException.LabelDoesNotHaveRemoteId -> {
                buf.putInt(3)
                Unit
            }
            is MailboxException.Context -> {
                buf.putInt(4)
                Unit
            }
            is MailboxException.ActionQueue -> {
                buf.putInt(5)
                Unit
            }
            is MailboxException.InvalidAction -> {
                buf.putInt(6)
                Unit
            }
            is MailboxException.ConversationNotFound -> {
                buf.putInt(7)
                Unit
            }
            is MailboxException.ConversationException -> {
                buf.putInt(8)
                Unit
            }
            is MailboxException.ApiException -> {
                buf.putInt(9)
                Unit
            }
            is MailboxException.InvalidImageMode -> {
                buf.putInt(10)
                Unit
            }
            is MailboxException.AddressDomainLogoException -> {
                buf.putInt(11)
                Unit
            }
            is MailboxException.Other -> {
                buf.putInt(12)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}

/*
 * Checks the buffer converters and the error path of uniffiRustCallWithError, touching the core
 * only to allocate and free buffers. One test lowers and lifts a full MessageMetadata, then
 * compares the bytes write produces with allocationSize. The other builds statuses by hand, writes
 * their error buffers directly and checks which exception comes out and what message it carries.
 */
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uniffi.proton_api_mail.AttachmentMetadata
import uniffi.proton_api_mail.FfiConverterString
import uniffi.proton_api_mail.FfiConverterTypeMessageMetadata
import uniffi.proton_api_mail.MessageAddress
import uniffi.proton_api_mail.MessageMetadata
import uniffi.proton_api_mail.RustBuffer
import uniffi.proton_mail_uniffi.MailboxException
import uniffi.proton_mail_uniffi.uniffiRustCallWithError

class FfiTest {
    @Test
    fun `message metadata is lifted back as it was lowered`() {
        val address = { name: String -> MessageAddress("$name@example.org", name) }
        val metadata = MessageMetadata(
            "m1", "c1", 3UL, "a1", listOf("L1", "L2", "L3"), "ext-1", "Subject", address("Sam"),
            listOf(address("To")), listOf(address("Cc"), address("Cc2")), listOf(address("Bcc")), listOf(address("Reply")),
            4UL, 5UL, 6UL, true, false, true, false, 7UL, 8UL, 2U,
            listOf(AttachmentMetadata("at1", "a.pdf"), AttachmentMetadata("at2", "b.png")),
        )
        // Runs once with externalId set and once with it null, covering both branches of the
        // optional.
        for (value in listOf(metadata, metadata.copy(externalId = null))) {
            assertEquals(value, FfiConverterTypeMessageMetadata.lift(FfiConverterTypeMessageMetadata.lower(value)))
            // A heap buffer large enough for this value. Only its position after write is used.
            val buf = ByteBuffer.allocate(4096)
            FfiConverterTypeMessageMetadata.write(value, buf)
            // allocationSize must equal the bytes written, or lowerIntoRustBuffer would overflow
            // or reserve too much.
            assertEquals(buf.position().toULong(), FfiConverterTypeMessageMetadata.allocationSize(value))
        }
    }

    /** Makes a call whose status reports `code`, with an error buffer that `fill` writes. */
    private fun callFailing(code: Int, fill: (ByteBuffer) -> Unit) = uniffiRustCallWithError(MailboxException) { status ->
        status.code = code.toByte()
        // Allocated by the core because lifting the error frees the buffer through the core.
        status.error_buf = RustBuffer.alloc(100UL).apply {
            val buf = data!!.getByteBuffer(0, 100).order(ByteOrder.BIG_ENDIAN)
            fill(buf)
            // len is set to what fill wrote, so the lift sees exactly those bytes.
            len = buf.position().toLong()
        }
    }

    @Test
    fun `an error from the core raises the MailboxException its tag names`() {
        val variants = listOf(
            MailboxException.LabelNotFound::class, MailboxException.RemoteLabelNotFound::class,
            MailboxException.LabelDoesNotHaveRemoteId::class, MailboxException.Context::class,
            MailboxException.ActionQueue::class, MailboxException.InvalidAction::class,
            MailboxException.ConversationNotFound::class, MailboxException.ConversationException::class,
            MailboxException.ApiException::class, MailboxException.InvalidImageMode::class,
            MailboxException.AddressDomainLogoException::class, MailboxException.Other::class,
        )
        // Tag i + 1 must map to variants[i]. The buffer holds an i32 tag followed by the message
        // as a length-prefixed string.
        variants.forEachIndexed { i, variant ->
            val e = assertThrows<MailboxException> {
                callFailing(1) { it.putInt(i + 1).also { buf -> FfiConverterString.write("error ${i + 1}", buf) } }
            }
            assertEquals(variant, e::class)
            assertEquals("error ${i + 1}", e.message)
        }
        // Tag 13 is past the last variant and must still raise a RuntimeException.
        assertThrows<RuntimeException> { callFailing(1) { it.putInt(13) } }
        // Code 2 is a panic, so its buffer is bare UTF-8 with no length prefix and is lifted whole
        // as the message.
        assertEquals("core panicked", assertThrows<RuntimeException> { callFailing(2) { it.put("core panicked".toByteArray()) } }.message)
    }
}

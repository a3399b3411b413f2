/*
 * Converts a ConversationAvatarInformation to and from a ByteBuffer as two strings in a row, text
 * first and then color. allocationSize returns the number of bytes that write needs.
 */
package uniffi.proton_mail_common

import java.nio.ByteBuffer
import kotlin.ULong
import uniffi.proton_api_mail.FfiConverterRustBuffer
import uniffi.proton_api_mail.FfiConverterString

internal object FfiConverterTypeConversationAvatarInformation: FfiConverterRustBuffer<ConversationAvatarInformation> {
    override fun read(buf: ByteBuffer): ConversationAvatarInformation {
        // The constructor takes its arguments by position, so the first string read becomes text
        // and the second becomes color, which is the order write uses.
        return ConversationAvatarInformation(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ConversationAvatarInformation): ULong = (
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterString.allocationSize(value.`color`)
    )

    override fun write(value: ConversationAvatarInformation, buf: ByteBuffer) {
        FfiConverterString.write(value.`text`, buf)
        FfiConverterString.write(value.`color`, buf)
    }
}

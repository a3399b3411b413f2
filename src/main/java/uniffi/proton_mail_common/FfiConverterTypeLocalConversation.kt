/*
 * Converts a LocalConversation to and from a ByteBuffer as a fixed sequence of eighteen fields,
 * handing each field to its own converter. The fields are ten unsigned longs, a string, an
 * optional conversation id, two address sequences, optional label and attachment sequences, a
 * boolean and the nested avatar information. read, allocationSize and write all walk the fields in
 * the same order, from id to avatarInformation. The buffer holds no field names, so that shared
 * order is the only thing that lets a written value be read back.
 */
package uniffi.proton_mail_common

import java.nio.ByteBuffer
import kotlin.ULong
import uniffi.proton_api_mail.FfiConverterBoolean
import uniffi.proton_api_mail.FfiConverterRustBuffer
import uniffi.proton_api_mail.FfiConverterSequenceTypeMessageAddress
import uniffi.proton_api_mail.FfiConverterString
import uniffi.proton_api_mail.FfiConverterULong

internal object FfiConverterTypeLocalConversation: FfiConverterRustBuffer<LocalConversation> {
    /**
     * Each converter consumes bytes from buf's current position, and the results go to the
     * LocalConversation constructor by position. The first address sequence becomes senders and
     * the second becomes recipients, and the eight ULongs after them fill numMessages through
     * time.
     */
    override fun read(buf: ByteBuffer): LocalConversation {
        return LocalConversation(
            FfiConverterULong.read(buf),
            FfiConverterOptionalTypeConversationId.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceTypeMessageAddress.read(buf),
            FfiConverterSequenceTypeMessageAddress.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalSequenceTypeLocalInlineLabelInfo.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalSequenceTypeLocalAttachmentMetadata.read(buf),
            FfiConverterTypeConversationAvatarInformation.read(buf),
        )
    }

    /**
     * Adds up the encoded size of every field that write emits, so a buffer of this size holds one
     * whole conversation. A field written but left out of this sum would leave the buffer too
     * small.
     */
    override fun allocationSize(value: LocalConversation): ULong = (
            FfiConverterULong.allocationSize(value.`id`) +
            FfiConverterOptionalTypeConversationId.allocationSize(value.`remoteId`) +
            FfiConverterULong.allocationSize(value.`order`) +
            FfiConverterString.allocationSize(value.`subject`) +
            FfiConverterSequenceTypeMessageAddress.allocationSize(value.`senders`) +
            FfiConverterSequenceTypeMessageAddress.allocationSize(value.`recipients`) +
            FfiConverterULong.allocationSize(value.`numMessages`) +
            FfiConverterULong.allocationSize(value.`numMessagesCtx`) +
            FfiConverterULong.allocationSize(value.`numUnread`) +
            FfiConverterULong.allocationSize(value.`numAttachments`) +
            FfiConverterULong.allocationSize(value.`expirationTime`) +
            FfiConverterULong.allocationSize(value.`snoozeTime`) +
            FfiConverterULong.allocationSize(value.`size`) +
            FfiConverterULong.allocationSize(value.`time`) +
            FfiConverterOptionalSequenceTypeLocalInlineLabelInfo.allocationSize(value.`labels`) +
            FfiConverterBoolean.allocationSize(value.`starred`) +
            FfiConverterOptionalSequenceTypeLocalAttachmentMetadata.allocationSize(value.`attachments`) +
            FfiConverterTypeConversationAvatarInformation.allocationSize(value.`avatarInformation`)
    )

    /**
     * Fields go out in the order that read expects. Changing the order here without making the
     * same change in read would make read assign bytes to the wrong fields.
     */
    override fun write(value: LocalConversation, buf: ByteBuffer) {
        FfiConverterULong.write(value.`id`, buf)
        FfiConverterOptionalTypeConversationId.write(value.`remoteId`, buf)
        FfiConverterULong.write(value.`order`, buf)
        FfiConverterString.write(value.`subject`, buf)
        FfiConverterSequenceTypeMessageAddress.write(value.`senders`, buf)
        FfiConverterSequenceTypeMessageAddress.write(value.`recipients`, buf)
        FfiConverterULong.write(value.`numMessages`, buf)
        FfiConverterULong.write(value.`numMessagesCtx`, buf)
        FfiConverterULong.write(value.`numUnread`, buf)
        FfiConverterULong.write(value.`numAttachments`, buf)
        FfiConverterULong.write(value.`expirationTime`, buf)
        FfiConverterULong.write(value.`snoozeTime`, buf)
        FfiConverterULong.write(value.`size`, buf)
        FfiConverterULong.write(value.`time`, buf)
        FfiConverterOptionalSequenceTypeLocalInlineLabelInfo.write(value.`labels`, buf)
        FfiConverterBoolean.write(value.`starred`, buf)
        FfiConverterOptionalSequenceTypeLocalAttachmentMetadata.write(value.`attachments`, buf)
        // The avatar is written last, as its text and color strings, so it takes up the tail of
        // each encoded conversation.
        FfiConverterTypeConversationAvatarInformation.write(value.`avatarInformation`, buf)
    }
}

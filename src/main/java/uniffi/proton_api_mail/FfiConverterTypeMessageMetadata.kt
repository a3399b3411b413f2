/*
 * Converts MessageMetadata records to and from the flat byte layout carried in a uniffi
 * RustBuffer, handing each field to its own converter. read rebuilds a record by consuming the
 * fields in a fixed sequence. allocationSize adds up every field's byte count so a buffer can be
 * sized in advance. write emits the fields in that same sequence. The members share no state and
 * agree only through field order, so adding, removing or reordering a field means changing all
 * three together, and the layout on the other side of the boundary must match too.
 */
package uniffi.proton_api_mail

import java.nio.ByteBuffer

public object FfiConverterTypeMessageMetadata: FfiConverterRustBuffer<MessageMetadata> {
    /**
     * Each converter advances the buffer's position, so the next one starts where the previous
     * stopped; reading a field out of turn would shift every field after it.
     */
    override fun read(buf: ByteBuffer): MessageMetadata {
        // The arguments are positional: these twenty-three reads must line up with the
        // constructor's parameter order, which the write sequence below mirrors, so the first two
        // strings become id and conversationId.
        return MessageMetadata(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceTypeLabelId.read(buf),
            FfiConverterOptionalTypeExternalId.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeMessageAddress.read(buf),
            FfiConverterSequenceTypeMessageAddress.read(buf),
            FfiConverterSequenceTypeMessageAddress.read(buf),
            FfiConverterSequenceTypeMessageAddress.read(buf),
            FfiConverterSequenceTypeMessageAddress.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceTypeAttachmentMetadata.read(buf),
        )
    }

    /**
     * Strings, sequences and the optional external id contribute sizes that depend on their
     * content, so the total varies per record, while the numbers and booleans add fixed amounts.
     */
    override fun allocationSize(value: MessageMetadata) = (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`conversationId`) +
            FfiConverterULong.allocationSize(value.`order`) +
            FfiConverterString.allocationSize(value.`addressId`) +
            FfiConverterSequenceTypeLabelId.allocationSize(value.`labelIds`) +
            FfiConverterOptionalTypeExternalId.allocationSize(value.`externalId`) +
            FfiConverterString.allocationSize(value.`subject`) +
            FfiConverterTypeMessageAddress.allocationSize(value.`sender`) +
            FfiConverterSequenceTypeMessageAddress.allocationSize(value.`toList`) +
            FfiConverterSequenceTypeMessageAddress.allocationSize(value.`ccList`) +
            FfiConverterSequenceTypeMessageAddress.allocationSize(value.`bccList`) +
            FfiConverterSequenceTypeMessageAddress.allocationSize(value.`replyTos`) +
            FfiConverterULong.allocationSize(value.`flags`) +
            FfiConverterULong.allocationSize(value.`time`) +
            FfiConverterULong.allocationSize(value.`size`) +
            FfiConverterBoolean.allocationSize(value.`unread`) +
            FfiConverterBoolean.allocationSize(value.`isReplied`) +
            FfiConverterBoolean.allocationSize(value.`isRepliedAll`) +
            FfiConverterBoolean.allocationSize(value.`isForwarded`) +
            FfiConverterULong.allocationSize(value.`expirationTime`) +
            FfiConverterULong.allocationSize(value.`snoozeTime`) +
            FfiConverterUInt.allocationSize(value.`numAttachments`) +
            FfiConverterSequenceTypeAttachmentMetadata.allocationSize(value.`attachmentsMetadata`)
    )

    /**
     * Writes start at buf's current position; a java.nio ByteBuffer cannot grow, so one with fewer
     * than allocationSize(value) bytes remaining throws BufferOverflowException partway through.
     */
    override fun write(value: MessageMetadata, buf: ByteBuffer) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`conversationId`, buf)
        FfiConverterULong.write(value.`order`, buf)
        FfiConverterString.write(value.`addressId`, buf)
        FfiConverterSequenceTypeLabelId.write(value.`labelIds`, buf)
        // Null is handled by this optional converter rather than here.
        FfiConverterOptionalTypeExternalId.write(value.`externalId`, buf)
        FfiConverterString.write(value.`subject`, buf)
        FfiConverterTypeMessageAddress.write(value.`sender`, buf)
        FfiConverterSequenceTypeMessageAddress.write(value.`toList`, buf)
        FfiConverterSequenceTypeMessageAddress.write(value.`ccList`, buf)
        FfiConverterSequenceTypeMessageAddress.write(value.`bccList`, buf)
        FfiConverterSequenceTypeMessageAddress.write(value.`replyTos`, buf)
        // flags travels as a raw ULong; any bit meanings belong to whatever code reads
        // MessageMetadata.
        FfiConverterULong.write(value.`flags`, buf)
        FfiConverterULong.write(value.`time`, buf)
        FfiConverterULong.write(value.`size`, buf)
        FfiConverterBoolean.write(value.`unread`, buf)
        FfiConverterBoolean.write(value.`isReplied`, buf)
        FfiConverterBoolean.write(value.`isRepliedAll`, buf)
        FfiConverterBoolean.write(value.`isForwarded`, buf)
        FfiConverterULong.write(value.`expirationTime`, buf)
        FfiConverterULong.write(value.`snoozeTime`, buf)
        FfiConverterUInt.write(value.`numAttachments`, buf)
        FfiConverterSequenceTypeAttachmentMetadata.write(value.`attachmentsMetadata`, buf)
    }
}

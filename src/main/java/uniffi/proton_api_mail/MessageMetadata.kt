/*
 * Describes a message's metadata and its parts as Kotlin values, along with the converters that
 * lay those parts out in a buffer. Each struct converter reads and writes its fields in
 * declaration order, with every field going through the string converter. The named list and
 * optional converters wrap the struct converters and are typed for the list and nullable fields of
 * MessageMetadata, so a whole message is built from these pieces.
 */
package uniffi.proton_api_mail

import java.nio.ByteBuffer

typealias LabelId = String

typealias ExternalId = String

data class MessageAddress(
    var `address`: String,
    var `name`: String,
)

data class AttachmentMetadata(
    var `id`: String,
    var `name`: String,
)

data class MessageMetadata(
    var `id`: String,
    var `conversationId`: String,
    var `order`: ULong,
    var `addressId`: String,
    var `labelIds`: List<LabelId>,
    var `externalId`: ExternalId?,
    var `subject`: String,
    var `sender`: MessageAddress,
    var `toList`: List<MessageAddress>,
    var `ccList`: List<MessageAddress>,
    var `bccList`: List<MessageAddress>,
    var `replyTos`: List<MessageAddress>,
    var `flags`: ULong,
    var `time`: ULong,
    var `size`: ULong,
    var `unread`: Boolean,
    var `isReplied`: Boolean,
    var `isRepliedAll`: Boolean,
    var `isForwarded`: Boolean,
    var `expirationTime`: ULong,
    var `snoozeTime`: ULong,
    var `numAttachments`: UInt,
    var `attachmentsMetadata`: List<AttachmentMetadata>,
)

public object FfiConverterTypeMessageAddress : FfiConverterRustBuffer<MessageAddress> {
    /**
     * Kotlin evaluates arguments left to right, so address is read before name, which matches the
     * order write puts them in.
     */
    override fun read(buf: ByteBuffer) = MessageAddress(FfiConverterString.read(buf), FfiConverterString.read(buf))

    /**
     * The sum of two length-prefixed strings, each 4 bytes plus its UTF-8 length.
     */
    override fun allocationSize(value: MessageAddress) =
        FfiConverterString.allocationSize(value.`address`) + FfiConverterString.allocationSize(value.`name`)

    override fun write(value: MessageAddress, buf: ByteBuffer) {
        FfiConverterString.write(value.`address`, buf)
        FfiConverterString.write(value.`name`, buf)
    }
}

public object FfiConverterTypeAttachmentMetadata : FfiConverterRustBuffer<AttachmentMetadata> {
    /**
     * Same layout as MessageAddress: id first, then name.
     */
    override fun read(buf: ByteBuffer) = AttachmentMetadata(FfiConverterString.read(buf), FfiConverterString.read(buf))

    /**
     * For example, id "at1" and name "a.pdf" take (4 + 3) + (4 + 5) = 16 bytes.
     */
    override fun allocationSize(value: AttachmentMetadata) =
        FfiConverterString.allocationSize(value.`id`) + FfiConverterString.allocationSize(value.`name`)

    override fun write(value: AttachmentMetadata, buf: ByteBuffer) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`name`, buf)
    }
}

public object FfiConverterSequenceTypeLabelId : FfiConverterSequence<LabelId>(FfiConverterString)

/**
 * A missing external id crosses as a single zero byte.
 */
public object FfiConverterOptionalTypeExternalId : FfiConverterOptional<ExternalId>(FfiConverterString)

public object FfiConverterSequenceTypeMessageAddress : FfiConverterSequence<MessageAddress>(FfiConverterTypeMessageAddress)

public object FfiConverterSequenceTypeAttachmentMetadata : FfiConverterSequence<AttachmentMetadata>(FfiConverterTypeAttachmentMetadata)

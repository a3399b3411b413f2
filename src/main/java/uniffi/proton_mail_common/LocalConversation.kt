/*
 * Defines the conversation a mailbox lists, together with its inline labels and attachments, and
 * the converters that lay them out in a buffer. Label and attachment entries are written as an
 * 8-byte id followed by a length-prefixed name. The named optional and list converters compose
 * those entry converters for the nullable list fields and for whole lists of conversations.
 */
package uniffi.proton_mail_common

import java.nio.ByteBuffer
import uniffi.proton_api_mail.FfiConverterOptional
import uniffi.proton_api_mail.FfiConverterRustBuffer
import uniffi.proton_api_mail.FfiConverterSequence
import uniffi.proton_api_mail.FfiConverterString
import uniffi.proton_api_mail.FfiConverterULong
import uniffi.proton_api_mail.MessageAddress

typealias ConversationId = String

/**
 * A conversation as a mailbox lists it.
 */
data class LocalConversation(
    var `id`: ULong,
    var `remoteId`: ConversationId?,
    var `order`: ULong,
    var `subject`: String,
    var `senders`: List<MessageAddress>,
    var `recipients`: List<MessageAddress>,
    var `numMessages`: ULong,
    var `numMessagesCtx`: ULong,
    var `numUnread`: ULong,
    var `numAttachments`: ULong,
    var `expirationTime`: ULong,
    var `snoozeTime`: ULong,
    var `size`: ULong,
    var `time`: ULong,
    var `labels`: List<LocalInlineLabelInfo>?,
    var `starred`: Boolean,
    var `attachments`: List<LocalAttachmentMetadata>?,
    var `avatarInformation`: ConversationAvatarInformation,
)

/**
 * The id here is a ULong, unlike the string ids in proton_api_mail.
 */
data class LocalInlineLabelInfo(
    var `id`: ULong,
    var `name`: String,
)

data class LocalAttachmentMetadata(
    var `id`: ULong,
    var `name`: String,
)

internal object FfiConverterTypeLocalInlineLabelInfo : FfiConverterRustBuffer<LocalInlineLabelInfo> {
    /**
     * The id comes first, then the name. For example, label 3 named "Work" takes 8 + 4 + 4 = 16
     * bytes.
     */
    override fun read(buf: ByteBuffer) = LocalInlineLabelInfo(FfiConverterULong.read(buf), FfiConverterString.read(buf))

    override fun allocationSize(value: LocalInlineLabelInfo) =
        FfiConverterULong.allocationSize(value.`id`) + FfiConverterString.allocationSize(value.`name`)

    override fun write(value: LocalInlineLabelInfo, buf: ByteBuffer) {
        FfiConverterULong.write(value.`id`, buf)
        FfiConverterString.write(value.`name`, buf)
    }
}

internal object FfiConverterTypeLocalAttachmentMetadata : FfiConverterRustBuffer<LocalAttachmentMetadata> {
    override fun read(buf: ByteBuffer) = LocalAttachmentMetadata(FfiConverterULong.read(buf), FfiConverterString.read(buf))

    override fun allocationSize(value: LocalAttachmentMetadata) =
        FfiConverterULong.allocationSize(value.`id`) + FfiConverterString.allocationSize(value.`name`)

    override fun write(value: LocalAttachmentMetadata, buf: ByteBuffer) {
        FfiConverterULong.write(value.`id`, buf)
        FfiConverterString.write(value.`name`, buf)
    }
}

/**
 * remoteId may be absent, so it crosses as an optional string.
 */
internal object FfiConverterOptionalTypeConversationId : FfiConverterOptional<ConversationId>(FfiConverterString)

/**
 * Two layers keep null and empty apart: a null list is one zero byte, while an empty list is a one
 * byte followed by a zero count.
 */
internal object FfiConverterOptionalSequenceTypeLocalInlineLabelInfo :
    FfiConverterOptional<List<LocalInlineLabelInfo>>(FfiConverterSequence(FfiConverterTypeLocalInlineLabelInfo))

internal object FfiConverterOptionalSequenceTypeLocalAttachmentMetadata :
    FfiConverterOptional<List<LocalAttachmentMetadata>>(FfiConverterSequence(FfiConverterTypeLocalAttachmentMetadata))

/**
 * This converter lifts the buffer returned by MailboxConversationLiveQuery.value.
 */
internal object FfiConverterSequenceTypeLocalConversation : FfiConverterSequence<LocalConversation>(FfiConverterTypeLocalConversation)

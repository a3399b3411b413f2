import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import kotlinx.coroutines.runBlocking
import uniffi.proton_mail_uniffi.MailUserSession
import uniffi.proton_mail_uniffi.Mailbox
import uniffi.proton_mail_uniffi.MailboxLiveQueryUpdatedCallback

/** The stand-in core's own sign-in, which the real core does not have. */
interface StandInCore : Library {
    fun standin_sign_in(path: String): Pointer?

    companion object {
        private val core = Native.load(System.getProperty("uniffi.component.proton_mail_uniffi.libraryOverride"), StandInCore::class.java)

        /** A session over the store in the file at `path`, or null when it can't be read. */
        fun signIn(path: String) = core.standin_sign_in(path)?.let(::MailUserSession)
    }
}

/** Lists the inbox of a store file, marks its newest conversation read, stars it and lists it again. */
fun main(args: Array<String>) = runBlocking {
    val session = StandInCore.signIn(args.firstOrNull() ?: "stubs/store.tsv") ?: error("the store file can't be read")
    val inbox = Mailbox.inbox(session)
    val query = inbox.newConversationLiveQuery(20, object : MailboxLiveQueryUpdatedCallback {
        override fun onUpdated() = println("-- the inbox changed")
    })
    fun list() = query.value().forEach {
        println("${it.subject} | ${it.senders.first().name} | unread: ${it.numUnread} | starred: ${it.starred} | avatar: ${it.avatarInformation.text}")
    }
    list()
    val newest = query.value().first().id
    inbox.markConversationsRead(listOf(newest))
    inbox.starConversations(listOf(newest))
    list()
    query.close()
    inbox.close()
    session.close()
}

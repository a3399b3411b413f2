/*
 * Exercises Mailbox against a session opened on a small tab-separated store written to a temp
 * file. Each test watches a mailbox through a live query whose callback counts updates, acts on
 * the inbox, then checks the listing, the update count or the exception raised. JUnit 5 creates a
 * new instance for each test, so every test starts from the same three labels and four
 * conversations.
 */
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uniffi.proton_api_mail.MessageAddress
import uniffi.proton_mail_uniffi.Mailbox
import uniffi.proton_mail_uniffi.MailboxException
import uniffi.proton_mail_uniffi.MailboxLiveQueryUpdatedCallback

class MailboxTest {
    /**
     * Created for each test instance, so changes made in one test never reach another.
     */
    private val store = File.createTempFile("store", ".tsv").apply {
        deleteOnExit()
        // Rows are written with '|' and turned into tabs. Conversation 12 carries labels 1 and 3,
        // so it appears in both Inbox and Work, while 14 is only in Archive.
        writeText(
            """
            label|1|r-inbox|Inbox
            label|2|r-archive|Archive
            label|3|r-work|Work
            conversation|11|c11|100|Oldest|Ann|ann@a.test|1|1|0
            conversation|12|c12|300|Newest|Bob|bob@b.test|1,3|0|1
            conversation|13|c13|200|Middle|carl|carl@c.test|1|1|0
            conversation|14|c14|400|Archived|Dee|dee@d.test|2|0|0
            """.trimIndent().replace('|', '\t'),
        )
    }
    /**
     * signIn returns null when the store can't be read, and !! then fails the setup.
     */
    private val session = StandInCore.signIn(store.path)!!
    private val inbox = runBlocking { Mailbox.inbox(session) }
    /**
     * Incremented by every callback that watch registers in this instance.
     */
    private var updates = 0

    /**
     * The default limit of 10 is above the three inbox conversations, so nothing is cut off.
     */
    private fun watch(mailbox: Mailbox = inbox, limit: Long = 10) =
        mailbox.newConversationLiveQuery(limit, object : MailboxLiveQueryUpdatedCallback {
            override fun onUpdated() {
                updates++
            }
        })

    /**
     * The query is closed right after reading, so it stops counting toward updates.
     */
    private fun ids(mailbox: Mailbox = inbox) = watch(mailbox).use { query -> query.value().map { it.id.toInt() } }

    private fun open(labelId: ULong) = runBlocking { Mailbox.withLocalId(session, labelId) }

    @Test
    fun `a mailbox opens on the label it is given`() {
        // Listed as 12, 13, 11, following 300, 200, 100 in their store rows.
        assertEquals(listOf(12, 13, 11), ids())
        assertEquals(listOf(14), ids(open(2UL)))
        assertEquals(listOf(12), ids(runBlocking { Mailbox.withRemoteId(session, "r-work") }))
        assertThrows<MailboxException.LabelNotFound> { open(9UL) }
        assertThrows<MailboxException.RemoteLabelNotFound> { runBlocking { Mailbox.withRemoteId(session, "r-none") } }
    }

    @Test
    fun `a live query lists the newest conversations within its limit`() {
        // With limit 2, only the two newest come back.
        val (bob, carl) = watch(limit = 2).value().also { assertEquals(2, it.size) }
        assertEquals(listOf("Newest", "Middle"), listOf(bob.subject, carl.subject))
        assertEquals(MessageAddress("bob@b.test", "Bob"), bob.senders.single())
        assertEquals(listOf("Inbox", "Work"), bob.labels!!.map { it.name })
        // The text is the sender's initial in upper case, so "carl" gives C.
        assertEquals(listOf("B", "C"), listOf(bob.avatarInformation.text, carl.avatarInformation.text))
        assertTrue(Regex("#[0-9a-f]{6}").matches(bob.avatarInformation.color))
        assertNotEquals(bob.avatarInformation.color, carl.avatarInformation.color)
    }

    @Test
    fun `a closed query is no longer told and a closed mailbox refuses calls`() {
        watch().close()
        inbox.markConversationsRead(listOf(11UL))
        // Zero, because the closed query's callback is not called for the later change.
        assertEquals(0, updates)
        inbox.close()
        // After close, a call raises IllegalStateException.
        assertThrows<IllegalStateException> { inbox.markConversationsRead(listOf(11UL)) }
    }

    @Test
    fun `conversations are marked read and unread`() {
        val query = watch()
        inbox.markConversationsRead(listOf(11UL, 13UL))
        // Conversations 11 and 13 start unread and 12 read, so every count is 0 after this, listed
        // as 12, 13, 11.
        assertEquals(listOf(0UL, 0UL, 0UL), query.value().map { it.numUnread })
        inbox.markConversationsUnread(listOf(12UL))
        assertEquals(listOf(1UL, 0UL, 0UL), query.value().map { it.numUnread })
        // One update for each of the two actions.
        assertEquals(2, updates)
    }

    @Test
    fun `conversations are starred and unstarred`() {
        val query = watch()
        inbox.starConversations(listOf(11UL))
        inbox.unstarConversations(listOf(12UL))
        // In order 12, 13, 11: 12 was unstarred, 13 was never starred and 11 is now starred.
        assertEquals(listOf(false, false, true), query.value().map { it.starred })
        assertEquals(2, updates)
    }

    @Test
    fun `conversations are labelled and unlabelled`() {
        val work = open(3UL)
        val query = watch(work)
        inbox.labelConversations(3UL, listOf(11UL))
        // Conversation 11 joins Work after 12, following their order values 300 and 100.
        assertEquals(listOf(12UL, 11UL), query.value().map { it.id })
        inbox.unlabelConversations(3UL, listOf(11UL, 12UL))
        // Removing the label from both conversations leaves Work empty.
        assertEquals(emptyList<Any>(), query.value())
        assertThrows<MailboxException.LabelNotFound> { inbox.labelConversations(9UL, listOf(11UL)) }
        // The failed label call adds no update, so only the two successful actions count.
        assertEquals(2, updates)
    }

    @Test
    fun `conversations move out of the mailbox into the target`() {
        inbox.moveConversations(2UL, listOf(11UL))
        inbox.moveConversationsWithRemoteId("r-work", listOf(13UL))
        assertEquals(listOf(12), ids())
        // Archive lists 14 then 11, following their order values 400 and 100.
        assertEquals(listOf(14, 11), ids(open(2UL)))
        assertEquals(listOf(12, 13), ids(open(3UL)))
        assertThrows<MailboxException.RemoteLabelNotFound> { inbox.moveConversationsWithRemoteId("r-none", listOf(12UL)) }
    }

    @Test
    fun `deleted conversations are gone and an unknown one changes nothing`() {
        val query = watch()
        inbox.deleteConversations(listOf(11UL, 13UL))
        // The call fails on 11, which is already deleted, and leaves 12 in place, so it changes
        // nothing.
        assertThrows<MailboxException.ConversationNotFound> { inbox.deleteConversations(listOf(12UL, 11UL)) }
        assertEquals(listOf(12UL), query.value().map { it.id })
        // Only the successful delete is counted.
        assertEquals(1, updates)
    }

    @Test
    fun `a conversation's image is its sender's avatar`() = runBlocking {
        // The image bytes are read as text and then searched for the width and the sender's
        // initial.
        val bob = String(inbox.getImageForConversation(12UL, 64U, null))
        val carl = String(inbox.getImageForConversation(13UL, null, "light"))
        assertTrue("width=\"64\"" in bob && ">B<" in bob, bob)
        // With no size given, the width is 48.
        assertTrue("width=\"48\"" in carl && ">C<" in carl, carl)
        // The mode changes the image: dark differs from the default at the same size.
        assertNotEquals(bob, String(inbox.getImageForConversation(12UL, 64U, "dark")))
        assertThrows<MailboxException.InvalidImageMode> { runBlocking { inbox.getImageForConversation(12UL, null, "sepia") } }
        // runBlocking returns its last expression, so Unit keeps the test method returning Unit.
        Unit
    }
}

/*
 * Declares the operations on a mailbox's conversations: bulk read, star, label, move and delete
 * actions on lists of Id, a suspending image fetch that returns raw bytes, and creation of a live
 * query that reports updates through a callback.
 */
package uniffi.proton_mail_uniffi

public interface MailboxInterface {
    
    fun deleteConversations(ids: List<Id>)
    
    /**
     * Both size and mode are nullable, so callers may leave either unset.
     */
    suspend fun getImageForConversation(conversationId: Id, size: UInt?, mode: String?): ByteArray
    
    fun labelConversations(labelId: Id, ids: List<Id>)
    
    fun markConversationsRead(ids: List<Id>)
    
    fun markConversationsUnread(ids: List<Id>)
    
    fun moveConversations(labelId: Id, ids: List<Id>)
    
    /**
     * Takes a RemoteId for the target label, whereas moveConversations takes a local Id.
     */
    fun moveConversationsWithRemoteId(labelId: RemoteId, ids: List<Id>)
    
    fun newConversationLiveQuery(limit: Long, cb: MailboxLiveQueryUpdatedCallback): MailboxConversationLiveQuery
    
    fun starConversations(ids: List<Id>)
    
    fun unlabelConversations(labelId: Id, ids: List<Id>)
    
    fun unstarConversations(ids: List<Id>)
    
    companion object
    
}

package uniffi.proton_mail_common

/**
 * The information to display a conversation's avatar.
 */
data class ConversationAvatarInformation (
    /**
     * Text for the avatar.
     */
    var `text`: kotlin.String, 
    /**
     * Color for the avatar.
     */
    var `color`: kotlin.String
) {
    
     /**
      * Empty companion gives other code a place to attach extension members.
      */
     companion object
}

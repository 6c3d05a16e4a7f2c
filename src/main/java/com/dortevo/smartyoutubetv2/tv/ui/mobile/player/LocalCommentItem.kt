package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import com.dortevo.mediaserviceinterfaces.data.CommentItem

import kotlin.jvm.internal.Ref

/**
 * Lightweight [CommentItem] impl for a comment the user just posted, so it
 * can be shown immediately. The publishedDate string is placeholder text.
 */
internal class LocalCommentItem(
        private val text: String,
        private val myName: Ref.ObjectRef<String?>,
        private val myPhoto: Ref.ObjectRef<String?>
) : CommentItem {
    /**
     * The id is rebuilt from the clock on every call, so two reads can differ.
     */
    override fun getId() = "local_${System.currentTimeMillis()}"
    /**
     * Name and photo are read through the refs on each call, so later changes to them show up.
     */
    override fun getAuthorName() = myName.element
    override fun getAuthorPhoto() = myPhoto.element
    override fun getPublishedDate() = "Vừa xong"
    override fun getLikeCount() = "0"
    override fun getReplyCount(): String? = null
    override fun getMessage() = text
    override fun getNestedCommentsKey(): String? = null
    override fun isLiked() = false
    override fun isEmpty() = false
}

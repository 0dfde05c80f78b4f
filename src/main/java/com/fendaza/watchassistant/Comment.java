/*
 * Plain data holder for one comment on a moment: who wrote it, whom it answers, its text and its
 * time. The comment lists that ComentsActivity shows are built from it.
 */
package com.fendaza.watchassistant;

public class Comment {
	public long _id;
	/**
	 * 评论ID
	 */
	public long commentId;
	/**
	 * 动态ID
	 */
	public long momentId;
	/**
	 * 评论人昵称
	 */
	public String fromNickname;
	/**
	 * 评论人ID
	 */
	public long fromUserId;
	/**
	 * 评论人头像URL
	 */
	public String fromHeaderUrl;
	/**
	 * 文本评论所对内容
	 */
	public String textComment;
	/**
	 * 评论时间
	 */
	public long createTime;
	/**
     * 被评论人昵称
     */
	public String toNickname;
	/**
     * 被评论人id
     */
	public long toUserId;
	/**
     * 被评论人头像
     */
	public String toHeaderUrl;
	public long replycommentid;
}

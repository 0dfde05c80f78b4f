/*
 * Field holder with no behaviour, describing one reply between two users on a moment.
 */
package com.fendaza.watchassistant;

public class ReCall {
	String ToNickname;
	String ToHeadImgUrl;
	String FromNickname;
	String FromHeadImgUrl;
	long ToFfUserId;
	long FromFfUserId;
	String CommentContent;
	long MomentsId;
	String MomentsContent;
	long CreateTime;
	String ReplyCommentContent;
	int ReplyCommentId;
	int totalreplycount;
}

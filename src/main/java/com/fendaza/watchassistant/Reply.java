package com.fendaza.watchassistant;

/**
 * 回复
 */
public class Reply {
	// "fromffuserid"//评论发出者用户id
	// "toffuserid"//回复评论发出者用户id
	long fromffuserid;
	/**
	 * Ids of the reply's sender and of the author being replied to, per the field comments.
	 */
	long toffuserid;

	// "fromheaderimgurl" //评论发出者头像
	// "toheaderimgurl" //回复评论者头像
	String fromheaderimgurl;
	String toheaderimgurl;

	// "fromnickname"//评论发出者nickname
	// "tonickname"//回复评论者nickname
	String fromnickname;
	String tonickname;

	// "momentsid"//要评论的，朋友圈的id
	// "momentscontent"//朋友圈的id的内容
	// "commentcontent"//评论内容
	// "createtime"//发出时间
	// "replycommentid"//回复评论id
	// "replycommentcontent"//获取回复评论id后，通过获取评论，得到的回复评论的内容
	long momentsid;
	String momentscontent;
	String commentcontent;
	long createtime;
	long replycommentid;
	/**
	 * Resolved from replycommentid by fetching that comment, per the comment above.
	 */
	String replycommentcontent;
}

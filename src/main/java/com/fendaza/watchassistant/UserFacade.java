/*
 * Static helpers over UserProvider's content URIs for the local moments, comments, likes and
 * pictures tables. Writes follow a check-then-insert pattern: each add method first queries for a
 * row with the same server-side id and skips the insert if one exists, so syncing the same item
 * twice stores it once. Read methods map every cursor row into a model object, parsing numeric
 * columns from their string form. They return an empty list, not null, when the provider gives no
 * cursor. Within this class, the likes table is touched only by deleteAll.
 */
package com.fendaza.watchassistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class UserFacade {

    /**
     * The selection "1" is a where clause true for every row, so each table is emptied. Only the
     * count of deleted picture rows is returned.
     */
    public static int deleteAll(Context context) {
        context.getContentResolver().delete(UserProvider.CONTENT_MOMENTS_URI,
                "1", null);
        context.getContentResolver().delete(UserProvider.CONTENT_MOMENTS_COMMENT_URI,
                "1", null);
        context.getContentResolver().delete(UserProvider.CONTENT_MOMENTS_LIKE_URI,
                "1", null);
        return context.getContentResolver().delete(UserProvider.CONTENT_MOMENTS_PIC_URI,
                "1", null);
    }
    /**
     * Returns the number of comment rows removed; the -1 is always overwritten by the delete
     * result.
     */
    public static int deleteComentsCommentAllData(Context context) {
    	int res = -1;
    	res = context.getContentResolver().delete(UserProvider.CONTENT_MOMENTS_COMMENT_URI, "1", null);
    	
    	return res;
    }
    /**
     * Removes only the moments row with this server id. Its comment and picture rows are not
     * targeted by this method.
     */
    public static int deleteComentsOneData(Context context,long momentsid){
    	Log.d("UserFacade", "deleteComentsOneData");
    	int res = -1;
		res = context.getContentResolver().delete(UserProvider.CONTENT_MOMENTS_URI, 
				"moments_id =?", new String[]{Long.toString(momentsid)});
    	return res;
    }
    //增加对应id的朋友圈数据
	public static boolean addMoments(Context context, Moments moments) {
		Log.d("UserFacade", "addMoments");
		if (checkMomentsExist(context, moments.moments_id)) {
			Log.d("UserFacade", "Moments Exist");
			return false;
		}else{
			Log.d("UserFacade", "addMoments moments_id:"+moments.moments_id);
			
			ContentValues values = new ContentValues();
			values.put("moments_id", moments.moments_id);
			values.put("ff_user_id", moments.ff_user_id);
			values.put("text_content", moments.text_content);
			values.put("create_time", moments.create_time);
			values.put("nick_name", moments.nick_name);
			values.put("header_image_url", moments.header_url);
			values.put("level_up", moments.level_up);
			values.put("comment_count", moments.comment_size);
			values.put("like_count", moments.like_count);
			values.put("liked", moments.liked);
			
			context.getContentResolver().insert(UserProvider.CONTENT_MOMENTS_URI,
					values);
		}
		return true;
	}
    //修改对应朋友圈数据的评论和点赞数
	public static boolean addMomentsCount(Context context, long moments_id,int moments_comentcount,int moments_likecount) {
		Log.d("UserFacade", "addMomentsCount");
		if (checkMomentsExist(context, moments_id)) {
			Log.d("UserFacade", "addMomentsCount Exist");
			ContentValues values = new ContentValues();
			values.put("comment_count", moments_comentcount);
			values.put("like_count", moments_likecount);
			context.getContentResolver().update(UserProvider.CONTENT_MOMENTS_URI, values,
					"moments_id =?", new String[]{Long.toString(moments_id)});
		}
		return true;
	}
    //检查对应id的朋友圈数据是否已经存在数据库
	public static boolean checkMomentsExist(Context context, long moments_id) {
		Log.d("UserFacade", "checkMomentsExist");
		Cursor c = context.getContentResolver().query(
				UserProvider.CONTENT_MOMENTS_URI,
				new String[] { "_id" },
				"moments_id =?", new String[]{Long.toString(moments_id)},
				null);
		boolean exist = false;
		if (c != null && c.moveToNext()) {
			exist = true;
		}
		if (c != null) {
			c.close();
		}
		return exist;
	}
	
	/**
	 * Rows come newest first by create_time. Columns are read by index, so indexes 0 to 10 must
	 * follow the projection order above.
	 */
	public static ArrayList<Moments> getMomentsList(Context context) {
		Log.d("UserFacade", "getMoments");
		ArrayList<Moments> momentslist = new ArrayList<Moments>();
		Cursor c = context.getContentResolver().query(
				UserProvider.CONTENT_MOMENTS_URI,
				new String[] { "_id",
						"moments_id",
						"ff_user_id",
						"text_content",
						"create_time",
						"nick_name",
						"header_image_url",
						"level_up",
						"comment_count",
						"like_count",
						"liked"
		}, null, null, "create_time desc ");
		if (c != null) {
			while (c.moveToNext()) {
				Moments moments = new Moments();
				// Numeric columns are fetched as strings and parsed, so a null or non-numeric
				// value in any of them makes parseLong or parseInt throw and ends the whole
				// listing.
				moments.id = Long.parseLong(c.getString(0));
				moments.moments_id = Long.parseLong(c.getString(1));
				moments.ff_user_id = Long.parseLong(c.getString(2));
				moments.text_content = c.getString(3);
				moments.create_time = Long.parseLong(c.getString(4));
				moments.nick_name = c.getString(5);
				moments.header_url = c.getString(6);
				moments.level_up = Integer.parseInt(c.getString(7));
				moments.comment_size = Integer.parseInt(c.getString(8));
				moments.like_count = Integer.parseInt(c.getString(9));
				moments.liked = Integer.parseInt(c.getString(10));
				Log.d("UserFacade", "moments.moments_id:" + moments.moments_id
						+ "  moments.ff_user_id:" + moments.ff_user_id
						+ "  moments.text_content:" + moments.text_content
						+ "  moments.create_time:" + moments.create_time
						+ "  moments.nick_name:" + moments.nick_name
						+ "  moments.header_url:" + moments.header_url
						+ "  moments.level_up:" + moments.level_up
						);
				momentslist.add(moments);
			}
			c.close();
		}
		Log.d("UserFacade", "momentslist size:" + momentslist.size());
		return momentslist;
	}
	
	//增加对应朋友圈图片
	public static int addMomentsPicture(Context context,
			MomentsPicture momentsPic) {
		Log.d("UserFacade", "addMoments");
		if (checkMomentsPicExist(context,momentsPic.momentspic_id)) {
			Log.d("UserFacade", "MomentsPic Exist");
		}else{
			Log.d("UserFacade", "addMomentsPic moments_id:"+momentsPic.moments_id+"  momentspic_url:"+momentsPic.momentspic_url);
			ContentValues values = new ContentValues();
			values.put("moments_id", momentsPic.moments_id);
			values.put("pic_url", momentsPic.momentspic_url);
			values.put("pic_index", momentsPic.pic_index);
			values.put("pic_id", momentsPic.momentspic_id);
			context.getContentResolver().insert(UserProvider.CONTENT_MOMENTS_PIC_URI,
					values);
		}
		return 1;
	}
	
	//检查对应朋友圈图片是否存在数据库
	public static boolean checkMomentsPicExist(Context context,long momentspicid) {
		Log.d("UserFacade", "checkMomentsExist");
		Cursor c = context.getContentResolver().query(
				UserProvider.CONTENT_MOMENTS_PIC_URI,
				new String[] { "_id" },
				"pic_id =?", 
				new String[]{Long.toString(momentspicid)}, null);
		boolean find = false;
		if (c != null && c.moveToNext()) {
			find = true;
		}
		if (c != null) {
			c.close();
		}
		return find;
	}
	//查询朋友圈图片
	public static ArrayList<MomentsPicture> getMomentsPicList(Context context) {
		Log.d("UserFacade", "getMomentsPicList");
		ArrayList<MomentsPicture> momentsPiclist = new ArrayList<MomentsPicture>();
		Cursor c = context.getContentResolver().query(
				UserProvider.CONTENT_MOMENTS_PIC_URI,
				new String[] { "_id",
						"moments_id",
						"pic_url",
						"pic_index",
						"pic_id"
		}, null, null, "moments_id desc ");
		if (c != null) {
			while (c.moveToNext()) {
				MomentsPicture moments_Pic = new MomentsPicture();
				moments_Pic._id = Long.parseLong(c.getString(0));
				moments_Pic.moments_id = Long.parseLong(c.getString(1));
				moments_Pic.momentspic_url = c.getString(2);
				moments_Pic.pic_index = Integer.parseInt(c.getString(3));
				moments_Pic.momentspic_id = Long.parseLong(c.getString(4));
				Log.d("UserFacade", "moments_Pic.moments_id:" + moments_Pic.moments_id
						+ "  moments_Pic.ff_user_id:" + moments_Pic.momentspic_url
						+ "  moments_Pic.text_content:" + moments_Pic.pic_index
						);
				momentsPiclist.add(moments_Pic);
			}
			Log.d("UserFacade", "momentsPiclist.size:" + momentsPiclist.size());
			c.close();
		}
		Log.d("UserFacade", "momentsPiclist size:" + momentsPiclist.size());
		return momentsPiclist;
	}
	
    //增加朋友圈评论
	public static int addMomentsComment(Context context,
			Comment coment) {
		Log.d("UserFacade", "addMomentsComment");
		if (checkMomentsCommentExist(context,coment.commentId)) {
			Log.d("UserFacade", "addMomentsComment Exist");
		}else{
			ContentValues values = new ContentValues();
			values.put("comment_id", coment.commentId);
			values.put("from_nickname", coment.fromNickname);
			values.put("from_headerurl", coment.fromHeaderUrl);
			values.put("from_userid", coment.fromUserId);
			values.put("to_nickname", coment.toNickname);
			values.put("to_headerurl", coment.toHeaderUrl);
			values.put("to_userid", coment.toUserId);
			values.put("text_comment", coment.textComment);
			values.put("create_time", coment.createTime);
			values.put("moment_id", coment.momentId);
			
			context.getContentResolver().insert(UserProvider.CONTENT_MOMENTS_COMMENT_URI,values);
		}
		return 1;
	}
	
	//检查对应朋友圈评论是否存在数据库
	public static boolean checkMomentsCommentExist(Context context,long momentscommentcid) {
		Log.d("UserFacade", "checkMomentsExist");
		Cursor c = context.getContentResolver().query(
				UserProvider.CONTENT_MOMENTS_COMMENT_URI,
				new String[] { "_id" },
				"comment_id =?", 
				new String[]{Long.toString(momentscommentcid)}, null);
		boolean find = false;
		if (c != null && c.moveToNext()) {
			find = true;
		}
		if (c != null) {
			c.close();
		}
		return find;
	}
	//查询朋友圈评论
	public static ArrayList<Comment> getMomentsCommentList(Context context) {
		Log.d("UserFacade", "getMomentsCommentList");
		ArrayList<Comment> momentsCommentList = new ArrayList<Comment>();
		Cursor c = context.getContentResolver().query(
				UserProvider.CONTENT_MOMENTS_COMMENT_URI,
				new String[] { "_id",
						"comment_id",
						"from_nickname",
						"from_headerurl",
						"to_nickname",
						"to_headerurl",
						"text_comment",
						"create_time",
						"moment_id",
						"from_userid",
						"to_userid"
		}, null, null, "moment_id desc ");
		if (c != null) {
			while (c.moveToNext()) {
				// Any null or non-numeric id or time column makes the parse throw, so that one row
				// stops the whole listing.
				Comment comment= new Comment();
				comment._id = Long.parseLong(c.getString(0));
				comment.commentId = Long.parseLong(c.getString(1));
				comment.fromNickname = c.getString(2);
				comment.fromHeaderUrl = c.getString(3);
				comment.toNickname = c.getString(4);
				comment.toHeaderUrl = c.getString(5);
				comment.textComment = c.getString(6);
				comment.createTime = Long.parseLong(c.getString(7));
				comment.momentId = Long.parseLong(c.getString(8));
				comment.fromUserId = Long.parseLong(c.getString(9));
				comment.toUserId = Long.parseLong(c.getString(10));
                momentsCommentList.add(comment);
			}
			c.close();
		}
		Log.d("UserFacade", "momentsCommentList.size:" + momentsCommentList.size());
		return momentsCommentList;
	}

}

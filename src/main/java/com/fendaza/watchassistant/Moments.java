/*
 * Serializable record of one moments post: author, text, time, likes, its comments and image URLs.
 */
package com.fendaza.watchassistant;

import java.io.Serializable;
import java.util.ArrayList;

public class Moments implements Serializable{
	
	public long	id ; 
	public long	ff_user_id ; 
	public long	moments_id ;
	public String	text_content ;
	public String	nick_name ;
	public String	header_url ;
	public long	create_time ;
	public int like_count;
	public int liked;
	//装评论数组
	public ArrayList<Comment> coment = new ArrayList<Comment>();
	public   ArrayList<String> imageurlList = new ArrayList<String>();
	public int totalmomentscount;
	public int comment_size;
	public int level_up;
	
	/**
	 * A fixed serial version keeps stored instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 8722488190060580964L;
	
	

}
